package com.briberia.adapters.agent.kayak;

/**
 * Builds the URIs of the agent's alarms under its base URI.
 */
public class URIGenerator {
	private static final URIGenerator instance = new URIGenerator();

	public static URIGenerator getInstance() {
		return instance;
	}

	/**
	 * @param baseURI the agent's base URI, ending with "/"
	 * @param source source number (0-511)
	 * @param tallySystem tally system (0-4)
	 * @param colour "TALLY0" to "TALLY2"
	 * @return for example baseURI + "tally/12/0/TALLY1"
	 */
	public String getURI(String baseURI, int source, int tallySystem, String colour) {
		return baseURI + "tally/" + source + "/" + tallySystem + "/" + colour;
	}

	/** @return the URI of a mixing effect level, for example baseURI + "me/ME1" */
	public String getURI(String baseURI, String mixingEffectName) {
		return baseURI + "me/" + mixingEffectName;
	}
}
