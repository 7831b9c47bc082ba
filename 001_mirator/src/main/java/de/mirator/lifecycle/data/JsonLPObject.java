package de.mirator.lifecycle.data;

/**
 * Basic JsonObject to transfer over ActiveMQ.
 */
public class JsonLPObject {

    public String Version;
    public String Id;
    /**
     * Set on every new instance unless the JSON overrides it.
     */
    public String Ontology = Config.ONTOLOGY;

    @Override
    public String toString() {
        return "Version: " + Version + " ID: " + Id + "\n";
    }
}
