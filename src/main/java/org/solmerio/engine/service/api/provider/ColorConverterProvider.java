/*
 * Supplies a converter for parameters whose declared type can hold a java.awt.Color, built on
 * GenericConverterBase with a conversion function that parses the text through ColorUtils. Empty
 * input yields null. Text that ColorUtils can't parse raises InvalidValueException, which the base
 * class rethrows as a bad request naming the parameter and the value.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ParamConverterProvider} implementation for our {@link Color} type.
 */
@Provider
public class ColorConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// isAssignableFrom means a parameter declared as Color or as a supertype such as Object
		// also gets this converter.
		if (rawType.isAssignableFrom(Color.class)) {
			return (ParamConverter<P>) new ColorConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to Color.
	 */
	private static class ColorConverter extends GenericConverterBase<Color> {

		private ColorConverter(Annotation[] annotations) {
			super(annotations, ColorConverter::convert);
		}

		private static Color convert(String s) throws InvalidValueException {
			if (StringUtils.isEmpty(s)) {
				return null;
			}

			Color color = ColorUtils.fromString(s);
			// A null result from ColorUtils is the only sign of unparseable input, so it is turned
			// into an error here.
			if (color == null) {
				throw new InvalidValueException(
						"Color value must either be of the form #AABBCC or a simple color name.");
			}
			return color;
		}
	}

}
