/*
 * Reads and writes single keys in a Java properties file and keeps one named secret encrypted on
 * disk. Reads go through java.util.Properties and return a trimmed value. Writes go through Apache
 * Commons Configuration, which loads the file, changes one key and saves it back to the same path.
 * getDecryptedProperty combines both: it reads a value and its encryption flag and decrypts when
 * the flag is true. Otherwise it encrypts the plain value and writes the value and flag back, so
 * the next read finds it encrypted. One cryptographer instance is shared by all calls.
 */
package com.esri.arcgis.turing.tools.util;

import com.esri.arcgis.carbon.common.Cryptographer;
import com.esri.arcgis.turing.tools.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BuilderParameters;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.StringUtils;

public class PropertyUtil {
	private static final Cryptographer cryptographer = new Cryptographer();

	/**
	 * Throws if the path or key is empty or the file does not exist. A required key that is absent
	 * or has an empty value also throws, while an optional one yields null or an empty string.
	 */
	public static String getProperty(String propertiesFilePath, String key, boolean required) {
		if (StringUtils.isEmpty(propertiesFilePath)) {
			throw new RuntimeException(Messages.EMPTY_PARAMETER.getMessage("property file"));
		}
		if (StringUtils.isEmpty(key)) {
			throw new RuntimeException(Messages.EMPTY_PARAMETER.getMessage("property key"));
		}

		File propertiesFile = new File(propertiesFilePath);
		if (!propertiesFile.exists()) {
			throw new RuntimeException(Messages.FILE_NOT_EXISTS.getMessage(propertiesFilePath));
		}

		FileInputStream inStream = null;
		Properties props = new Properties();
		try {
			inStream = new FileInputStream(propertiesFilePath);
			props.load(inStream);
			if (!props.containsKey(key) && required) {
				throw new RuntimeException(Messages.PROPERTY_NOT_FOUND.getMessage(key, propertiesFilePath));
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(
					Messages.GET_PROPERTY_FAIL.getMessage(key, propertiesFilePath) + e.getLocalizedMessage(), e);
		} finally {
			// A failure while closing is ignored, since the properties are already loaded by this
			// point.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {

				}
			}
		}

		String value = props.getProperty(key);
		// The emptiness check runs before trimming. A value made only of spaces therefore passes
		// the required check and is returned as an empty string.
		if (StringUtils.isEmpty(value)) {
			if (required) {
				throw new RuntimeException(Messages.EMPTY_PROPERTY_VALUE.getMessage(key));
			}
		} else {
			value = value.trim();
		}

		return value;
	}

	/**
	 * Sets the property value for the corresponding propertiesFilePath.
	 * 
	 * @param propertiesFilePath
	 *            properties file absolute path
	 * @param key
	 *            the property key
	 * @param value
	 *            the property value
	 * @throws RuntimeException
	 *             any exception occurs during property set
	 */
	public static void setProperty(String propertiesFilePath, String key, String value) throws RuntimeException {
		if (StringUtils.isEmpty(propertiesFilePath)) {
			throw new RuntimeException(Messages.EMPTY_PARAMETER.getMessage("property file"));
		}
		if (StringUtils.isEmpty(key)) {
			throw new RuntimeException(Messages.EMPTY_PARAMETER.getMessage("property key"));
		}

		File propertiesFile = new File(propertiesFilePath);
		if (!propertiesFile.exists()) {
			throw new RuntimeException(Messages.FILE_NOT_EXISTS.getMessage(propertiesFilePath));
		}

		try {
			Parameters params = new Parameters();
			FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(
					PropertiesConfiguration.class)
							.configure(new BuilderParameters[] {
									params.fileBased().setFile(new File(propertiesFilePath)) });
			PropertiesConfiguration config = builder.getConfiguration();

			config.setProperty(key, value);

			FileHandler handler = new FileHandler(config);
			handler.setFile(new File(propertiesFilePath));
			handler.save();
		} catch (Exception e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}

	}

	public static String getDecryptedProperty(String configFile, String propertyKey, String isEncryptedPropertyKey,
			boolean required) {
		String property = PropertyUtil.getProperty(configFile, propertyKey, required);
		// With required true, the flag key must also be present and non-empty, or this call
		// throws.
		String isEncryptedProperty = PropertyUtil.getProperty(configFile, isEncryptedPropertyKey, required);

		// Any flag other than "true", ignoring case, counts as not encrypted. For example,
		// "false", "yes" and an absent key all give false.
		boolean isEncrypted = (!StringUtils.isEmpty(isEncryptedProperty))
				? isEncryptedProperty.equalsIgnoreCase("true") : false;
		if (!StringUtils.isEmpty(property)) {
			if (isEncrypted) {
				try {
					property = cryptographer.decrypt(property);
				} catch (Exception e) {
					throw new RuntimeException(Messages.CONFIG_UNABLE_TO_DECRYPT_PASSWD
							.getMessage(propertyKey, isEncryptedPropertyKey) + e.getLocalizedMessage(), e);
				}
			} else {
				String encryptedProperty = null;
				try {
					encryptedProperty = cryptographer.encrypt(property);
				} catch (Exception e) {
					throw new RuntimeException(Messages.CONFIG_UNABLE_TO_ENCRYPT_PASSWD
							.getMessage(propertyKey, isEncryptedPropertyKey) + e.getLocalizedMessage(), e);
				}

				// The encrypted value is written before the flag, each in its own load-and-save
				// pass over the file. The plain text is still what this call returns.
				if (!StringUtils.isEmpty(encryptedProperty)) {
					PropertyUtil.setProperty(configFile, propertyKey, encryptedProperty);
					PropertyUtil.setProperty(configFile, isEncryptedPropertyKey, "true");
				}
			}
		}

		return property;
	}
}
