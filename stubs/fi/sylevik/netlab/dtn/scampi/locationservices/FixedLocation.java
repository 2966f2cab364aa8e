package fi.sylevik.netlab.dtn.scampi.locationservices;

import fi.sylevik.netlab.dtn.scampi.core.Settings;

/**
 * STAND-IN for a positioning device, which this machine does not have: it gives the fixed
 * position that the "Location" settings namespace holds (longitude and latitude in degrees,
 * optional error and elevation in metres), or none when they are not set.
 */
public class FixedLocation {

	public static Location fromSettings(Settings s) {
		if (s.getSetting("longitude") == null || s.getSetting("latitude") == null)
			return null;
		return new Location(Double.parseDouble(s.getSetting("longitude")), Double.parseDouble(s.getSetting("latitude")),
				value(s, "error"), value(s, "elevation"), System.currentTimeMillis());
	}

	private static double value(Settings s, String key) {
		String v = s.getSetting(key);
		return v == null ? 0 : Double.parseDouble(v);
	}
}
