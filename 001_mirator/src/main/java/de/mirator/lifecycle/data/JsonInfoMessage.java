package de.mirator.lifecycle.data;

/**
 * Object for transfering more or less informations about the agent.
 */
public class JsonInfoMessage { 
    /**
     * Field names are the JSON keys produced by Gson.
     */
    public String Id;
    public String ip;
    public String Version;
    public String author;
    public String misc;
    public String status;
}
