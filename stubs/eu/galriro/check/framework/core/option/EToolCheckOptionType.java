package eu.galriro.check.framework.core.option;

public enum EToolCheckOptionType {

}
