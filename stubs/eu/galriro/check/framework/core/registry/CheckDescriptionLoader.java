package eu.galriro.check.framework.core.registry;

public class CheckDescriptionLoader {

}
