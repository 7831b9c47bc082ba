/*
 * Loads an XML configuration file on first use and answers typed lookups from it. The file's path
 * is read from MainConfig under a fixed key. The loaded file is kept in one static field shared by
 * get and refresh, and each of them calls checkLoad first.
 */
package de.mirator.reachability.conf;

import de.mirator.reachability.conf.resource.SimpleXMLConfigFile;
import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.ProjectUtil;

/**
 * A helper class that manages reasoner configuration.
 * 
 * @see {@link MainConfig}
 */
public final class ReasonerConfig {

    private ReasonerConfig() {
    }
    private static final String REASONER_CONFIG_PATH_KEY = "REASONER_CONFIG_FILE_PATH";
    private static SimpleXMLConfigFile configFileXML = null;

    public static String get(String config) {
        return get(config, String.class);
    }

    /**
     * Each value is read as a string and converted to the requested class by
     * ProjectUtil.convertString; a missing entry passes null to that conversion.
     */
    public static <T> T get(String config, Class<T> clazz) {
        checkLoad();
        String value = null;
        if (configFileXML != null) {
            value = configFileXML.get(config);
        }
        return ProjectUtil.convertString(value, clazz);
    }

    private static void checkLoad() {
        if (configFileXML == null) {
            String filePath = MainConfig.get(REASONER_CONFIG_PATH_KEY);
            configFileXML = new SimpleXMLConfigFile(filePath);
        }
    }

    public static void refresh() {
        checkLoad();
        if (configFileXML != null) {
            configFileXML.refresh();
        }
    }

    /**
     * Checks the configured path directly, without loading or caching the file.
     */
    public static Boolean exists() {
        String filePath = MainConfig.get(REASONER_CONFIG_PATH_KEY);
        return ExternFileUtil.exists(filePath);
    }
}
