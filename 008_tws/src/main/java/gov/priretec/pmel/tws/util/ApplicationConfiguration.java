package gov.priretec.pmel.tws.util;

import gov.priretec.pmel.tws.util.config.Configuration;
import gov.priretec.pmel.tws.util.config.ConfigurationProperty;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * To configure the application, call the
 * ApplicationConfiguration.Initialize(String) method with the module name.
 * During initialization a specific error message advises
 * if a configuration file is not found, or an exception occurs while loading the properties.
 *
 */
public class ApplicationConfiguration {

	private static final String APP_NAME_KEY = "app.name";

	enum ReloadPolicy {ALWAYS, PERIODIC, NEVER}

    private static String applicationName = null;

    private static final String RUNNING_ENV_KEY_EXT = ".env";

    private static final String DEFAULT_CONFIG_FILE_NAME_KEY = "config.default.filename";
    private static final String HOST_CONFIG_FILE_NAME_KEY = "config.host.filename";

    private static final String RELOAD_POLICY_KEY = "config.reload.policy";
    private static final String DEFAULT_RELOAD_POLICY = "NEVER";

    private static final String RELOAD_INTERVAL_KEY = "config.reload.interval";
    private static final int DEFAULT_RELOAD_INTERVAL_SECONDS = 300;

    public static void console(String msg) {
    	if (Boolean.parseBoolean(System.getProperty("configuration_debug", "false"))) {
    		System.out.println(msg);
    	}
    }

    public static class PropertyNotFoundException extends Exception {
    	public PropertyNotFoundException() {
    		super();
    	}

    	public PropertyNotFoundException(String message, Throwable cause) {
    		super(message,cause);
    	}

    	public PropertyNotFoundException(String message) {
    		super(message);
    	}
    }

    public static class ConfigurationException extends Exception {
    	public ConfigurationException() {
    		super();
    	}

    	public ConfigurationException(String message, Throwable cause) {
    		super(message,cause);
    	}

    	public ConfigurationException(String message) {
    		super(message);
    	}
    }

    private static Configuration applicationConfiguration = null;
    private static HashMap<Object, Object> loadedConfigurationInformation = new HashMap<Object, Object>();
    private static Set<String> requestedProperties = new HashSet<String>();
    private static Set<String> requestedModules = new HashSet<String>();
    private static Map<String, HashMap<String, ConfigurationProperty>> loadedModules = new HashMap<String, HashMap<String, ConfigurationProperty>>();

    public synchronized static void Initialize(String moduleName) throws ConfigurationException {
    	console("Application Configuration Initialize : " + moduleName);
    	if (StringUtils.emptyOrNull(moduleName)) {
    		throw new IllegalArgumentException("Null configuration module name");
    	}
    	LoadConfiguration(moduleName);
    }

    public synchronized static void ReLoadConfiguration() {
       	// Replacing the configuration before reloading drops all previous values, so a module that
       	// now fails to load leaves its keys absent.
       	applicationConfiguration = new Configuration();

    	//  Reload so that this becomes the base
       	if (loadedModules != null) {
       		// Loading modifies loadedModules, so iterate over a copy of the names.
       		Set<String> modules = new TreeSet<String>(loadedModules.keySet());
           	loadedModules.clear();
           	for (String m : modules) {
           		try {
               		LoadConfiguration(m);
           		} catch (ConfigurationException x) {
           			System.err.println(x);
           		}
           	}
       	}
    }

