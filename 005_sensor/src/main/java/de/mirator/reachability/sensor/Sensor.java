package de.mirator.reachability.sensor;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.registry.enumeration.RegistryAgentType;
import de.mirator.reachability.registry.enumeration.RegistryMessageType;
import de.mirator.reachability.registry.json.JsonRARegistryMessage;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for one sensor thread per data dimension. The constructor only reads configuration,
 * connect() opens the topics and run() loops until shutDown() is called. Subclasses supply
 * getSensorOutput() and a matching XML file under resource/sensor.
 */
public abstract class Sensor extends Thread implements StopableObject {

    /**
     * Starts silent, so no data reaches the internal sensor data topic until setSilent(false) is
     * called.
     */
    private boolean silent = true;
    private String requestTopicName = null;
    private String resultTopicName = null;
    private String internalSensorDataTopicName = null;
    private String registryRequestTopicName = null;
    private String registryTopicName = null;
    private LPPublisher requestTopic = null;
    private LPSubscriber resultTopic = null;
    private LPPublisher internalSensorDataTopic = null;
    private LPSubscriber requestRegistryTopic = null;
    private LPPublisher registryTopic = null;
    private ReasonerDimension internalDimension = null;
    /**
     * Written by the thread that calls shutDown() and read by the run-loop; volatile, so the loop
     * sees the change.
     */
    private volatile boolean shutDown = false;
    private long delay = 0;
    private Random rand = null;
    private Map<String, String> localConf = new HashMap<String, String>();
    private volatile boolean stopped = false;

    protected Sensor(ReasonerDimension dimension) {
        this.internalDimension = dimension;
        this.rand = new Random();

        // Determine topic used to broadcast internal sensor data
        this.internalSensorDataTopicName = MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC");
        // Determine topics used for registry
        this.registryRequestTopicName = MainConfig.get("REACHABILITY_REGISTRY_REQUEST_TOPIC");
        this.registryTopicName = MainConfig.get("REACHABILITY_REGISTRY_TOPIC");

        // Runs inside the superclass constructor, so fields declared in a subclass are still unset
        // at this point. If the file is missing, the sensor is already shut down before run()
        // starts.
        this.loadDefaultsFromXMLResource();
    }

    /**
     * This method does the ActiveMQ-Stuff to connect with the configured
     * topics. It should be executed at the very beginning, when everything else
     * is setup.
     */
    public final void connect() {
        // If the XML sets no request or result topic, the names stay null. The null checks below
        // and in end() assume ConnectionUtil then hands back no publisher or subscriber.
        this.requestTopic = ConnectionUtil.getPublisher(this.requestTopicName, this);
        this.resultTopic = ConnectionUtil.getSubscriber(this.resultTopicName, this);
        this.internalSensorDataTopic = ConnectionUtil.getPublisher(this.internalSensorDataTopicName, this);
        this.requestRegistryTopic = ConnectionUtil.getSubscriber(this.registryRequestTopicName, this);
        this.registryTopic = ConnectionUtil.getPublisher(this.registryTopicName, this);

        String asking = "";
        if (this.requestTopic != null) {
            asking = ", asking on topic '" + this.requestTopicName + "'";
        }
        String listening = "";
        if (this.resultTopic != null) {
            listening = ", listening on topic '" + this.resultTopicName + "'";
        }
        OutputUtil.info("Sensor adapter started for data dimension '" + this.internalDimension + "'" + asking + listening);
    }

    /**
     * Toggles whether this sensor will publish its data on the internal sensor
     * data topic or not.
     *
     * @param state whether this sensor will be publishing data. Set to true to
     * disable publishing data on the internal sensor data topic.
     */
    public final void setSilent(boolean state) {
        this.silent = state;
    }

    protected final boolean isSilent() {
        return silent;
    }

    @Override
    public final boolean isActive() {
        return !this.shutDown;
    }

    /**
     * Everything must be stopped, reasoned, unsubscribed or whatever that sort
     * of thing.
     *
     * @return true once the run-loop has ended and all topics are disconnected
     */
    public final boolean stopped() {
        return this.stopped;
    }

    /**
     * Triggers a shutdown.
     */
    @Override
    public final void shutDown() {
        this.shutDown = true;
    }

    public final String getRequestTopicName() {
        return this.requestTopicName;
    }

    public final String getResultTopicName() {
        return this.resultTopicName;
    }

    public final ReasonerDimension getDataDimension() {
        return this.internalDimension;
    }

    public abstract SensorData getSensorOutput();

