package de.mirator.reachability.properties.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.conf.enumeration.ConfigType;

/**
 * JSON model class for the RPC GET properties call.
 * <p>
 * Sent by the reachability agent to a ServiceAgent.
 */
public class JsonRAPropertiesRequest extends JsonLPObject {
    /**
     * The type of the properties to get
     */
    public ConfigType Type;
    /**
     * The property to get
     */
    public String Property;
}
