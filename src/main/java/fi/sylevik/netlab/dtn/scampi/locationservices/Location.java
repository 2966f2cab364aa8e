package fi.sylevik.netlab.dtn.scampi.locationservices;

/**
 * A position: longitude and latitude in degrees, its error and elevation in metres, and the time
 * it was taken (ms since the epoch).
 */
public class Location {

	private double lon, lat, error, elevation;
	private long timestamp;

	/**
	 * Longitude comes before latitude; values are stored unchecked.
	 */
	public Location(double lon, double lat, double error, double elevation, long timestamp) {
		this.lon = lon;
		this.lat = lat;
		this.error = error;
		this.elevation = elevation;
		this.timestamp = timestamp;
	}

	public double getLon() { return lon; }

	public double getLat() { return lat; }

	public double getError() { return error; }

	public double getElevation() { return elevation; }

	public long getTimestamp() { return timestamp; }
}
