package gov.priretec.pmel.tws.util;

import gov.priretec.pmel.tws.util.config.Configuration;
import gov.priretec.pmel.tws.util.config.ConfigurationProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

// ApplicationConfiguration Class
/**
 * Central source for configuration properties in an application. Used as a singleton and shared app wide, specific properties are identified 
 * at run time.  Properties for a module are loaded from a {module}.props or {module}.properties file found in the directory named by the
 * "configuration_dir" system property, or on the class path under /config.  These properties can be overridden by a
 * {hostname}.{module}.properties file.  To use different properties for different execution environments, the property
 * "{module}.env" can be set, either as a system property or in the module file.  If it is set, for example to Dev, then the properties
 * from a Dev.{module}.properties file override the others.
 * 
 * Modules not yet loaded are loaded when one of their properties is requested.  Depending on the reload policy, the loaded files
 * are checked for updates while an application is running.
 * 
 * Certain properties indicate when the properties files should be reloaded while an application is running.  Defaults are used
 * if not found, but specifying them is recommended :
 * 
 *  config.reload.policy - NEVER, ALWAYS or PERIODIC - default is NEVER
 *  config.reload.interval_sec - number of seconds between checks if reload.policy is PERIODIC - default is 300
 * 
 * To configure the application, call the
 * ApplicationConfiguration.Initialize(String) method with the module name.
 * During initialization a specific error message advises
 * if a configuration file is not found, or an exception occurs while loading the properties.
 *
 */

public class ApplicationConfiguration {

    private static final String APP_NAME_KEY = "app.name";

    static enum ReloadPolicy {
        ALWAYS,         // Reload the property file every time it is requested using getProperty
        PERIODIC,       // Reload the property file when loading a property and periodically
        NEVER;          // Never reload files
    }

    private static String applicationName = null;

    private static Boolean _debugConfig = null;
    private static boolean isDebugConfig() {
        if (_debugConfig == null) {
            // The flag is read once and cached. Later changes to these system properties are
            // ignored.
            _debugConfig = new Boolean(getEnvironmentFlag("configuration_debug", "debug_configuration", "debug_config"));
        }
        return _debugConfig;
    }

    public static void console(String msg) {
        if ( isDebugConfig()) {
            System.out.println(msg);
        }
    }

    public static boolean getEnvironmentFlag (String ... names) {
        boolean propertyIsTrue = false;
        String pval = null;
        String pname = null;
        int i = 0;
        // The names are tried in order, and the first one that is set is used even if its value is
        // not true.
        while ( i < names.length && pval == null) {
            pname = names[i];
            pval = System.getProperty(pname);
            i++;
        }
        if ( pval != null ) {
            // While the debug flag is still being resolved it is null, so the lookup of the flag
            // itself is always printed.
            if ( _debugConfig == null || _debugConfig.booleanValue()) {
                System.out.println("found environment property "+ pname + " : " + pval);
            }
            pval = pval.trim();
            // A property that is present but empty counts as true, so -Dconfiguration_debug alone
            // turns it on.
            propertyIsTrue = ("".equals(pval) || "true".equalsIgnoreCase(pval));
        }
        return propertyIsTrue;
    }

	public static class PropertyNotFoundException
    extends Exception  {
        private static final long serialVersionUID = 7546167842951627302L;

        public PropertyNotFoundException () {
            super();
        }
        public PropertyNotFoundException (String message, Throwable cause) {
            super(message,cause);
        }
        public PropertyNotFoundException (String message) {
            super(message);
        }
    }

	public static class ConfigurationException
    extends Exception  {

        private static final long serialVersionUID = -3112534942857554221L;

        public ConfigurationException () {
            super();
        }
        public ConfigurationException (String message, Throwable cause) {
            super(message,cause);
        }
        public ConfigurationException (String message) {
            super(message);
        }
    }

    //-------------------------------------------------------------------------
    //  ApplicationConfiguration Class - ApplicationConfiguration Fields
    //-------------------------------------------------------------------------
    // The loaded properties
    private static Configuration applicationConfiguration = null;


    private static HashMap<Object, Object> loadedConfigurationInformation = new HashMap<Object, Object>();
    // The names that have been requested
    private static Set<String> requestedProperties = new HashSet<String>();
    private static Set<String> requestedModules = new HashSet<String>();

    private static Map<String, HashMap<String, ConfigurationProperty>> loadedModules = 
        new HashMap<String, HashMap<String, ConfigurationProperty>>();
    // the periodic reloader if it is running
    private static Thread reloaderThread = null;
    private static PeriodicReloader reloader = null;

    private static File _configDir;
    /**
     * A module exists only if its .props or .properties file can be opened. This call may also
     * cache the configuration directory.
     */
    public static boolean checkModuleName(String moduleName) {
        boolean moduleExists = false;
        String filename = getConfigFileName(moduleName);
        if ( filename != null) {
            moduleExists = true;
        }
        return moduleExists;
    }

