package de.mirator.reachability.properties;

/**
 * Types to control the way the GUI is displaying a property that is defined by
 * a ServiceAgent.
 * 
 * <li>ENUM: Display all possible values as enum-check fields</li>
 * <li>INT: Display an integer field</li>
 * <li>TEXTFIELD: Display a text input field</li>
 * <li>AGENT_DEFINED: Agent defined: Display the value of the "DisplayType"
 * property of the ServiceAgent (RPC: GET) as the display type</li>
 * 
 */
public enum DisplayType {
    /**
     * With AGENT_DEFINED, the GUI takes its display type from the agent's own "DisplayType"
     * property instead of a fixed choice.
     */
    ENUM, INT, TEXTFIELD, AGENT_DEFINED

}
