package de.mirator.lifecycle.agent;

import de.mirator.lifecycle.data.JsonInfoMessage;

/**
 * LifeCycleAgent Interface
 * 
 * every Agent has to implement this interface to be notice able by LifeCycleApp.
 * 
 * sleep, start, stop, getInfoMessage has to be implement
 */
public interface LifeCycleAgent {

    /**
     * Defines the action to be executed if this agent should be "sleeping".
     * Meta phrase for: "momentarily stopping my calculation".
     */
    public void sleep();

    /**
     * Provides meta information about this agent.
     * Includes information about:
     * * The agents status
     * * The agents name
     * * The agents author
     * * The agents version
     * * The agents description
     * * The agents provider (author)
     * @return The info message describing this agent.
     */
    public JsonInfoMessage getInfoMessage();

    /**
     * Defines the action to be executed if this agent should "start".
     * Meta phrase for: "starting to do something".
     * For example waiting for a sensors publish data or publish own data. 
     */
    public void start();

    /**
    * Defines the action to be executed if this agent should "stop".
    * Meta phrase for: "stopping my temporary work/do my final action before killing".
    */
    public void stop();

    /**
     * Returns the agent id. Needed to adrress this agent.
     * @return A string containing the id of this agent.
     */
    public String getID();

}
