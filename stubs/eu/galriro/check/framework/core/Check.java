package eu.galriro.check.framework.core;

public class Check {

}
