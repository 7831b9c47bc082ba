package de.mirator.reachability;

/**
 * Constant texts that fill this agent's info message and identify it.
 */
public final class ProjectInfo {

    /** The agents maintainer - contains the name of the correct maintainer (the author) and an contact mail address */
    public static final String REACHABILITY_AGENT_AUTHOR = "Alex Sample <alex.sample@mail.example>";
    /** The agents current version */
    public static final String REACHABILITY_AGENT_VERSION = "2013.42";
    /** The agents institute - the project who pushes the specific agent into development */
    public static final String REACHABILITY_AGENT_INSTITUE = "Sample Institute - University of Applied Sciences";
    /** The agents description - provides more or less information about what the agent is doing */
    public static final String REACHABILITY_AGENT_DESCRIPTION = "An agent to determine the reachability of the inhabitant with a smart environment.";
    /** The agents name - contains the agents name. A fast reference for developers */
    public static final String REACHABILITY_AGENT_NAME = "ReachabilityAgent";
    /**
     * The agents worker name.
     */
    public static final String REACHABILITY_AGENT_WORKER_NAME = "ReachabilityAgentWorker";

    /**
     * Holds only constants and cannot be instantiated.
     */
    private ProjectInfo() {
    }
}
