/*
 * Holds one key, its raw string value and a source label, all fixed at construction; three of the
 * constants are the labels Configuration assigns.
 */
package gov.priretec.pmel.tws.util.config;

public class ConfigurationProperty {
	public static final String CLI = "CLI";
	public static final String DEFAULT = "DEFAULT";
	public static final String UNSPECIFIED = "UNSPECIFIED";
	public static final String RUNTIME = "RUNTIME";
	
	private final String _rawValue;
	private final String _key;
	private final String _source;

	public ConfigurationProperty(String key, String value, String source) {
		_key = key;
		_rawValue = value;
		_source = source;
	}

	@Override
	public String toString() {
		// Prints "key:value [source]", e.g. "port:80 [CLI]".
		return new StringBuilder(_key+":"+_rawValue+" ["+_source+"]").toString();
	}

	public String value() {
		return _rawValue;
	}

	public String key() {
		return _key;
	}

	public String source() {
		return _source;
	}
}
