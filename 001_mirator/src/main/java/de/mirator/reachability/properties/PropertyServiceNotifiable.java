package de.mirator.reachability.properties;

import de.mirator.reachability.conf.enumeration.ConfigType;

import java.util.Map;
import java.util.Properties;

/**
 * The owner of a {@link PropertyService}: gives its properties and takes changes of them.
 */
public interface PropertyServiceNotifiable {

    /**
     * @param property a property's name
     * @return the values the property may take, by value; empty if they are not restricted
     */
    Map<String, String> getValuesForProperty(String property);

    /**
     * @param type the configuration set
     * @return the set's current properties, never null
     */
    Properties loadCurrentProperties(ConfigType type);

    /**
     * Takes over changed properties.
     *
     * @param newProps all properties of the set, the changes applied
     * @param changed only the changed properties
     * @param type the configuration set
     */
    void updateProperties(Properties newProps, Properties changed, ConfigType type);
}
