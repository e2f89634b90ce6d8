package eu.galriro.check.matlab;

public class MatlabActionParser {

}
