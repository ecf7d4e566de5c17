package com.briberia.adapters.channelprovider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the label URIs of router sources, {@code agent.9000://local/R#R_<level>_<source-1>_SRC},
 * into the path form {@code agent.9000://local/R/level<level>/source<source>/video#label} and back,
 * so that a template's items can be moved to another source by swapping the video URI prefix.
 * Other URIs, and null, pass unchanged.
 */
public final class UriNormalizer {

	private static final Pattern LABEL_URI = Pattern.compile("(agent\\.9000://[^/#]+/)([^/#]+)#.+_(\\d+)_(\\d+)_SRC");
	private static final Pattern VIDEO_LABEL_URI = Pattern.compile("(agent\\.9000://[^/#]+/)([^/#]+)/level(\\d+)/source(\\d+)/video#label");

	private UriNormalizer() {
	}

	public static String normalizeValue(String value) {
		Matcher m = value == null ? null : LABEL_URI.matcher(value);
		if (m == null || !m.matches()) {
			return value;
		}
		return m.group(1) + m.group(2) + "/level" + m.group(3) + "/source" + (Integer.parseInt(m.group(4)) + 1) + "/video#label";
	}

	public static String deNormalizeValue(String value) {
		Matcher m = value == null ? null : VIDEO_LABEL_URI.matcher(value);
		if (m == null || !m.matches()) {
			return value;
		}
		return m.group(1) + m.group(2) + "#" + m.group(2) + "_" + m.group(3) + "_" + (Integer.parseInt(m.group(4)) - 1) + "_SRC";
	}
}