    static synchronized void ClearConfiguration() {
        applicationConfiguration = null;
                
        loadedConfigurationInformation = new HashMap<Object, Object>();
        // The names that have been requested
        requestedProperties = new HashSet<String>();
        loadedModules = new HashMap<String, HashMap<String, ConfigurationProperty>>();
        requestedModules = new HashSet<String>();
        // the periodic reloader if it is running; it is stopped before its reference is dropped
        stopUpdateChecker();
        reloaderThread = null;
        reloader = null;
        _configDir = null;
    }

    public static synchronized void ReInitialize(String moduleName) 
    throws ConfigurationException {
        ClearConfiguration();
        Initialize(moduleName);
    }

    public static synchronized void Initialize(String moduleName)
    throws ConfigurationException {
        console("Application Configuration Initialize module: " + moduleName);
        if ( StringUtils.emptyOrNull(moduleName)) {
            throw new java.lang.IllegalArgumentException("Null configuration module name");
        }
        // Initialize takes the simple name of the module to load
        if ( loadedModules != null && loadedModules.containsKey(moduleName)) {
            System.out.println("WARNING: gnpt.util.ApplicationConfiguration.Initialize: Module " +
                    moduleName + " has already been initialized.  Ignoring duplicate call to initialize.");
            return;
        }
        LoadConfiguration(moduleName);
    }

    static void ReInitialize(File configDir) 
    throws ConfigurationException {
        ClearConfiguration();
        Initialize(configDir);
    }

    public static void Initialize(File configDir) 
    throws ConfigurationException {
        console("Initializing ApplicationConfiguration with config directory: " + configDir);
        if ( configDir == null) {
            throw new ConfigurationException("Initialization with null config dir.");
        }
        ApplicationConfiguration._configDir = configDir;
    }

    static void ReInitialize(File configDir, String module) 
    throws ConfigurationException  {
        ClearConfiguration();
        Initialize(configDir, module);
    }

    public static void Initialize(File configDir, String module)
    throws ConfigurationException  {
        // The directory must be set before the module loads, because file lookup caches the
        // directory on first use.
        Initialize(configDir);
        Initialize(module);
    }

    public static synchronized void ReLoadConfiguration() {
        // Replacing the configuration before reloading drops all previous values, so a module that
        // now fails to load leaves its keys absent.
        applicationConfiguration = new Configuration();
        //  Reload so that this becomes the base
        if ( loadedModules != null) {
            // Loading modifies loadedModules, so iterate over a copy of the names.
            // The names are copied and sorted before clearing, so modules reload in alphabetical
            // order. That order decides which module wins shared keys.
            Set<String> modules = new TreeSet<String>(loadedModules.keySet());
            loadedModules.clear();
            for (String m : modules) {
                try {
                    LoadConfiguration(m);
                } catch (ConfigurationException e) {
                    System.err.println(e);
                }
            }
        }
    }

    private static synchronized void LoadConfiguration(String moduleName)
    throws ConfigurationException {
        console("Loading application configuration:" + moduleName);
        String cleanedName = cleanup(moduleName);
        // The first module ever loaded becomes the application name. ClearConfiguration resets it
        // only because it clears applicationConfiguration.
        if (applicationConfiguration == null) {
            applicationConfiguration = new Configuration();
            console("Setting application name as:" + cleanedName);
            applicationName = cleanedName;
        }
        // The module is marked as requested before loading, so a failed load is not retried
        // automatically by getConfigurationProperty.
        requestedModules.add(cleanedName);
        HashMap<String, ConfigurationProperty> moduleProperties = loadConfigurationProperties(cleanedName);
        // ensure we have something
        // An existing but empty properties file is treated the same as a missing one.
        if ((moduleProperties == null) || (moduleProperties.isEmpty() == true)) {
            throw new ConfigurationException("No configuration found for module " + cleanedName);
        }

        // Later modules overwrite keys with the same name from earlier modules in the shared
        // configuration.
        applicationConfiguration.putAll(moduleProperties);
        loadedModules.put(cleanedName, moduleProperties);

        // The policy is read from the merged configuration after this module's properties are
        // added.
        //  If configuration reload policy is set to PERIODIC, start the update checker
        if (getReloadPolicy().equals(ReloadPolicy.PERIODIC)) {
            startUpdateChecker();
        }
    }

    private static String cleanup (String moduleName) {
        // remove any slashes from the module name
        String cleanedup = moduleName;
        if (cleanedup.indexOf('/') >= 0 ) {
            cleanedup = cleanedup.replaceAll("/", "");
            console("replaced provided module name with " + cleanedup);
        }
        return cleanedup;
    }