    private synchronized static void LoadConfiguration(String moduleName) throws ConfigurationException {
    	console("Loading application configuration:" + moduleName);

    	String cleanedName = cleanup(moduleName);

    	// The first module ever loaded fixes the application name; later modules do not change it.
    	if (applicationConfiguration == null) {
    		applicationConfiguration = new Configuration();
    		console("Setting application name as:" + cleanedName);
    		applicationName = cleanedName;
    	}
    	requestedModules.add(cleanedName);
    	HashMap<String, ConfigurationProperty> moduleProperties = loadConfigurationProperties(cleanedName);
    	if (moduleProperties != null && !moduleProperties.isEmpty()) {
    		// Later modules overwrite earlier keys of the same name in the shared configuration,
    		// so load order decides which value wins.
    		applicationConfiguration.putAll(moduleProperties);
    		loadedModules.put(cleanedName, moduleProperties);
    		//  If configuration reload policy is set to PERIODIC, start the update checker
    		if (getReloadPolicy().equals(ReloadPolicy.PERIODIC)) {
    			startUpdateChecker();
    		}
    	}
    	else {
    		// An existing but empty properties file is treated the same as a missing one.
    		throw new ConfigurationException("No configuration found for module " + cleanedName);
    	}
    }

	private static String cleanup(String moduleName) {
		String cleanedup = moduleName;
    	if (cleanedup.indexOf('/') >= 0) {
    		//  Strip slashes from the module name
    		cleanedup = cleanedup.replaceAll("/", "");
        	console("replaced provided module name with " + cleanedup);
    	}
		return cleanedup;
	}

	public static boolean containsProperty(String propertyKey) {
		requestedProperties.add(propertyKey);
		return applicationConfiguration.containsKey(propertyKey);
	}

    public static String getOptionalProperty(String propertyName) {
    	try {
    		return getProperty(propertyName);
    	}
    	catch (PropertyNotFoundException pnfx) {
    		console(pnfx.getMessage());
    	}
		return null;
    }

    public static String getProperty(String propertyName) throws PropertyNotFoundException {
    	return getProperty(propertyName, null);
	}

	public static String getProperty(String propertyName, String defaultValue) {
		// The PropertyNotFoundException declared by the one-argument overload is never thrown; a
		// missing key yields the default, which may be null.
		return getConfigurationProperty(propertyName, defaultValue).value();

	}

	public Configuration getConfiguration() {
		return applicationConfiguration;
	}

    public static ConfigurationProperty getConfigurationProperty(String propertyName) {
    	return getConfigurationProperty(propertyName, null);
    }
    public static ConfigurationProperty getConfigurationProperty(String propertyName, String defaultValue) {
    	// lazy load the properties..
    	String moduleName = propertyName.split("\\.")[0];
    	requestedProperties.add(propertyName);
    	// A lookup is attempted only once per module prefix: a module already requested, even one
    	// that failed to load, is not retried. For "app.root" the prefix is "app".
    	if (applicationConfiguration == null || (!applicationConfiguration.containsKey(propertyName) && !loadedModules.containsKey(moduleName) && !requestedModules.contains(moduleName))) {
        	try {
    			LoadConfiguration(moduleName);
    		} catch (ConfigurationException e) {
    			// we didn't find anything... no configuration. try and move on...
    			System.err.println(propertyName + " not found: " + e.getMessage());
    		}
    	}

    	if (ReloadPolicy.ALWAYS.equals(getReloadPolicy())) {
    		checkAndUpdateConfiguration();
    	}

		// If the module could not be loaded while no configuration existed,
		// applicationConfiguration is still null here and this throws NullPointerException.
		return applicationConfiguration.getConfigProperty(propertyName, defaultValue);
    }

