package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides query access to settings.
 *
 */
public class Settings {

	/**
	 * Maps each namespace to its own key-value map. It is filled only while parsing, and copies
	 * made by the copy constructor and getSettingsForNamespace share it by reference.
	 */
	private Map<String, Map<String, String>> namespaces = new HashMap<String, Map<String, String>>();
	/**
	 * Lookups that pass a null namespace use this one. While it is null, those lookups find
	 * nothing.
	 */
	private String defaultNamespace = null;

	/**
	 * Constructor for Settings. Settings are read from a file on disk.
	 * @param path path to the file.
	 */
	public Settings(String path) throws SettingsException {
		initFromFile(path);
	}

	/**
	 * Constructor for Settings. Settings are read from an InputStream.
	 * @param stream the InputStream to the Settings.
	 */
	public Settings(InputStream stream) throws SettingsException {
		initFromStream(stream);
	}

	/**
	 * Constructor for Settings. Settings are read from a file on disk
	 * and a default namespace is set.
	 * @param path path to the file
	 * @param defaultNamespace the default namespace to use
	 */
	public Settings(String path, String defaultNamespace) throws SettingsException {
		this(path);
		// Null is accepted and leaves lookups without a default; only an empty name is rejected.
		// The check runs after the whole file has been parsed.
		if (defaultNamespace != null && defaultNamespace.length() < 1) {
			Util.log("Invalid namespace (" + defaultNamespace + ")", this);
			throw new SettingsException("Invalid namespace (" + defaultNamespace + ")");
		}
		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Copy constructor for Settings. The namespaces Map is copied by reference.
	 * @param settings Settings to be copied
	 */
	public Settings(Settings settings) {
		// Namespaces are shared between all copies; only the default namespace belongs to this
		// instance.
		this.namespaces = settings.namespaces;
		this.defaultNamespace = settings.defaultNamespace;
	}

	/**
	 * Reads the settings from the given InputStream. The InputStream is closed.
	 * @param stream an InputStream to the settings
	 * @throws SettingsException
	 */
	private void initFromStream(InputStream stream) throws SettingsException {
		// Bytes are decoded with the platform default charset.
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader in = new BufferedReader(reader);

		String line;
		do {
			try {
				// Every exit path closes both readers, so the stream is closed on success and on
				// failure alike.
				line = in.readLine();
			} catch (IOException e) {
				try {
					in.close();
					reader.close();
				} catch (IOException e1) { }
				Util.log("Failed to read from settings (" + e.getMessage() + ")", this);
				throw new SettingsException("Failed to read settings (" + e.getMessage() + ")");
			}
			if (line == null) {
				break;
			}
			// Only a '#' in the first column marks a comment. An indented '#' line is parsed as a
			// setting.
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			// Exactly one '=' is required, so a value containing '=' is rejected. "ns.key=" splits
			// into a single element because split drops trailing empty strings, so it is rejected
			// as well. "ns.key= " is kept, with an empty value.
			String[] tmp = line.split("=");
			if (tmp.length != 2) {
				try {
					in.close();
					reader.close();
				} catch (IOException e) { }
				Util.log("Malformed settings line ('" + line + "')", this);
				throw new SettingsException("Malformed settings line ('" + line + "')");
			}
			// The key part must contain exactly one dot: "ns.key" is accepted, while "key" and
			// "ns.sub.key" throw. Whitespace around each part is trimmed below.
			String[] tmp2 = tmp[0].split("\\.");
			if (tmp2.length != 2) {
				try {
					in.close();
					reader.close();
				} catch (IOException e) { }
				Util.log("Malformed settings line, missing namespace ('" + line + "')", this);
				throw new SettingsException("Malformed settings line, missing namespace ('" + line + "')");
			}
			String namespace = tmp2[0].trim();
			String key = tmp2[1].trim();
			String value = tmp[1].trim();
			if (!namespaces.containsKey(namespace)) {
				namespaces.put(namespace, new HashMap<String, String>());
			}
			// If a namespace and key repeat, the value read last wins.
			namespaces.get(namespace).put(key, value);
		} while (line != null);
		try {
			in.close();
			reader.close();
		} catch (IOException e) {
			Util.log("Failed to close streams (" + e.getMessage() + ")", this);
		}
	}

	/**
	 * Reads the settings from file.
	 * @param path path to the settings file.
	 * @throws SettingsException
	 */
	private void initFromFile(String path) throws SettingsException {
		File f = new File(path);
		FileInputStream fin = null;

		// A missing path or a directory is reported before any open is attempted. The opened
		// stream is closed by initFromStream.
		if(!f.exists() || !f.isFile()) {
			Util.log("Settings file not found at path (" + path + ")", this);
			throw new SettingsException("Settings file not found at path (" + path + ")");
		}
		try {
			fin = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			Util.log("Failed to open settings file. (" + e.getMessage() + ")", this);
			throw new SettingsException("Failed to open settings file. (" + e.getMessage() + ")");
		}
		initFromStream(fin);
	}

	/**
	 * Returns a setting under the given namespace and with the given key.
	 * @param namespace namespace of the setting
	 * @param key the key to use for the setting
	 * @return the setting as a String if setting exists, null otherwise
	 */
	public String getSetting(String namespace, String key) {
		// A null namespace falls back to the default. If that is null too, settingExists fails and
		// null is returned.
		if (namespace == null) {
			namespace = defaultNamespace;
		}
		if (!settingExists(namespace, key)) {
			return null;
		}
		// Stored values are never null, so a null result always means the setting was not found.
		return namespaces.get(namespace).get(key);
	}

	/**
	 * Returns a setting from the default namespace and with the given key.
	 * @param key the key to use for the setting
	 * @return the setting as a String if setting exists, null otherwise
	 */
	public String getSetting(String key) {
		return getSetting(null, key);
	}
	
	/**
	 * Returns the setting as an integer value. This Java implementation
	 * is limited to 2^31-1 *., which is the size of a Java int
	 * @param key the setting to query
	 * @return setting value
	 * @throws SettingsException if settings does not exist or doesn't fit to integer
	 */
	public int getIntSetting(String key) throws SettingsException {
		return getIntSetting(null, key);
	}
	
	/**
	 * Returns the setting as an integer value. This Java implementation
	 * is limited to 2^31-1 * k|K|m|M|g|G, which is the size of a Java int
	 * @param namespace the namespace to use or null for default
	 * @param key the setting to query
	 * @return setting value
	 * @throws SettingsException if settings does not exist or doesn't fit to integer
	 */
	public int getIntSetting(String namespace, String key) throws SettingsException {
		// Accepts one optional suffix with a decimal multiplier: "4k" gives 4 000 and "2M" gives 2
		// 000 000. "2G" gives 2 000 000 000, which fits. "3G" gives 3 000 000 000, which is above
		// Integer.MAX_VALUE (2 147 483 647).
		String setStr = getSetting(namespace, key);
		String raw = setStr;
		
		if (setStr != null) {
			BigInteger multiplier = null;
			if (setStr.endsWith("k") || setStr.endsWith("K")) { // kilo-
				multiplier = BigInteger.valueOf(1000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} else if (setStr.endsWith("m") || setStr.endsWith("M")) { // mega-
				multiplier = BigInteger.valueOf(1000000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} else if (setStr.endsWith("g") || setStr.endsWith("G")) { // giga-
				multiplier = BigInteger.valueOf(1000000000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} 

			// Without a suffix the range check is parseInt's own, so "3000000000" fails with the
			// invalid-value message rather than the too-large one.
			int value = 0;
			try {
				value = Integer.parseInt(setStr);
			} catch (NumberFormatException e) {
				throw new SettingsException("Invalid value for '" + key + "'. Expected an integer, found '" + setStr + "'.");
			}
			if (multiplier == null) {
				return value;
			}
			
			// The product is computed in BigInteger so that it cannot wrap before the range test.
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);
			
			BigInteger max = BigInteger.valueOf(Integer.MAX_VALUE);
			BigInteger min = BigInteger.valueOf(Integer.MIN_VALUE);
			if (res.max(max) == max && res.min(min) == min) {
				return res.intValue();
			} else {
				throw new SettingsException("Too large to fit an integer '" + raw + "'.");
			}
		} else {
			throw new SettingsException("Setting '" + key + "' does not exist.");
		}
	}
	
	/**
	 * Checks whether the setting with the given key exists in the default namespace.
	 * @param key the key of the setting
	 * @return true if the setting exists, false otherwise
	 */
	public boolean containsSetting(String key) {
		return containsSetting(null, key);
	}
	
	/**
	 * Checks whether the setting exists under the given namespace and with the given key.
	 * @param namespace the namespace to use or null for default namespace
	 * @param key the key of the setting
	 * @return true if the setting exists, false otherwise
	 */
	public boolean containsSetting(String namespace, String key) {
		return (getSetting(namespace, key) != null);
	}
	
	/**
	 * Returns the setting as a long value. This Java implementation
	 * is limited to 2^63-1 *., which is the size of a Java long
	 * @param key the setting to query
	 * @return setting value
	 * @throws SettingsException if settings does not exist or doesn't fit to long
	 */
	public long getLongSetting(String key) throws SettingsException {
		return getLongSetting(null, key);
	}
	
	/**
	 * Returns the setting as a long value. This Java implementation
	 * is limited to 2^63-1 *., which is the size of a Java long
	 * @param namespace the namespace to use or null for default
	 * @param key the setting to query
	 * @return setting value
	 * @throws SettingsException if settings does not exist or doesn't fit to long
	 */
	public long getLongSetting(String namespace, String key) throws SettingsException {
		// Same suffix rules as getIntSetting, bounded by Long.MAX_VALUE instead.
		String setStr = getSetting(namespace, key);
		String raw = setStr;
		
		if (setStr != null) {
			BigInteger multiplier = null;
			if (setStr.endsWith("k") || setStr.endsWith("K")) { // kilo-
				multiplier = BigInteger.valueOf(1000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} else if (setStr.endsWith("m") || setStr.endsWith("M")) { // mega-
				multiplier = BigInteger.valueOf(1000000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} else if (setStr.endsWith("g") || setStr.endsWith("G")) { // giga-
				multiplier = BigInteger.valueOf(1000000000);
				setStr = setStr.substring(0, setStr.length() - 1);
			} 

			long value = 0;
			try {
				value = Long.parseLong(setStr);
			} catch (NumberFormatException e) {
				throw new SettingsException("Invalid value for '" + key + "'. Expected an integer, found '" + setStr + "'.");
			}
			if (multiplier == null) {
				return value;
			}
			
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);
			
			BigInteger max = BigInteger.valueOf(Long.MAX_VALUE);
			BigInteger min = BigInteger.valueOf(Long.MIN_VALUE);
			if (res.max(max) == max && res.min(min) == min) {
				return res.longValue();
			} else {
				throw new SettingsException("Too large to fit a long '" + raw + "'.");
			}
		} else {
			throw new SettingsException("Setting '" + key + "' does not exist.");
		}
	}

	/**
	 * Returns a Collection of settings under the given namespace and with the given key.
	 * The found setting is expected to be in the format of
	 * <code>value, value, value,...</code>
	 * If only a single value is contained the Collection has that value and only that value.
	 * @param namespace namespace of the setting
	 * @param key the key to use for the setting
	 * @return a Collection of setting values
	 */
	public Collection<String> getList(String namespace, String key) {
		String rawValue = getSetting(namespace, key);
		if (rawValue == null) {
			return null;
		}
		// "a, b ,c" gives [a, b, c]. A value made only of commas, such as ",", splits into no
		// elements and returns null. An empty value gives a single empty string.
		String[] values = rawValue.split(",");
		if (values.length < 1) {
			return null;
		}
		ArrayList<String> retVal = new ArrayList<String>(values.length);
		for (int i = 0; i < values.length; i++) {
			retVal.add(values[i].trim());
		}
		return retVal;
	}

	/**
	 * Returns a new instance of Settings with default namespace set to the
	 * given namespace. Does not perform a deep copy of the base instance.
	 * @param namespace namespace for the Settings
	 * @return new Settings instance
	 * @throws SettingsException
	 */
	public Settings getSettingsForNamespace(String namespace) throws SettingsException {
		// A null namespace always throws here, since parsing never stores a null namespace.
		if (!namespaces.containsKey(namespace)) {
			Util.log("Namespace does not exist (" + namespace + ")", this);
			throw new SettingsException("Namespace does not exist (" + namespace + ")");
		}

		// The copy shares the parsed map; only its default namespace differs.
		Settings retVal = new Settings(this);
		retVal.setDefaultNamespace(namespace);
		return retVal;
	}

	/**
	 * Sets the default namespace for this Settings instance.
	 * @param namespace the namespace to use
	 */
	public void setDefaultNamespace(String namespace) {
		// No validation happens here. An empty or unknown name simply makes default lookups miss.
		this.defaultNamespace = namespace;
	}

	/**
	 * Checks whether a setting with the given namespace and key exists.
	 * @return true if the setting exists, false otherwise
	 */
	private boolean settingExists(String namespace, String key) {
		// Every miss is logged, including probes made through containsSetting.
		if (namespace == null) {
			Util.log("No namespace specified.", this);
			return false;
		}
		if (key == null) {
			Util.log("No key specified.", this);
			return false;
		}

		if (!namespaces.containsKey(namespace)) {
			Util.log("Unknown namespace (" + namespace + ")", this);
			return false;
		}
		Map<String, String> names = namespaces.get(namespace);
		if (!names.containsKey(key)) {
			Util.log("Unknown key (" + key + ")", this);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the default namespace for this Settings instance.
	 * @return the default namespace
	 */
	public String getNamespace() {
		return defaultNamespace;
	}
}