    /**
     * Does this application have a property with this name.  If does, a call to getProperty will have the value for the config
     * property.  If it does not, a call to getProperty will throw a PropertyNotFoundException or return the default value in the call.
     * @param propertyKey The full name of the property including the hierarchy, starting with the module name.
     * @return boolean indicating if this property was loaded as part of the configuration.
     */
    public static boolean containsProperty(String propertyKey) {
        requestedProperties.add(propertyKey);
        // Unlike getProperty, it never loads a module, so before any module is loaded it is false.
        return applicationConfiguration != null && applicationConfiguration.containsKey(propertyKey);
    }

    /**
     * A convenience wrapper around getProperty that doesn't throw a PropertyNotFound exception.
     * @param propertyName
     * @return
     */
    public static String getOptionalProperty(String propertyName) {
        String propertyValue = null;
        try {
            propertyValue = getProperty(propertyName);
        } catch (PropertyNotFoundException pnfx) {
            console("Optional property " + pnfx.getMessage() + " not found.");
        }
        return propertyValue;
    }
    

    /**
     * This method retrieves the property with the specified name.
     * If the property is not found, a PropertyNotFoundException is thrown.
     * In making this request, the following steps are used:
     * 1.  Determine the module name from the first part of the property name.  If no configuration is loaded yet, or the
     * property is not in the current properties and the module has been neither loaded nor requested before, load the module
     * from scratch - which may include multiple files.
     * 2.  If the reload policy is ALWAYS, check the loaded files for updates.
     * 3.  Return the value of the property, or throw a PropertyNotFoundException if there is none.
     * 
     * 
     * @param propertyName
     * @return String property value
     * @throws PropertyNotFoundException - if property is not in config
     * 
     */
    public static String getProperty(String propertyName)
    throws PropertyNotFoundException {
        String propertyValue = getProperty(propertyName, null);
        if (propertyValue != null) {
            return (propertyValue);
        } else {
            throw new PropertyNotFoundException(propertyName);
        }
    }

    /**
     * Convenience wrapper around getProperty that takes a default value to use if the property can't be found.
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static String getProperty(String propertyName, String defaultValue) {
        ConfigurationProperty configProperty = getConfigurationProperty(propertyName, defaultValue);
        // if we still don't have anything, return the default value
        return configProperty.value();
    }
    
    /**
     * Static, so a call through an instance also reaches it.
     * Get the current load configuration.
     * 
     * This method will not update the configuration or attempt to load any modules that haven't
     * been loaded previously.
     * @return
     */
    public static Configuration getConfiguration() {
        return applicationConfiguration;
    }

