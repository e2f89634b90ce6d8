package com.melnevo.service.system.health;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Helpers for the system health services. */
public class SystemHealthUtils {

	/**
	 * Returns the checks or metrics named by the parameters (enum names, case-insensitive, with '-' for '_'), or
	 * all of them if no parameter is given. Unknown names are rejected with HTTP 400.
	 */
	public static <E extends Enum<E>> List<E> determineChecksOrMetrics(List<String> parameters, Class<E> enumClass) {
		if (CollectionUtils.isNullOrEmpty(parameters)) {
			return Arrays.asList(enumClass.getEnumConstants());
		}
		List<E> result = new ArrayList<>();
		List<String> unknown = new ArrayList<>();
		for (String parameter : parameters) {
			String name = parameter.trim().replace('-', '_').toUpperCase(Locale.ROOT);
			try {
				E value = Enum.valueOf(enumClass, name);
				if (!result.contains(value)) {
					result.add(value);
				}
			} catch (IllegalArgumentException e) {
				unknown.add(parameter);
			}
		}
		if (!unknown.isEmpty()) {
			throw new BadRequestException("Unknown system health check(s) or metric(s) requested: "
					+ String.join(", ", unknown) + ". Known are: " + Arrays.toString(enumClass.getEnumConstants()));
		}
		return result;
	}
}
