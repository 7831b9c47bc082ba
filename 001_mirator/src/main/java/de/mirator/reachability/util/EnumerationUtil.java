package de.mirator.reachability.util;

/**
 * Helpers for enumerations.
 */
public final class EnumerationUtil {

    private EnumerationUtil() {
    }

    /**
     * @param enumeration the enumeration type
     * @param name a constant's name, may be null
     * @return true if the enumeration has a constant of exactly that name
     */
    public static <E extends Enum<E>> boolean contains(Class<E> enumeration, String name) {
        for (E constant : enumeration.getEnumConstants()) {
            // The match is exact and case sensitive. A null name never matches, because
            // equals(null) is false.
            if (constant.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
