/*
 * Loads or creates an RSA-based node identity named by the SHA-1 digest of the public key modulus,
 * written as uppercase hex. initFromSettings resolves a configured path under root_dir. If the
 * file exists, it is read back through initFromFile and readFromFile. Otherwise, when
 * autogeneration is on, getNewIdentity builds a 2048-bit key pair and saveToFile writes the whole
 * object with Java serialization. Either way, initFromID copies the key pair and digests into this
 * instance, so equals, hashCode, toString and getEID all rely on digest_str having been set by one
 * of these paths.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class RSASHA1Identity extends Identity implements Serializable
{
	/**
	 * Stored identities are written with Java serialization, so changing this value makes
	 * previously saved files fail to deserialize in readFromFile.
	 */
	private static final long serialVersionUID = 1L;

	private static final String SETTING_FILE_PATH = "path";
	private static final String SETTING_AUTOGENERATE = "autogenerate";

	private KeyPair key_pair = null;
	private byte[] digest = null;
	/**
	 * Uppercase hex of digest, two characters per byte; this field alone decides equals and
	 * hashCode and forms the EID.
	 */
	private String digest_str = null;

	public RSASHA1Identity()
	{

	}

	@Override
	public void initFromSettings(Settings s) throws SettingsException
	{
		// Autogeneration stays off unless the setting is a case-insensitive 'true'; a missing
		// setting also leaves it off.
		boolean autogenerate = false;

		String file_path = s.getSetting(SETTING_FILE_PATH);
		if (file_path == null)
		{
			Util.log_error("Couldn't find '" + SETTING_FILE_PATH + "' setting for '" + s.getNamespace() + "'.", this);
			throw new SettingsException("Couldn't find '" + SETTING_FILE_PATH + "' setting for '" + s.getNamespace() + "'.");
		}

		String autogen = s.getSetting(SETTING_AUTOGENERATE);
		if (autogen != null)
			autogenerate = autogen.equalsIgnoreCase("true");


		// The path is resolved relative to the inherited root_dir. initFromFile or saveToFile
		// later splits the same relative path and resolves it against root_dir again.
		File f = new File(root_dir, file_path);
		if (f.exists())
		{
			// The file exists -> read & set variables
			initFromFile(file_path);
		}
		else
		{
			// Does not exist -> if autogenerate, generate & save to file,
			// otherwise throw exception
			if (autogenerate)
			{
				Util.log_verbose("File '" + file_path + "' didn't exist, " +
						"generating new identity.", this);

				RSASHA1Identity id = getNewIdentity();
				initFromID(id);
				// A path ending in '/' gives an empty file part (for example 'keys/' splits into
				// 'keys' and ''), and it is rejected before anything is written.
				String[] tmp = splitPathToDirAndFile(file_path);
				if (tmp[1] == null || tmp[1].isEmpty())
				{
					Util.log_error("Malformed path '" + file_path + "'.", this);
					throw new SettingsException("Malformed path '" + file_path + "'.");
				}

				try
				{
					saveToFile(tmp[0], tmp[1]);
				}
				catch (Exception e)
				{
					Util.log_error("Failed to save new ID to file (" + e.getMessage() + ").", this);
					throw new SettingsException("Failed to save new ID to file (" + e.getMessage() + ").");
				}
			}
			else
			{
				Util.log_error("File does not exist and no autogenerate requested.", this);
				throw new SettingsException("File '" + file_path + "' does not exist and '" +
						SETTING_AUTOGENERATE + "' not set to 'true'.");
			}
		}
	}

	private void initFromFile(String path) throws SettingsException
	{
		Util.log_verbose("Init from file '" + path + "'.", this);
		String[] tmp = splitPathToDirAndFile(path);
		String dir = tmp[0];
		String file = tmp[1];

		if (file == null || file.isEmpty())
		{
			Util.log("Malformed path '" + path + "'.", this);
			throw new SettingsException("Malformed path '" + path + "'.");
		}

		RSASHA1Identity id = readFromFile(dir, file);
		if (id == null)
			throw new SettingsException("Failed to read identity from '" + path + "'.");
		initFromID(id);
	}

	/**
	 * Splits at the last '/'. For example, 'a/b/id.ser' gives 'a/b' and 'id.ser', while 'id.ser'
	 * gives '' and 'id.ser'. Only forward slashes are recognised as separators.
	 */
	private String[] splitPathToDirAndFile(String path)
	{

		String[] ret = new String[2];
		String dir = null;
		String file = null;

		int idx = path.lastIndexOf("/");
		if (idx < 0)
		{
			dir = "";
			file = path;
		}
		else
		{
			dir = path.substring(0, idx);
			file = path.substring(idx + 1);
		}

		ret[0] = dir;
		ret[1] = file;

		return ret;
	}

	/**
	 * Assigns references, so this instance shares the same key pair object and digest array as the
	 * given identity rather than holding copies.
	 */
	private void initFromID(RSASHA1Identity id)
	{
		digest = id.digest;
		key_pair = id.key_pair;
		digest_str = id.digest_str;
	}

	/**
	 * Generates a new RSA identity.
	 */
	public static RSASHA1Identity getNewIdentity()
	{
		RSASHA1Identity identity = new RSASHA1Identity();

		KeyPairGenerator kpg = null;

		try { kpg = KeyPairGenerator.getInstance("RSA"); }
		catch (NoSuchAlgorithmException e)
		{
			Util.log_error("No RSA support. Cannot create an identity.");
			return null;
		}

		// Keys are 2048-bit RSA. The identity digest covers only the modulus, so the public
		// exponent has no effect on the EID.
		kpg.initialize(2048);
		KeyPair kp = kpg.genKeyPair();

		identity.key_pair = kp;
		KeyFactory fact = null;

		try { fact = KeyFactory.getInstance("RSA"); }
		catch (NoSuchAlgorithmException e)
		{
			Util.log_error("No RSA support. Cannot create an identity.");
			return null;
		}

		RSAPublicKeySpec pub = null;

		try
		{
			pub = fact.getKeySpec(kp.getPublic(), RSAPublicKeySpec.class);
		}
		catch (InvalidKeySpecException e)
		{
			Util.log_error("No RSA support. Cannot create an identity.");
			return null;
		}

		MessageDigest sha = null;
		try
		{
			sha = MessageDigest.getInstance("SHA1");
		}
		catch (NoSuchAlgorithmException e)
		{
			Util.log_error("No SHA1 support. Cannot create an identity.");
			return null;
		}

		// BigInteger.toByteArray returns the two's-complement form, which gains a leading zero
		// byte when the top bit of the modulus is set, and that byte is included in the hash.
		sha.update(pub.getModulus().toByteArray());
		identity.digest = sha.digest();
		identity.digest_str = toHexString(identity.digest);

		return identity;
	}

	public void saveToFile(String dir, String filename)
			throws FileNotFoundException, IOException
	{
		// An empty directory part means the file is placed directly in root_dir.
		if (dir.equals("")) dir = null;

		if (dir != null)
		{
			File fd = new File(root_dir, dir);

			if (!fd.exists())
				fd.mkdirs();
		}

		Util.log_debug("Dir: " + dir + ", file: " + filename, this);

		File dirF = null;
		if (dir == null)
			dirF = root_dir;
		else
			dirF = new File(root_dir, dir);
		File f = new File(dirF, filename);
		// The whole object is serialized, including the key pair and both digest fields, so
		// reading it back restores the complete identity.
		ObjectOutputStream o_out = new ObjectOutputStream(new FileOutputStream(f));
		o_out.writeObject(this);

		o_out.flush();
		o_out.close();
	}

	public RSASHA1Identity readFromFile(String dir, String filename)
	{
		if (dir.equals("")) dir = null;

		File dirF = null;
		if (dir == null)
			dirF = root_dir;
		else
			dirF = new File(root_dir, dir);
		File f = new File(dirF, filename);

		// Every failure returns null rather than throwing; initFromFile turns that null into a
		// SettingsException.
		if (!f.exists() || !f.isFile())
		{
			Util.log_error("Failed to read RSASHA1Identity from a file, file does not exist.");
			return null;
		}

		ObjectInputStream o_in;
		Object o;
		FileInputStream f_in = null;

		try
		{
			o_in = new ObjectInputStream(f_in = new FileInputStream(f));
		}
		catch (FileNotFoundException e)
		{
			Util.log_error("Failed to read RSASHA1Identity from a file, file does not exist.");
			return null;
		}
		catch (IOException e)
		{
			Util.log_error("Failed to read RSASHA1Identity from a file (" + e.getMessage() + ")");
			try { f_in.close(); } catch (IOException x) { }
			return null;
		}

		try
		{
			o = o_in.readObject();
		}
		catch (Exception e)
		{
			Util.log_error("Failed to read RSASHA1Identity from a file, couldn't read an object (" + e.getMessage() + ").");
			return null;
		}
		finally
		{
			// The finally block closes the object stream whether readObject succeeded or not.
			try { o_in.close(); } catch (IOException x) { }
		}

		if (!(o instanceof RSASHA1Identity))
		{
			Util.log_error("Failed to read RSASHA1Identity from a file, incorrect class (" + o.getClass().getSimpleName() + ")");
			return null;
		}

		return (RSASHA1Identity) o;
	}

	@Override
	public int hashCode()
	{
		// Only digest_str feeds the hash, matching equals, so two separately loaded identities
		// with the same modulus digest are equal and hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (digest_str == null ? 0 : digest_str.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RSASHA1Identity other = (RSASHA1Identity) obj;
		if (digest_str == null)
		{
			if (other.digest_str != null)
				return false;
		}
		else if (!digest_str.equals(other.digest_str))
			return false;
		return true;
	}

	/**
	 * Each byte is masked to 0..255 and split into high and low nibbles. For example, byte 0xAF
	 * (-81 as a Java byte) becomes 175, giving 'A' from 175/16=10 and 'F' from 175%16=15.
	 */
	private static String toHexString(byte[] bytes)
	{
		char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ )
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v / 16];
			hexChars[j * 2 + 1] = hexArray[v % 16];
		}
		return new String( hexChars );
	}

	@Override
	public String toString()
	{
		return "RSASHA1-" + digest_str;
	}

	@Override
	public String getEID()
	{
		return "dtn://RSASHA1-" + digest_str;
	}
}
