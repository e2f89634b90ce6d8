package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

public class ProfilerIdFeature {

}
