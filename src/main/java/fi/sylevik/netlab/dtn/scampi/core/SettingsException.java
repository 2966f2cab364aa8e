package fi.sylevik.netlab.dtn.scampi.core;

/**
 * Settings related exception.
 *
 */
public class SettingsException extends Exception {

	/**
	 * Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message the exception message
	 */
	public SettingsException(String message) {
		// Message only; Settings folds any I/O cause into the text.
		super(message);
	}

}
