package de.mirator.reachability.conf.resource;

import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.OutputUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A settings file in the XML format of {@link Properties#loadFromXML(InputStream)}, read once and
 * again on {@link #refresh()}.
 */
public class SimpleXMLConfigFile {

    private final String path;
    private Properties settings = new Properties();

    /**
     * Reads the file; a missing or broken file is logged and leaves no settings.
     *
     * @param filePath path of the file
     */
    public SimpleXMLConfigFile(String filePath) {
        path = filePath;
        // Reading in the constructor means a bad file is only logged; the object is still created.
        refresh();
    }

    /**
     * @param key the setting's name
     * @return its value, or null if the file does not set it
     */
    public final String get(String key) {
        return settings.getProperty(key);
    }

    /**
     * Reads the file again.
     */
    public final void refresh() {
        // Filled separately and swapped in at the end, so get keeps the old set until the read is
        // over. A missing file replaces earlier settings with an empty set.
        Properties loaded = new Properties();
        if (ExternFileUtil.isAccessible(path)) {
            try (InputStream in = new FileInputStream(path)) {
                loaded.loadFromXML(in);
            } catch (IOException e) {
                OutputUtil.error("Unable to read settings file '" + path + "': " + e.getMessage());
            }
        } else {
            OutputUtil.error("No settings file at '" + path + "'");
        }
        settings = loaded;
    }
}
