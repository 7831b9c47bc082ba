package de.mirator.reachability.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for files outside the class path, relative to the working directory.
 */
public final class ExternFileUtil {

    private ExternFileUtil() {
    }

    /**
     * @param path a file path, may be null
     * @return true if a file or folder exists at the path
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @param path a file path, may be null
     * @return true if a readable file exists at the path
     */
    public static boolean isAccessible(String path) {
        // A folder exists but is not a file, so it counts as not accessible.
        return exists(path) && new File(path).isFile() && new File(path).canRead();
    }

    /**
     * Reads a text file.
     *
     * @param path a file path, may be null
     * @return the file's lines; empty if it cannot be read
     */
    public static List<String> getContentLines(String path) {
        if (isAccessible(path)) {
            try {
                return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                OutputUtil.error("Unable to read file '" + path + "': " + e.getMessage());
            }
        }
        // A missing, unreadable or empty file all give an empty list. Only a read error is logged;
        // a missing file is not.
        return new ArrayList<String>();
    }
}
