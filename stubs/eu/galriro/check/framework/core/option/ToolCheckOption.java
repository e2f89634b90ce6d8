package eu.galriro.check.framework.core.option;

public class ToolCheckOption {

}
