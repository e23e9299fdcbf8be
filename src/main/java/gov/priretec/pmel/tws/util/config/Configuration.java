/*
 * Maps keys to ConfigurationProperty entries, each holding a value with a label for where it came
 * from. Plain lookups return null for a missing key. A lookup with a default falls back to a JVM
 * system property and then to the default, and stores what it finds so later calls get the same
 * entry. The putAll variants tag every entry with the source the caller gives and overwrite keys
 * that already exist.
 */
package gov.priretec.pmel.tws.util.config;

import gov.priretec.pmel.tws.util.ApplicationConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Convenience class wrapping up configuration properties and and their associated metadata.
 *
 */
public class Configuration extends HashMap<String, ConfigurationProperty> {
	private static final long serialVersionUID = -8431079908707906896L;

	public ConfigurationProperty getConfigProperty(String key) {
		ConfigurationProperty prop = null;
		if (containsKey(key)) {
			prop = get(key);
		}
		return prop;
	}
	
	/**
	 * Checks the map, then the system property (labelled CLI), then the default (labelled DEFAULT,
	 * or UNSPECIFIED when the default is null); only the first call for a missing key logs and
	 * stores.
	 */
	public ConfigurationProperty getConfigProperty(String key, String defaultValue) {
		ConfigurationProperty prop = null;
		if (containsKey(key)) {
			prop = get(key);
		} else {
			if (System.getProperty(key) != null) {
				ApplicationConfiguration.console("Configuration property "+key+" found on command line.");
				prop = new ConfigurationProperty(key, System.getProperty(key), ConfigurationProperty.CLI);
			} else {
				ApplicationConfiguration.console("Configuration property "+key+" not found.  Using default value: "+defaultValue);
				prop = new ConfigurationProperty(key, defaultValue, defaultValue!=null?ConfigurationProperty.DEFAULT:ConfigurationProperty.UNSPECIFIED);
			}
			put(key, prop);
		}
		return prop;
	}

	public String getPropertyValue(String key) {
		String value = null;
		if (containsKey(key)) {
			value = get(key).value();
		}
		return value;
	}	

	/**
	 * This one never checks system properties and never stores the default; a stored entry with a
	 * null value still returns null.
	 */
	public String getPropertyValue(String key, String defaultValue) {
		String value = null;
		if (!containsKey(key)) {
			value = defaultValue;
		} else {
			value = get(key).value();
		}
		return value;
	}

	public void putAll(Map<String, String> props, String source) {
		for (String key : props.keySet()) {
			put(key, new ConfigurationProperty(key, props.get(key), source));
		}
	}
	
	public void putAll(Properties props, String source) {
		for (Object key : props.keySet()) {
			String keyStr = String.valueOf(key);
			String valueStr = String.valueOf(props.get(key));
			put(keyStr, new ConfigurationProperty(keyStr, valueStr, source));
		}
	}
}