    /**
     * Get the ConfigurationProperty for a property, with no default value.
     * @param propertyName
     * @return
     */
    public static ConfigurationProperty getConfigurationProperty(String propertyName) {
        return getConfigurationProperty(propertyName, null);
    }
    /**
     * Get the ConfigurationProperty for a property, using the specified default value
     * if the property can't be found.
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static ConfigurationProperty getConfigurationProperty (String propertyName, String defaultValue) {
        // lazy load the properties..
        // The module name is the text before the first dot. For example, argo.a.b gives argo, and
        // a name with no dot is treated entirely as the module.
        String moduleName = propertyName.split("\\.")[0];
        requestedProperties.add(propertyName);
        // Check if we have already loaded all requested module
        if ( applicationConfiguration == null ||
                (!applicationConfiguration.containsKey(propertyName) &&
                        !loadedModules.containsKey(moduleName) && !requestedModules.contains(moduleName))) {
            try {
                // A load failure is only logged. If no module has ever loaded,
                // applicationConfiguration may be null and the return below throws a
                // NullPointerException.
                LoadConfiguration(moduleName);
            } catch (ConfigurationException e) {
                // we didn't find anything... no configuration. try and move on...
                console("getConfigurationProperty:" + propertyName + " not found: " +e.getMessage());
            }
        }
        // With the ALWAYS policy, every lookup checks the files' modification times.
        if ( ApplicationConfiguration.ReloadPolicy.ALWAYS.equals(getReloadPolicy())) {
            checkAndUpdateConfiguration();
        }
        // if we still don't have anything, return the default value
        return applicationConfiguration.getConfigProperty(propertyName, defaultValue);
    }
    
    public static boolean getProperty(String propertyName, boolean defaultValue) {
        boolean configValue = defaultValue;
        try {
            // Parsing falls back to the caller's default on bad input. parseBoolean treats
            // anything other than "true" as false.
            configValue = Boolean.parseBoolean(getProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting boolean value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }

    public static int getProperty(String propertyName, int defaultValue) {
        int configValue = defaultValue;
        try {
            configValue = Integer.parseInt(getProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting int value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }

    public static double getProperty(String propertyName, double defaultValue) {
        double configValue = defaultValue;
        try {
            configValue = Double.parseDouble(getProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting double value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }


    /** 
     * Get a property value after checking the loaded property files for updates.
     * @param propertyName
     * @return
     */
    public static String getLatestProperty(String propertyName) {
        return getLatestProperty(propertyName, null);
    }
    /**
     * Get a property value after checking the loaded property files for updates.
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static String getLatestProperty(String propertyName, String defaultValue) {
        // check the loaded files to see if we should update the configuration
        console("getLatestProperty:" +propertyName);
        requestedProperties.add(propertyName);
        // Unlike getProperty, this never loads a module that has not been loaded yet.
        checkAndUpdateConfiguration();
        // if we still don't have anything, return the default value
        return applicationConfiguration.getPropertyValue(propertyName, defaultValue);
    }

    /**
     * Get the latest property value as an int.
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static int getLatestProperty(String propertyName, int defaultValue) {
        int configValue = defaultValue;
        try {
            configValue = Integer.parseInt(getLatestProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting int value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }

    public static double getLatestProperty(String propertyName, double defaultValue) {
        double configValue = defaultValue;
        try {
            configValue = Double.parseDouble(getLatestProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting double value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }

    /**
     * Get the latest property value as a boolean.
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static boolean getLatestProperty(String propertyName, boolean defaultValue) {
        boolean configValue = defaultValue;
        try {
            configValue = Boolean.parseBoolean(getLatestProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            console("Exception getting boolean value for " + propertyName + ". " + e.getMessage());
        }
        return configValue;
    }

    // Reload the named config file if it was modified since it was loaded
    private static boolean checkAndUpdateConfigFile(String configName ) {
        boolean modified = false;
        if (configName == null )
            return false;
        // Only names recorded by loadConfigurationPropertiesFile are checked; an unknown name
        // returns false.
        File configFile = (File) loadedConfigurationInformation.get(configName);
        if ( configFile == null)
            return false;
        Long loadTime = (Long) loadedConfigurationInformation.get(configFile);
        if ( loadTime == null) {
            console("No load time indicated for " + configFile);
            loadTime = new Long(0L);
        }
        console("checking config file: " + configFile);
        long modTime = configFile.lastModified();
        // Only files modified after the last load are reread; a missing load time of 0 forces a
        // reload of any existing file.
        // A reload merges new values over the old ones with putAll. Keys removed from the file
        // keep their old values until ReLoadConfiguration.
        if ( modTime > loadTime) {
            try {
                // The file's whole module (the file name's last label before its extension) is
                // reloaded, so host, env, command-line and variable processing are reapplied.
                String module = configName.substring(0, configName.lastIndexOf('.'));
                HashMap<String, ConfigurationProperty> newProps = loadConfigurationProperties(module.substring(module.lastIndexOf('.') + 1));
                applicationConfiguration.putAll(newProps);
                modified = true;
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }
        return modified;
    }
    static final synchronized boolean checkAndUpdateConfiguration () {
        console("checking configuration");
        if ( applicationConfiguration == null) {
            System.err.println("No application configuration properties!");
            return false;
        }
        boolean modified = false;
        // These keys hold only the most recently loaded module's file names, so reload checks
        // cover just that module's files.
        String configFileName = (String) loadedConfigurationInformation.get(DEFAULT_CONFIG_FILE_NAME_KEY);
        modified = checkAndUpdateConfigFile(configFileName);

        configFileName = (String) loadedConfigurationInformation.get(HOST_CONFIG_FILE_NAME_KEY);
        // The call is placed first so that it runs even when modified is already true.
        modified = checkAndUpdateConfigFile(configFileName) || modified;

        configFileName = (String) loadedConfigurationInformation.get(ENV_CONFIG_FILE_NAME_KEY);
        modified = checkAndUpdateConfigFile(configFileName) || modified;

        if ( modified) {
            // If the policy has changed in the file, adjust what we are doing here.
            // Only a real change re-evaluates the policy, so a policy edit takes effect on the
            // next modified file.
            if ( ! ReloadPolicy.PERIODIC.equals(getReloadPolicy()) && reloader != null) {
                // policy has changed - but we reloaded the config above
                stopUpdateChecker();
            } else if ( ReloadPolicy.PERIODIC.equals(getReloadPolicy()) && reloader == null) {
                startUpdateChecker();
            }
        }
        return modified;
    }

    public static String getHostName() {
        String host = null;
        InetAddress addr;
        try {
            addr = InetAddress.getLocalHost();
            // Only the first label of the host name is returned. On failure the result is null.
            host = new StringTokenizer(addr.getHostName(), ".").nextToken();
        } catch (Exception ex) {
            System.err.println("Exception getting hostname:" + ex.getMessage());
        }
        return host;
    }

    public static  synchronized HashMap<String, ConfigurationProperty> 
    getModule(String moduleName)
    throws ConfigurationException {
        // Load the module if no configuration has been loaded yet
        if (applicationConfiguration == null) {
            LoadConfiguration(moduleName);
        }
        // The lookup uses the raw name, so a name containing slashes is not found.
        return loadedModules.get(moduleName);
    }




    private static boolean tryFileName (String configFileName) {
        try {
            URL tryThis = getConfigResource(configFileName);
            if (tryThis == null) {
                return false;
            }
            // The resource must actually open; a non-null URL for a missing file is not enough.
            // The stream is closed immediately.
            try (InputStream in = tryThis.openStream()) {
                return true;
            }
        } catch (IOException | ConfigurationException ioe) {
            console("Exception trying file name " + configFileName + ": " + String.valueOf(ioe));
        }

        return false;
    }

    private static String getConfigFileName(String moduleName) {
        // check for existing module file
        String filename = moduleName + ".props";
        // The .props file is preferred over .properties when both exist.
        if (tryFileName(filename)) {
            return filename;
        }

        filename = moduleName + ".properties";
        if (tryFileName(filename)) {
            return filename;
        }

        return null;
    }

    // ----------------------------    Constants    ----------------------------
    private static final String RUNNING_ENV_KEY_EXT = ".env";
    private static final String DEFAULT_CONFIG_FILE_NAME_KEY="config.default.filename";
    private static final String HOST_CONFIG_FILE_NAME_KEY="config.host.filename";
    private static final String ENV_CONFIG_FILE_NAME_KEY="config.env.filename";

    private static final String RELOAD_POLICY_KEY = "config.reload.policy";
    private static final String DEFAULT_RELOAD_POLICY = ReloadPolicy.NEVER.toString();
    /**
     * name of the property for specifying a reload interval in seconds
     */
    private static final String RELOAD_INTERVAL_KEY = "config.reload.interval";
    /**
     * name of the property for specifying a reload interval in second
     */
    private static final String RELOAD_INTERVAL_SEC_KEY = "config.reload.interval_sec";
    private static final int DEFAULT_RELOAD_INTERVAL_SECONDS = 300;