    /**
     * This is the main-thread of every sensor. It will run as long as not
     * {@link #shutDown()} has been invoked. Everything happens in an orderly
     * fashion.
     */
    @Override
    public final void run() {
        // Registers even if a missing configuration has already shut the sensor down. In that case
        // the loop is skipped and end() sends the matching unregister.
        this.sendInitialRegisterMessage();
        while (this.isActive()) {
            this.handleRegisterRequestMessage();
            // A null result skips the sleep, so a sensor that keeps returning null loops without
            // any pause.
            SensorData so = null;
            try {
                so = this.getSensorOutput();
            } catch (RuntimeException e) {
                // A message the adapter cannot read gives no reading; the sensor keeps running.
                OutputUtil.error("[" + e.getClass().getSimpleName() + "] " + e.getMessage());
            }
            if (so != null) {
                this.sendInternalSensorData(so);
                // Take a small nap
                try {
                    // With no checkDelayTime configured, the delay is 0 and the loop polls without
                    // pausing.
                    Thread.sleep(this.delay);
                } catch (InterruptedException e) {
                    // The interrupt is only logged and the loop keeps running. Only shutDown()
                    // ends it.
                    OutputUtil.error("[InterruptionExcepion] " + e.getMessage());
                }
            }
        }
        // Reached only after isActive() turns false, so unregistering and disconnecting happen on
        // this sensor's own thread.
        this.end();
    }

    /**
     * When the run-loop ends, this method is called. Closes connections to
     * queues.
     */
    private void end() {
        // Unregister from registry
        this.sendRegistryMessage(RegistryMessageType.UNREGISTER);

        // Disconnect from all topics
        if (this.requestTopic != null) {
            this.requestTopic.disconnect();
        }
        if (this.resultTopic != null) {
            this.resultTopic.disconnect();
        }
        if (this.internalSensorDataTopic != null) {
            this.internalSensorDataTopic.disconnect();
        }
        if (this.requestRegistryTopic != null) {
            this.requestRegistryTopic.disconnect();
        }
        if (this.registryTopic != null) {
            this.registryTopic.disconnect();
        }

        // Set last, after every topic is disconnected. SensorAgent.stop() polls this flag to know
        // that cleanup has finished.
        this.stopped = true;

        OutputUtil.info("This sensor for data dimension '" + this.internalDimension + "' has been gracefully shut down");
    }

    /**
     * This method is called right at the beginning of the <code>run</code>
     * method. It announces the presence of this sensor to the surrounding
     * world.
     */
    private void sendInitialRegisterMessage() {
        this.sendRegistryMessage(RegistryMessageType.REGISTER);
    }

    /**
     * After sending the initial register message, a sensor will listen on the
     * registry request topic. If anyone requests this agent to announce itself
     * again, it will do so.
     */
    private void handleRegisterRequestMessage() {
        // Any message on the registry request topic triggers a re-registration. Its content is
        // never read.
        String json = ConnectionUtil.getMessageOnTopic(requestRegistryTopic);
        if (json != null) {
            OutputUtil.info("  Recived register request from registry...");
            this.sendRegistryMessage(RegistryMessageType.REGISTER);
        }
    }

    private void sendRegistryMessage(RegistryMessageType type) {
        JsonRARegistryMessage register = new JsonRARegistryMessage();
        // getID() adds a new random suffix on each call, so every registry and data message
        // carries a different Id. An UNREGISTER therefore never repeats the Id of the REGISTER it
        // belongs to.
        register.Id = this.getID();
        register.Version = this.getVersion();
        register.MessageType = type;
        register.AgentType = RegistryAgentType.SENSOR;
        register.Name = this.getClass().getSimpleName();
        register.Dimension = this.internalDimension;
        register.Remark = "Here am I...";

        ConnectionUtil.setMessageOnTopic(registryTopic, register);
        if (type.equals(RegistryMessageType.REGISTER)) {
            OutputUtil.info("+ Sending new SENSOR registration: '" + register.Name + "' for dimension '" + register.Dimension + "'");
        } else {
            OutputUtil.info("- Sending SENSOR unregistration: '" + register.Name + "' for dimension '" + register.Dimension + "'");
        }
    }

    /**
     * Sets the topic name for the topic which is used to request data from a
     * sensor. If the given topicName is empty, the requestTopicName will be set
     * to "null".
     *
     * @param newTopicName new name of the topic
     */
    protected final void setRequestTopicName(String newTopicName) {
        // An empty XML value means no topic, and null keeps connect() from opening one. A null
        // argument is also stored as null.
        if ("".equals(newTopicName)) {
            this.requestTopicName = null;
        } else {
            this.requestTopicName = newTopicName;
        }
    }

