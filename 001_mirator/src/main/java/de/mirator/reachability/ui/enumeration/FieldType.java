package de.mirator.reachability.ui.enumeration;

/**
 * The kinds of input fields a UI parameter is shown in.
 */
public enum FieldType {
    /** A path, chosen with a file dialog */
    FILE_CHOOSER,
    /** Digits only */
    INTEGER,
    /** Free text */
    INPUT,
    /** true or false, chosen from a list */
    BOOLEAN
}
