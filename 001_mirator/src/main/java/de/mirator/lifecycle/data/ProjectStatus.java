package de.mirator.lifecycle.data;

/**
 * Provides some information on the projects current status.
 * This status will be provided by the info method of the agent
 */
public enum ProjectStatus {

    /* Agent is running */
    RUNNING,
    
    /* Agen is "sleeping"  */
    SLEEPING,
    
    /* Agent is planed to stop */
    STOPPED,
    
    /* The agent is in error status - i.e. can no longer work correctly in your environment */
    ERROR,
    
}
