package de.mirator.reachability.registry.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.registry.enumeration.RegistryAgentType;
import de.mirator.reachability.registry.enumeration.RegistryMessageType;

/**
 * JSON model class of a registration sent by a sensor or reasoner to the registry.
 */
public class JsonRARegistryMessage extends JsonLPObject {
    /**
     * REGISTER or UNREGISTER
     */
    public RegistryMessageType MessageType;
    /**
     * The kind of the sending agent
     */
    public RegistryAgentType AgentType;
    /**
     * The agent's class name
     */
    public String Name;
    /**
     * The data dimension of a sensor; null for a reasoner
     */
    public ReasonerDimension Dimension;
    /**
     * Free text
     */
    public String Remark;
}
