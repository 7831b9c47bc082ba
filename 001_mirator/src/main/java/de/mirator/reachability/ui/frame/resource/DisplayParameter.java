package de.mirator.reachability.ui.frame.resource;

import de.mirator.reachability.ui.enumeration.FieldType;

/**
 * Holds the name, display label, field type and default value of one input field; all values are
 * set once and never changed.
 */
public class DisplayParameter {
    private String name;
    private String display;
    private FieldType fieldType;
    private String defaultValue;

    /**
     * DisplayParameter constructor. Sets the given parameters.
     *
     * @param nameIn name of the parameter
     * @param displayIn pretty-printed name
     * @param fieldTypeIn field type of parameter
     * @param defaultValueIn default value / option (on JComboBoxes)
     */
    public DisplayParameter(String nameIn,
                            String displayIn,
                            FieldType fieldTypeIn,
                            String defaultValueIn){
        name         = nameIn;
        display      = displayIn;
        fieldType    = fieldTypeIn;
        // For combo box fields this is the option selected at first rather than a typed value.
        defaultValue = defaultValueIn;
    }

    /**
     * Returns the name of the DisplayParameter.
     *
     * @return name as String object
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the pretty-printed name of the DisplayParameter.
     *
     * @return pretty-printed name as String object
     */
    public final String getDisplay() {
        return display;
    }

    /**
     * Returns the fields type of the DisplayParameter.
     *
     * @return field type as FieldType object
     */
    public final FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Returns the default value / option (on a JComboBox field) of the DisplayParameter.
     *
     * @return default value as a String object
     */
    public final String getDefaultValue() {
        return defaultValue;
    }
}
