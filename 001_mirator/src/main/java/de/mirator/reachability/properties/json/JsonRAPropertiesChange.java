package de.mirator.reachability.properties.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.conf.enumeration.ConfigType;

import java.util.Map;

/**
 * JSON model class for the RPC SET properties call.
 * <p>
 * Sent by the reachability agent to a ServiceAgent.
 */
public class JsonRAPropertiesChange extends JsonLPObject {
    /**
     * The type of the properties to change
     */
    public ConfigType Type;
    /**
     * The agent that owns the properties
     */
    public String ServiceStateReference;
    /**
     * Map of (key, value) pairs
     */
    public Map<String, String> Properties;
}