    /**
     * get the module configuration properties. This load is based on the env
     * flag specified by <moduleName>.env in the command line. If this is not
     * set and the host does not provide a <moduleName>.env property, then
     * the default configuration properties will be used. Otherwise, with the
     * environment specified, a second set of properties will be loaded and
     * will take precedence over the default properties.
     * Command line overrides (as specified in the command line options) always
     * take precedence over all properties specified from a file and from command
     * line.
     * Inheritence is specified by a variable syntax: {} around a property will
     * instruct the loader to replace that identified value.
     */
    private static  synchronized HashMap<String, ConfigurationProperty> loadConfigurationProperties(String moduleName)
    throws ConfigurationException {
        Configuration configProps = null;
        console("Loading configuration for class loader:" + ApplicationConfiguration.class.getClassLoader());
        // first check the provided env cl(allow this to override configurations)
        String envPropName = moduleName + RUNNING_ENV_KEY_EXT;
        String clEnvName =  System.getProperty(envPropName);
        console("command line environment: " + clEnvName);
        String configFileName = getConfigFileName(moduleName); 
        if ( configFileName == null) {
            throw new ConfigurationException("No configuration found for " + moduleName);
        }
        // This throws ConfigurationException on a lookup or load failure; it returns null only
        // when the resource is missing.
        configProps = loadConfigurationPropertiesFile(configFileName);
        console("default config: "+configProps);
        // must have config loaded at this point
        if ( configProps == null ) {
            throw new ConfigurationException("No configuration found for " + moduleName);
        }

        loadedConfigurationInformation.put(DEFAULT_CONFIG_FILE_NAME_KEY, configFileName);
        // find any environment properties that should be overriding
        // from the loaded (or not) configuration, look up the default env
        // cl env taking precedence if provided
        String specifiedRunEnv = (clEnvName != null) ? clEnvName : configProps.getPropertyValue(envPropName);
        Configuration envProperties = null;
        String envConfigFileName = null;
        if ( specifiedRunEnv != null) {
            // load environment specific overrides..
            // The env file name is the env value prefixed to the resolved module file name. For
            // example, env Dev with argo.props gives Dev.argo.props.
            envConfigFileName =  specifiedRunEnv + "." + configFileName;
            try {
                envProperties = loadConfigurationPropertiesFile(envConfigFileName);
                if (envProperties == null ) {
                    System.err.println("WARNING: ApplicationConfiguration: Error loading env file " + envConfigFileName);
                }
            } catch (Exception e) {
                System.err.println("WARNING: ApplicationConfiguration: Exception loading env file " +
                        envConfigFileName + " : " +e );	
            }
        }

        String nodeEnv = specifiedRunEnv;
        Configuration nodeEnvProperties = null;

        // find any nodes specific properties and their environments - they should overried all of the above
        // now get the host name and try to create the host name configuration
        // this takes precendence over the default properties
        String hostConfigFileName = null;
        try{
            // override only the properties set with the host override
            String host = getHostName();
            if (host != null) {
                host = host + ".";
                // Only the first dot-separated label of the host name is used. For example,
                // node1.example.org gives node1.argo.props.
                hostConfigFileName = host + configFileName;
                Configuration hostProperties = loadConfigurationPropertiesFile(hostConfigFileName);
                if ( hostProperties != null ) {

                    // see if the node specifies some other environment
                    nodeEnv = (clEnvName != null) ? clEnvName : hostProperties.getPropertyValue(envPropName);
                    // When the host names the same env, the env file already loaded above is kept.
                    // With a command-line env, nodeEnv equals specifiedRunEnv and the env file is
                    // not loaded a second time.
                    if (( nodeEnv != null ) && ( ! nodeEnv.equals(specifiedRunEnv)) ) {
                        // we have changed environments - for this node 
                        // load node's run time environment overrides..
                        envConfigFileName =  nodeEnv + "." + configFileName;
                        nodeEnvProperties = loadConfigurationPropertiesFile(envConfigFileName);
                        if ( nodeEnvProperties != null ) {
                            envProperties = nodeEnvProperties;
                        } else {
                            System.err.println("WARNING: ApplicationConfiguration: Error loading host env file " +
                                    envConfigFileName);	
                        }
                    }
                    // The host file is merged before the env file, so for the same key an env
                    // value wins over a host value. The command-line values applied after both win
                    // over everything.
                    configProps.putAll(hostProperties);  	
                    loadedConfigurationInformation.put(HOST_CONFIG_FILE_NAME_KEY, hostConfigFileName);
                }
            } else {
                System.err.println("Unable to get host name.");
            }
        } catch (Exception ex) {
            System.err.println("Exception loading host config file: " + hostConfigFileName + ":" + ex);
        }

        if ( envProperties != null) {
            configProps.putAll(envProperties);	
            loadedConfigurationInformation.put(ENV_CONFIG_FILE_NAME_KEY, envConfigFileName);
        }


        // finally, expose any java properties that have been specified on the
        // command line, overriding what we loaded in the previous steps..
        getCommandLineOverrides(configProps);

        //  Resolve variable parameters
        replaceVars(configProps, moduleName);

        return configProps;
    }
    private static void getCommandLineOverrides(Configuration props) {
        // handle command line overrides
        Properties sysProps = System.getProperties();
        // Only keys already present in some loaded file can be overridden. A system property for a
        // key not in any file is ignored here.
        for (Object kobj : props.keySet()) {
            if ( sysProps.containsKey(kobj)) {
                String key = (String)kobj;
                String sysVal = sysProps.getProperty(key);
                if ( sysVal == null) {
                    console("Null value in System Properties for key " + key);
                } else {
                    console("replacing key " + key+ " value " + props.getPropertyValue(key) 
                            + " with CLI override value: " + sysVal);
                    props.put(key,
                            new ConfigurationProperty(key, sysVal,"CLI"));
                }
            }
        }
    }

