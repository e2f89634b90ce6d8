package eu.galriro.check.framework.core;

public enum EFindingEnablement {

}
