package de.mirator.reachability.registry.enumeration;

/**
 * Whether an agent announces or withdraws itself.
 */
public enum RegistryMessageType {
    /**
     * Any other value reads as null, and the registry then drops the message.
     */
    REGISTER, UNREGISTER
}