	public static boolean getProperty(String propertyName, boolean defaultValue) {
		boolean configValue = defaultValue;
		try {
			configValue = Boolean.parseBoolean(getProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting boolean value for " + propertyName + ". " + e.getMessage());
		}
		return configValue;
	}

	public static int getProperty(String propertyName, int defaultValue) {
		int configValue = defaultValue;
		try {
			configValue = Integer.parseInt(getProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting int value for " + propertyName + ". "+ e.getMessage()); 
		}
		return configValue;
	}

	public static double getProperty(String propertyName, double defaultValue) {
		double configValue = defaultValue;
		try {
			configValue = Double.parseDouble(getProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting double value for " + propertyName + ". " + e.getMessage());
		}
		return configValue;
	}

	public static String getLatestProperty(String propertyName) {
		return getLatestProperty(propertyName, null);
	}

	public static String getLatestProperty(String propertyName, String defaultValue){
		requestedProperties.add(propertyName);
		checkAndUpdateConfiguration();
		return applicationConfiguration.getPropertyValue(propertyName, defaultValue);
	}

	public static int getLatestProperty(String propertyName, int defaultValue){
		int configValue = defaultValue;
		try {
			configValue = Integer.parseInt(getLatestProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting int value for " + propertyName + ". " + e.getMessage());
		}
		return configValue;
	}

	public static double getLatestProperty(String propertyName, double defaultValue){
		double configValue = defaultValue;
		try {
			configValue = Double.parseDouble(getLatestProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting double value for " + propertyName + ". " + e.getMessage());
		}
		return configValue;
	}

	public static boolean getLatestProperty(String propertyName, boolean defaultValue){
		boolean configValue = defaultValue;
		try {
			configValue = Boolean.parseBoolean(getLatestProperty(propertyName, String.valueOf(defaultValue)));
		}
		catch (Exception e) {
			console("Exception getting boolean value for " + propertyName + ". " + e.getMessage());
		}
		return configValue;
	}

    private static boolean checkAndUpdateConfigFile(String configName) {
    	if (configName == null) {
    		return false;
    	}
    	// Keyed by resource path, this yields the File recorded at load time; the File in turn
    	// keys its load timestamp.
    	File configFile = (File) loadedConfigurationInformation.get(configName);
    	if (configFile == null) {
    		return false;
    	}
    	Long loadTime = (Long) loadedConfigurationInformation.get(configFile);
    	if (loadTime == null) {
    		console("No load time indicated for " + configFile);
    		loadTime = new Long(0);
    	}
    	console("checking config file: " + configFile);
     	long modTime = configFile.lastModified();
    	// Only files modified after the last load are reread; a missing load time of 0 forces a
    	// reload of any existing file.
    	if (modTime > loadTime) {
    		try {
    			Configuration newProps = loadConfigurationPropertiesFile(configName);
    			// Values from a reloaded file go straight in, without env or host layering,
    			// command-line overrides or variable substitution.
    			applicationConfiguration.putAll(newProps);
    			return true;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return false;
    }

    static final synchronized boolean checkAndUpdateConfiguration() {
    	console("checking configuration");
    	if (applicationConfiguration == null) {
    		System.err.println("No application configuration properties!");
    		return false;
    	}
    	boolean modified = false;
    	// The property to change is on either the default file or the host file
    	String configFileName = (String) loadedConfigurationInformation.get(DEFAULT_CONFIG_FILE_NAME_KEY);
    	// The file check is placed before "||" so both files are always checked, not
    	// short-circuited.
    	modified = checkAndUpdateConfigFile(configFileName) || modified;
    	configFileName = (String) loadedConfigurationInformation.get(HOST_CONFIG_FILE_NAME_KEY);
    	modified = checkAndUpdateConfigFile(configFileName) || modified;
    	if (modified) {
    		// Only a real change re-evaluates the policy, so a policy edit takes effect on the
    		// next modified file.
    		if (!ReloadPolicy.PERIODIC.equals(getReloadPolicy()) && reloader != null) {
    			stopUpdateChecker();
    		}
    		else if (ReloadPolicy.PERIODIC.equals(getReloadPolicy()) && reloader == null) {
    			startUpdateChecker();
    		}
    	}
    	return modified;
    }

    public static String getHostName() {
    	String host = null;
    	try {
    		InetAddress addr = InetAddress.getLocalHost();
    		// Keeps only the first label of the host name, so "node1.example.org" becomes "node1".
    		host = (new StringTokenizer(addr.getHostName(), ".").nextToken());

    	}
    	catch (Exception ex) {
    		System.err.println("Exception getting hostname:" +ex.getMessage());
    	}
    	return host;
    }

    public static synchronized HashMap<String, ConfigurationProperty> getModule(String moduleName) throws ConfigurationException {
    	// Load the module if no configuration has been loaded yet
    	if (applicationConfiguration == null) {
    		LoadConfiguration(moduleName);
    	}
    	HashMap<String, ConfigurationProperty> moduleProperties = loadedModules.get(moduleName);
    	return moduleProperties;
    }

    /**
     * get the module configuration properties. This load is based on the env
     * flag specified by <moduleName>.env in the command line. If this is not
     * set and the host does not provide a <moduleName>.env property, then
     * the default configuration properties will be used. Otherwise, with the
     * environment specified, a second set of properties will be loaded and
     * will take precedence over the default properties. If a node configuration
     * file exists, and provides a <moduleName>.env property, then the properties
     * declared by this environment will be loaded.  The node properties will
     * take precedence over other set (default and env as specified on commandline).
     * Command line overrides (as specified in the command line options) always
     * take precedence over all properties specified from a file and from command
     * line.
     * Inheritence is specified by a variable syntax: {} around a property will
     * instruct the loader to replace that identified value.
     */
    private synchronized static HashMap<String, ConfigurationProperty> loadConfigurationProperties(String moduleName) throws ConfigurationException {
    	Configuration configProps = null;
    	// first check the provided env cl(allow this to override configurations)
    	String envPropName = moduleName + RUNNING_ENV_KEY_EXT;
    	String clEnvName = System.getProperty(envPropName);
    	console("command line environment: " + clEnvName);

    	String configDir = "/config/";
    	String configFileName = moduleName + ".props";

    	String defaultFileName = configDir + configFileName;
    	// Returns an empty Configuration, not null, when the resource is missing, so the null
    	// check below fires only on unusual paths; a missing default file surfaces later as an
    	// empty module.
    	configProps = loadConfigurationPropertiesFile(defaultFileName);
    	console("default config: " + configProps);

		if (configProps == null) {
			throw new ConfigurationException("No configuration found for " + moduleName);
		}
    	loadedConfigurationInformation.put(DEFAULT_CONFIG_FILE_NAME_KEY, defaultFileName);

    	// from the loaded (or not) configuration, look up the default env
    	// cl env taking precedence if provided
    	String specifiedRunEnv = (clEnvName != null?clEnvName:configProps.getPropertyValue(envPropName));
    	Configuration envProperties = null;
    	if (specifiedRunEnv != null) {
        	// load environment specific overrides..
        	String envConfigFileName = configDir + specifiedRunEnv + "."+ configFileName;

        	try {
            	envProperties = loadConfigurationPropertiesFile(envConfigFileName);
        	}
        	catch (Exception e) {
        		System.err.println("Exception loading env file " + envConfigFileName + " : " + e);
        	}
    	}

    	// now get the host name and try to create the host name configuration
    	// this takes precendence over the default properties
    	String hostConfigFileName = null;
    	try {
    		String host = getHostName();
    		if (host != null) {
    			host += ".";
    			hostConfigFileName = configDir + host + configFileName;
    			Configuration hostProperties = loadConfigurationPropertiesFile(hostConfigFileName);
    			if (hostProperties != null) {
    				// if the host properties specifies a run time environment, load it...
    		    	String nodeEnv = (clEnvName != null?clEnvName:hostProperties.getPropertyValue(envPropName));
    		    	// With a command-line env, nodeEnv equals specifiedRunEnv and the env file is
    		    	// not loaded a second time.
    		    	if (nodeEnv != null && !nodeEnv.equals(specifiedRunEnv)) {
    		        	// load node's run time environment overrides..
    		        	String envConfigFileName = configDir + nodeEnv + "."+ configFileName;
    		        	Configuration nodeEnvProperties = loadConfigurationPropertiesFile(envConfigFileName);
    		        	if (nodeEnvProperties != null) {
    		        		envProperties = nodeEnvProperties;
    		        	}
    		    	}
    		    	if (envProperties != null) {
    		    		// put the env properties into the node's configuration
    		    		envProperties.putAll(hostProperties);
    		    		hostProperties = envProperties;
    		    	}
    		    	configProps.putAll(hostProperties);
    				loadedConfigurationInformation.put(HOST_CONFIG_FILE_NAME_KEY, hostConfigFileName);
    			}
    			else if (envProperties != null) {
    				// no host properties, but env properties were loaded
    				configProps.putAll(envProperties);
    			}
    		}
    		else {
    			System.err.println("Unable to get host name.");
    		}
    	}
    	catch (Exception ex) {
    		System.err.println("Exception loading host config file: " + hostConfigFileName + ":" + ex);
    	}

    	// finally, expose any java properties that have been specified on the
    	// command line, overriding what we loaded in the previous steps..
    	getCommandLineOverrides(configProps);

    	//  Resolve variable parameters
        replaceVars(configProps,moduleName);

    	return configProps;
    }

	private static void getCommandLineOverrides(Configuration configProps) {
		Properties sysProps = System.getProperties();
		for (Object keyObj : configProps.keySet()) {
			if (sysProps.containsKey(keyObj)) {
				String key = (String)keyObj;
				String sysVal = sysProps.getProperty(key);
				if (sysVal == null) {
					console("Null value in System Properties for key " + key);
				}
				else {
					console("replacing key " + key + " value " + configProps.getPropertyValue(key) + " with CLI override value: " + sysVal);
					configProps.put(key, new ConfigurationProperty(key, sysVal, "CLI"));
				}
			}
		}
	}

	/**
	 * Identify variables in values, as denoted by {<var>}, and substitute each with
	 * the value of the property <moduleName>.<var>.  I.e. if the configuration of
	 * module "app" has...
	 * 		app.base=/path/to/base
	 * 		app.root={base}/sub
	 * then app.root will have a value of:
	 * 		/path/to/base/sub
	 */
	private static void replaceVars(Configuration configProps, String moduleName) {
		//  make a copy so we can modify the source
		Configuration check = new Configuration();
		check.putAll(configProps);
		for (Map.Entry<String, ConfigurationProperty> entry : check.entrySet()) {
			ConfigurationProperty prop = entry.getValue();
			String propVal = prop.value();
			int pos = 0;

			// pos advances only when a variable is unresolved; after a substitution the search
			// restarts from the same place in the new value, so a value that expands to itself
			// loops forever.
			while((pos = propVal.indexOf("{", pos)) >= 0) {
				console("found variable property : " + propVal);
				// Assumes a '}' follows; a value with '{' and no later '}' makes substring throw.
				String varName = propVal.substring(propVal.indexOf('{', pos) + 1, propVal.indexOf('}', pos));
				String propName = moduleName + "." + varName;
				ConfigurationProperty varProp = configProps.get(propName);
				console("found variable value : " + varProp);
				if (varProp != null) {
					String varVal = varProp.value();
					// varName and varVal are used as a regex and a replacement string, so
					// characters such as '$', '\\' or '.' in them change the result.
					String newVal = propVal.replaceAll("\\{" + varName + "\\}", varVal);
					configProps.put(entry.getKey(), new ConfigurationProperty(entry.getKey(), newVal, prop.source() + "+" + varProp.source()));
					propVal = newVal;
				}
				else {
					System.err.println("WARNING: No value found for variable property " + varName + " in : " + prop);
					pos += 1;
					console("props: " + configProps);
				}
			}
		}

	}

    /**
     * Loads the configuration properties from the given resource path,
     * e.g. /config/<moduleName>.props
     */
    private synchronized static Configuration loadConfigurationPropertiesFile(String configPropsFileName) throws ConfigurationException {
    	Configuration fileProperties = new Configuration();
    	InputStream inStream = null;
    	try {
    		console("loading configuration file:" + configPropsFileName);

    		URL configResource = ApplicationConfiguration.class.getResource(configPropsFileName);
    		console("configResource:" + configResource);
    		if (configResource != null) {
        		inStream = configResource.openStream();
				Properties loadedProperties = new Properties();
        		loadedProperties.load(inStream);
    		    console("loadedProperties:" + !loadedProperties.isEmpty());

        		// For a resource inside a jar this File does not exist, and lastModified() returns
        		// 0, so such files are never reloaded.
        		File configFile = new File(configResource.getFile());
        		loadedConfigurationInformation.put(configPropsFileName, configFile);
        		loadedConfigurationInformation.put(configFile, Long.valueOf(System.currentTimeMillis()));
				Set<Object> keys = loadedProperties.keySet();
        		for(Object key : keys) {
        			if (!(key instanceof String)) {
            			console("illegal key: " + key);
        				continue;
        			}
        			String keyString = (String)key;
        			String value = loadedProperties.getProperty(keyString);
        			// Each property records the absolute path of its file as its source.
        			fileProperties.put(keyString, new ConfigurationProperty(keyString, value, configFile.getAbsolutePath()));
        		}

         		return fileProperties;
    		}
    		else {
    			console(configPropsFileName + " not found.");
    		}

    	}
    	catch(Exception e) {
    		String message = "Exception loading application configuration:";
    		System.err.println(message + e.getMessage());
    		throw new ConfigurationException(message, e);
    	}
    	finally {
    		if (inStream != null) {
        		try {
        			inStream.close();
        		}
        		catch(Exception ex) {}
    		}
    	}
    	return fileProperties;
    }

    static class PeriodicReloader implements Runnable {

		int reloadIntervalMs = 600000;
		boolean stopped = false;

		PeriodicReloader() {}

		PeriodicReloader(int reloadIntervalSeconds) {
			console("periodic reload checking interval: " + reloadIntervalSeconds);
			// Seconds become milliseconds here; e.g. the default 300 s gives 300000 ms.
			reloadIntervalMs = reloadIntervalSeconds * 1000;
		}

		@Override
		public void run() {
        	console("Running update checker at interval of " + reloadIntervalMs + "ms");
			try {
				while (!stopped) {
					// A stop request takes effect only after the current sleep and one more check.
					Thread.sleep(reloadIntervalMs);
					checkAndUpdateConfiguration();
				}
				console("Configuration update checker stopped.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			console("Configuration update checker exiting.");
		}

	}

    private static Thread reloaderThread = null;
    private static PeriodicReloader reloader = null;

    private static void startUpdateChecker() {
    	if (reloader != null) {
        	console("Reloader may already be running. Not starting.");
    		// Already running
    		return;
    	}
    	console("Starting update checker.");
		reloader = new PeriodicReloader(getProperty(RELOAD_INTERVAL_KEY, DEFAULT_RELOAD_INTERVAL_SECONDS));
		reloaderThread = new Thread(reloader);
		reloaderThread.start();
    }

    private static void stopUpdateChecker() {
    	console("Stopping update checker.");
    	if (reloader != null) {
    		// Let next check be final
    		reloader.stopped = true;
    		reloader = null;
    		reloaderThread = null;
    	}
    }

	private static ReloadPolicy getReloadPolicy() {
		String reloadPolicy =(applicationConfiguration != null ? applicationConfiguration.getPropertyValue(RELOAD_POLICY_KEY,DEFAULT_RELOAD_POLICY) : DEFAULT_RELOAD_POLICY);
		// Any value other than ALWAYS, PERIODIC or NEVER, in any case, makes valueOf throw
		// IllegalArgumentException.
		return ReloadPolicy.valueOf(reloadPolicy.toUpperCase());
	}

	public static Set<String> getRequestedProperties() {
		return requestedProperties;
	}

	public static String getApplicationName() {
		return applicationName;
	}

}