    /**
     * Check the properties for any variable properties.  Variable properties internal to a config file will be of the 
     * form {variablename}.  The name of the module being loaded is used to calculate the full name
     * for the variable.
     * As of now, only a property name which is replaced by this string is handled.
     */
    private static void replaceVars(Configuration props, String moduleName) {
        // copy the configuration properties we loaded to read from while editing
        Configuration check = new Configuration();
        // The copy is iterated so that props can be modified inside the loop without a
        // ConcurrentModificationException. Lookups of variable values still go to props, so they
        // see earlier replacements.
        check.putAll(props);
        for (Map.Entry<String, ConfigurationProperty> ve : check.entrySet()) {
            ConfigurationProperty prop = ve.getValue();
            String propVal = prop.value();
            int pos = 0;
            // pos advances only when a variable is unresolved; after a substitution the search
            // restarts from the same place in the new value, so a value that expands to itself
            // loops forever.
            while ( ( pos = propVal.indexOf("{", pos)) >= 0 && propVal.indexOf('}', pos) >= 0) {
                console("found variable property : " + propVal);
                // The variable name is taken between the first '{' at or after pos and the first
                // '}' at or after pos. A '{' with no '}' after it ends the scan and stays as written.
                // If a '}' comes before the '{', the indices are reversed.
                String var = propVal.substring(propVal.indexOf('{', pos)+1, propVal.indexOf('}', pos));
                String propName = moduleName + "." +var;
                ConfigurationProperty varProp = props.get(propName);
                console("found variable value : " + varProp);
                if ( varProp != null) {
                    // found the value of the variable
                    String varVal = varProp.value();
                    // Every occurrence of {var} is replaced at once, as plain text, so a '$' or '\'
                    // in the value is kept as written.
                    String newVal = propVal.replace("{" + var + "}", varVal);
                    props.put(ve.getKey(),new ConfigurationProperty(ve.getKey(), newVal,
                            prop.source() + "+" + varProp.source()));
                    // The scan continues on the new value from the same pos, so a value that
                    // itself contains {x} is expanded in turn. For example, a={b} and module.b=c
                    // gives a=c.
                    propVal = newVal;
                } else {
                    System.err.println("WARNING: No value found for variable property " + var + " in : " + prop);
                    // if we ahven't found any replacement properties, don't let this one go 
                    // out in the real configuration
                    props.remove(ve.getKey());
                    // This advances past the unresolved '{' so the same brace is not matched
                    // forever.
                    pos++;
                    console("props: "+props);
                }
            }

        }
    }
    /**
     * Loads the configuration properties from the given resource path,
     * e.g. /config/<moduleName>.props
     */
    private static  synchronized Configuration loadConfigurationPropertiesFile(String configPropsFileName)
    throws ConfigurationException {

        Configuration fileProperties = null;

        try {

            console("loading configuration file:"+configPropsFileName);
            URL configResource = getConfigResource(configPropsFileName);

            console("configResource:"+configResource);

            if ( configResource != null ) {
                try (InputStream inStream = configResource.openStream()) {
                    fileProperties = new Configuration();
                    Properties loadedProperties = new Properties();
                    loadedProperties.load(inStream);
                    console("loadedProperties:"+!loadedProperties.isEmpty());
                    // For a class-path resource inside a jar, this path does not name a real file.
                    // lastModified then returns 0, so no reload is ever detected.
                    File configFile = new File(configResource.getFile());
                    // This map is keyed by file name and by File at the same time: the name maps
                    // to the File, and the File maps to its load time in ms. Reload checks depend
                    // on both entries.
                    loadedConfigurationInformation.put(configPropsFileName, configFile);
                    // The recorded load time is when the file was read, not the file's
                    // modification time. A later edit compares against this timestamp.
                    loadedConfigurationInformation.put(configFile, new Long(System.currentTimeMillis()));
                    for (Object key : loadedProperties.keySet()) {
                        if ( ( key instanceof String)) {
                            String keyString = (String) key;
                            String value = loadedProperties.getProperty(keyString);
                            // Don't trim the values
                            // Each property records the absolute path of its file as its source.
                            fileProperties.put(keyString, new ConfigurationProperty(keyString, value, configFile.getAbsolutePath()));
                        } else {
                            console("illegal key: " + key);
                        }
                    }

                } catch (IOException ioex) {
                    console("Exception reading config file:" + configPropsFileName + ": "+ioex);
                }
            } else {	
                console(configPropsFileName + " not found.");
            }
        } catch (  Exception e) {
            String message = "Exception loading application configuration:";
            System.err.println( message + e.getMessage());
            throw new ConfigurationException(message,e);
        }
        return fileProperties;
    }

