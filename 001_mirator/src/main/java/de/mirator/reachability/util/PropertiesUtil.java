package de.mirator.reachability.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes plain properties files.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * @param path the file path, may be null
     * @return the file's properties; empty if it cannot be read
     */
    public static Properties getProperties(String path) {
        Properties props = new Properties();
        if (ExternFileUtil.isAccessible(path)) {
            try (InputStream in = new FileInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                OutputUtil.error("Unable to read properties '" + path + "': " + e.getMessage());
            }
        } else {
            // A missing file still yields an empty Properties, so callers cannot tell it from an
            // empty file.
            OutputUtil.error("No properties file at '" + path + "'");
        }
        return props;
    }

    /**
     * Writes the properties to the file, replacing its content.
     *
     * @return true if the file was written
     */
    public static boolean save(Properties props, String path) {
        // The path must not be null. Opening the stream truncates the file at once, so a failure
        // in store can leave it empty or partly written.
        try (OutputStream out = new FileOutputStream(path)) {
            // With a null comment, only the date line is written as the header.
            props.store(out, null);
            return true;
        } catch (IOException e) {
            OutputUtil.error("Unable to write properties '" + path + "': " + e.getMessage());
            return false;
        }
    }
}
