package eu.galriro.check.matlab;

public class MatlabActionParserException {

}
