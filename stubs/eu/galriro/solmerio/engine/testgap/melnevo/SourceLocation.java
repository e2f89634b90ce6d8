package eu.galriro.solmerio.engine.testgap.melnevo;

public class SourceLocation {

}
