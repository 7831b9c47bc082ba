package de.mirator.reachability.util;

/**
 * General helpers.
 */
public final class ProjectUtil {

    private ProjectUtil() {
    }

    /**
     * Converts a setting's text into the wanted type.
     *
     * @param value the text, may be null
     * @param clazz String or a class with a static valueOf(String), such as Long or Integer
     * @return the converted value; null for a null value or one that does not convert
     */
    public static <T> T convertString(String value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        // A String target gets the value as it is, untrimmed, while other types get the trimmed
        // text.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        try {
            // For example, " 42 " with Long.class gives 42L. A NumberFormatException from valueOf
            // arrives wrapped in InvocationTargetException, so a bad number also gives null.
            return clazz.cast(clazz.getMethod("valueOf", String.class).invoke(null, value.trim()));
        } catch (ReflectiveOperationException e) {
            OutputUtil.error("Unable to convert '" + value + "' to " + clazz.getSimpleName());
            return null;
        }
    }

    /**
     * @param className a fully qualified class name
     * @return true if the class can be loaded
     */
    public static boolean classExists(String className) {
        try {
            // This loads and initialises the class, so its static initialisers run.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