    /**
     * Sets the topic name for the topic on which a sensor publishes its data.
     * If the given topicName is empty, the resultTopicName will be set to
     * "null".
     *
     * @param newTopicName new name of the topic
     */
    protected final void setResultTopicName(String newTopicName) {
        if ("".equals(newTopicName)) {
            this.resultTopicName = null;
        } else {
            this.resultTopicName = newTopicName;
        }
    }

    /**
     * Set the delay in milliseconds.
     *
     * @param newDelay - the delay in milliseconds
     */
    protected final void setDelay(long newDelay) {
        this.delay = newDelay;
    }

    /**
     * Sets a parameter in the configuration of this sensor.
     *
     * @param key - the configuration key
     * @param value - the new configuration value
     */
    protected final void setLocalConf(String key, String value) {
        this.localConf.put(key, value);
    }

    /**
     * Gets a parameter from the configuration of this sensor.
     *
     * @param key - the key of the wanted configuration
     * @return the value of the configuration
     */
    protected final String getLocalConf(String key) {
        // Returns null for a missing key, the same result as a key stored with a null value.
        if (!this.localConf.containsKey(key)) {
            return null;
        }
        return this.localConf.get(key);
    }

    protected final LPSubscriber getResultTopic() {
        return this.resultTopic;
    }

    protected final LPPublisher getRequestTopic() {
        return this.requestTopic;
    }

    protected final void loadDefaultsFromXMLResource() {
        // The file name follows the concrete class name. A subclass named Foo reads
        // resource/sensor/Foo.xml.
        String path = "resource/sensor/" + this.getClass().getSimpleName() + ".xml";
        Document conf = XMLUtil.loadDocument(path);

        if (conf != null) {
            // Set topic-names
            this.setRequestTopicName(XMLUtil.getTextContent(conf, "/configuration/topics/topic[@type='request']"));
            this.setResultTopicName(XMLUtil.getTextContent(conf, "/configuration/topics/topic[@type='result']"));
            // The integer from the XML is widened to long and used in milliseconds. A value of 500
            // sleeps half a second after each non-null reading.
            this.setDelay(XMLUtil.getIntegerContent(conf, "/configuration/checkDelayTime"));
            // Apply local configuration
            for (Element e : XMLUtil.elementListByXPath(conf, "/configuration/localConf/set")) {
                // Entries without a name attribute are skipped without notice.
                if (e.hasAttribute("name")) {
                    this.setLocalConf(e.getAttribute("name"), e.getTextContent());
                }
            }
        } else {
            OutputUtil.error("No configuration file at '" + path + "' found, system will end!");
            this.shutDown();
        }
    }

    /**
     * Used in the main-thread to send the internal format of sensor data to the
     * topic for internal sensor data.
     *
     * @param so the sensor data to send
     */
    private void sendInternalSensorData(SensorData so) {
        // Send sensor data object to topic when not silent
        if (!this.isSilent()) {
            // The message is built only when the data will actually be sent.
            JsonReachabilitySensorData data = this.getDataMessage(so);
            ConnectionUtil.setMessageOnTopic(this.internalSensorDataTopic, data);
        }
    }

    /**
     * Creates a JSON-formatted sensor data message.
     *
     * @param so an object which has been created by a sensorOutput()-Method
     * @return JSON sensor data message
     */
    private JsonReachabilitySensorData getDataMessage(SensorData so) {
        JsonReachabilitySensorData sensorData = new JsonReachabilitySensorData();
        sensorData.Version = this.getVersion();
        sensorData.Id = this.getID();
        sensorData.Name = this.getClass().getSimpleName();
        sensorData.Dimension = this.getDataDimension();
        sensorData.Values = so.getValues();
        // Size is the number of entries in Values. For example, three values give Size 3.
        sensorData.Size = so.getValues().size();
        return sensorData;
    }

    public final String getID() {
        // The suffix is non-negative because nextInt(Integer.MAX_VALUE) returns 0 up to
        // MAX_VALUE-1. SensorAgent.getID() leaves this suffix out.
        return "ReachabilityAgent_Sensor_" + this.getDataDimension() + "_" + this.getClass().getSimpleName() + "_" + this.rand.nextInt(Integer.MAX_VALUE);
    }

    protected final String getVersion() {
        return ProjectInfo.REACHABILITY_AGENT_VERSION;
    }
}
