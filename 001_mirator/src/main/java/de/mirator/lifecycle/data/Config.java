package de.mirator.lifecycle.data;

/**
 * Some required setup information.
 */
public final class Config {
        
    public static final String VERSION = "0.1";
        
    /* ActiveMQ server address */
    public static final String ACTIVEMQIP = "127.0.0.1";
        
    /* MongoDb server address */
    public static final String MONGODBIP = "127.0.0.1";
        
    public static final String activeMQVersion = "samplehost01-50076-1272880602640-0:0";
    /**
     * Default Ontology value of every JsonLPObject.
     */
    public static final String ONTOLOGY = "http://ontology.example/ontology#";
        
    public static final int ACTIVEMQPORT = 61616;
    public static final int MONGODBPORT = 27017;
      
    /* after x ms try to reconnect from all connections */
    public static final int WAIT_BEFORE_RECONNECT = 10000;
        
    /* timeout in ms to check periodically if program has stopped */
    public static final int AMQ_READ_TIMEOUT = 2000;

    private Config() {}

}
