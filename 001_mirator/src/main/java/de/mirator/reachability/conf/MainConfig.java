package de.mirator.reachability.conf;

import de.mirator.reachability.conf.resource.SimpleXMLConfigFile;
import de.mirator.reachability.util.OutputUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's main settings, read from {@link #MAIN_CONFIG_PATH}.
 *
 * @see ReasonerConfig
 */
public final class MainConfig {

    /** The settings file, relative to the working directory. */
    public static final String MAIN_CONFIG_PATH = "resource/conf/MainConfig.xml";

    /**
     * Read once when the class loads. Until updateProperties rereads it, a missing file makes
     * every get return null.
     */
    private static SimpleXMLConfigFile configFileXML = new SimpleXMLConfigFile(MAIN_CONFIG_PATH);

    private MainConfig() {
    }

    /**
     * @param key the setting's name
     * @return its value, or null if it is not set
     */
    public static String get(String key) {
        return configFileXML.get(key);
    }

    /**
     * Replaces the settings file's content with the given settings and reads it again.
     *
     * @param props all main settings
     */
    public static synchronized void updateProperties(Properties props) {
        // Overwrites the whole file, so keys absent from props are gone afterwards. The refresh
        // below runs even after a failed write.
        try (OutputStream out = new FileOutputStream(MAIN_CONFIG_PATH)) {
            props.storeToXML(out, null);
        } catch (IOException e) {
            OutputUtil.error("Unable to write settings file '" + MAIN_CONFIG_PATH + "': " + e.getMessage());
        }
        configFileXML.refresh();
    }
}
