package eu.galriro.solmerio.engine.testgap.scope.traces.dotnet;

public class DotNetTraceUtils {

}
