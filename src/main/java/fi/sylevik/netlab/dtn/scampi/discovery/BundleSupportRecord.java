/*
 * Pairs a convergence layer type with a parameter string, both kept as plain text with no parsing
 * or checks.
 */
package fi.sylevik.netlab.dtn.scampi.discovery;

/**
 * Just a dumb container for a bundle transfer service (a.k.a Convergence
 * Layer) for a discovery subsystem.
 */
public class BundleSupportRecord {

	private String convergence_type = null;

	private String convergence_parameters = null;

	/**
	 * Leaves both values null until the setters fill them in.
	 */
	public BundleSupportRecord() {
		;
	}

	/**
	 * Stores both values through the setters; either argument may be null and is kept as given.
	 */
	public BundleSupportRecord(String type, String params) {
		this.setConvergenceLayerType(type);
		this.setConvergenceLayerParameters(params);
	}

	public void setConvergenceLayerType(String convergence_type) {
		this.convergence_type = convergence_type;
	}

	public String getConvergenceLayerType() {
		return this.convergence_type;
	}

	public void setConvergenceLayerParameters(String convergence_parameters) {
		this.convergence_parameters = convergence_parameters;
	}
	
	public String getConvergenceLayerParameters() {
		return this.convergence_parameters;
	}
}