    private static URL getConfigResource(String configPropsFileName) 
    throws ConfigurationException {
        URL configUrl = null;
        try {
            // Look for an override in properties
            File configDir = getConfigDir();
            // Once a directory is set, the class path is not searched, even if the file is missing
            // from that directory. A URL for a missing file is still returned, so the failure
            // shows up only when it is opened.
            if ( configDir != null) {
                File propFile = new File(configDir, configPropsFileName);
                console("looking for file " + propFile.getAbsolutePath());
                configUrl = propFile.toURI().toURL();
            } else {
                // otherwise look on the class path under /config
                URL defaultLocation =
                    ApplicationConfiguration.class.getResource("/config/");
                console("found : " + defaultLocation);
                if ( defaultLocation == null) {
                    throw new ConfigurationException("No configuration dir found. " +
                    		"Consider specifying \"configuration_dir\" system property.");
                }
                console("Configuation Dir: Trying default location: " + defaultLocation);
                configUrl = ApplicationConfiguration.class.getResource("/config/"+configPropsFileName); 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigurationException("Error finding properties file " + configPropsFileName, ex);
        }
        return configUrl;
    }

    private static ClassLoader getRootClassLoader() {
        ClassLoader cl = ApplicationConfiguration.class.getClassLoader();
        // find the root classloader
        console("AppConfig classloader: "+ cl);

        while ( cl.getParent() != null ) {
            cl = cl.getParent();
            console("parent classloader: "+ cl);
        }
        return cl;
    }

    private static File getConfigDir() 
    throws URISyntaxException, ConfigurationException {
        // The directory is resolved once and cached. A directory set by Initialize(File) takes
        // precedence over the configuration_dir system property.
        if ( ApplicationConfiguration._configDir == null) {
            String prop = System.getProperty("configuration_dir");
            if ( StringUtils.emptyOrNull(prop) == false) {
                console("Configuation Dir: Found configuration_dir property: " + prop);
                ApplicationConfiguration._configDir = new File(prop);
                console("Configuation Dir: " + ApplicationConfiguration._configDir.getAbsolutePath());
                // throw an exception if not found
                if ( ApplicationConfiguration._configDir.exists() == false) {
                    throw new ConfigurationException("Configuration directory not found: "
                            + ApplicationConfiguration._configDir.getAbsolutePath());
                }
            }
        }
        return ApplicationConfiguration._configDir;
    }

    static class PeriodicReloader implements Runnable {
        /**
         * This value applies only when the no-argument constructor is used; startUpdateChecker
         * always passes an interval in seconds.
         */
        int _reloadIntervalMs = 600000;
        /**
         * This field is not volatile and is written from another thread, so the reloader thread is
         * not guaranteed to see the change promptly.
         */
        boolean stopped = false;

        PeriodicReloader() {
        }
        PeriodicReloader(int reloadIntervalSeconds) {
            console("periodic reload checking interval: " + reloadIntervalSeconds);
            // Values above 2147483 seconds overflow the int product and give a negative or wrapped
            // interval. At the default of 300 seconds the interval is 300000 ms.
            _reloadIntervalMs = reloadIntervalSeconds * 1000;
        }

        public void run() {
            console("Running update checker at interval of " + _reloadIntervalMs +"ms");
            try {
                while (!stopped) {
                    // The sleep comes before the first check, so the first reload happens one full
                    // interval after start. Setting stopped takes effect only after the current
                    // sleep ends.
                    Thread.sleep(_reloadIntervalMs);
                    checkAndUpdateConfiguration();
                }
                console("Configuration update checker stopped.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            console("Configuration update checker exiting.");
        }
    }

    /**
     * Calling this while reloader is set does nothing, so at most one reloader thread is started
     * through this method.
     */
    private static void startUpdateChecker() {
        if ( reloader != null) {
            console("Reloader may already be running. Not starting.");
            // Already running
            return;
        }
        console("Starting update checker.");
        // do both for the time being
        if ( getConfigurationProperty(RELOAD_INTERVAL_SEC_KEY).value() != null) {
            reloader = new PeriodicReloader(getProperty(RELOAD_INTERVAL_SEC_KEY, DEFAULT_RELOAD_INTERVAL_SECONDS));
        } else {
            reloader = new PeriodicReloader(getProperty(RELOAD_INTERVAL_KEY, DEFAULT_RELOAD_INTERVAL_SECONDS));
        }
        reloaderThread = new Thread(reloader);
        reloaderThread.start();
    }

    private static void stopUpdateChecker() {
        console("Stopping update checker.");
        // This only signals the thread and drops the references. The thread may still run one more
        // check after its current sleep.
        if ( reloader != null ) {
            // Let next check be final
            reloader.stopped = true;
            reloader = null;
            reloaderThread = null;
        }
    }

    private static ReloadPolicy getReloadPolicy() {
        String reloadPolicy = 
            (applicationConfiguration != null) ? 
                    applicationConfiguration.getPropertyValue(RELOAD_POLICY_KEY, DEFAULT_RELOAD_POLICY ) :
                        DEFAULT_RELOAD_POLICY;
                // An unrecognized policy value makes valueOf throw IllegalArgumentException. The
                // value is compared case-insensitively.
                ReloadPolicy policy = ReloadPolicy.valueOf(reloadPolicy.toUpperCase());
                if (!policy.equals(ReloadPolicy.NEVER) && isDebugConfig()) {
                    ConfigurationProperty prop = applicationConfiguration.getConfigProperty(RELOAD_POLICY_KEY);
                    console("ReloadPolicy from: " + prop);
                }
                return policy;
    }

    public static Set<String> getRequestedProperties() {
        return requestedProperties;
    }


    public static String getApplicationName() {
        return applicationName;
    }

    public static void main(String[] args) {
        try {
            System.setProperty("configuration_debug", "true");
            System.setProperty("configuration_dir", "/local/data/config");
            boolean check = ApplicationConfiguration.checkModuleName("argo");
            System.out.println("found argo:" + check);
            ApplicationConfiguration.Initialize("argo");
            String variable = ApplicationConfiguration.getProperty("tws.logs.dir");
            System.out.println(variable);
            check = ApplicationConfiguration.checkModuleName("tview");
            System.out.println("found tview:" + check);
            String url = ApplicationConfiguration.getProperty("tview.test.prop");
            System.out.println(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
