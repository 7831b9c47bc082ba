/*
 * Base thread for sensor implementations: it reads per-class XML defaults when constructed, opens
 * messaging topics in connect, then in run polls the subclass for readings and forwards them to
 * the internal sensor data topic. The XML file named after the concrete class supplies the topic
 * names, the delay and the local key/value settings; without that file the sensor is marked shut
 * down before it starts. run uses the publishers and subscribers that connect creates, so connect
 * comes before start. The loop answers registry requests and publishes readings only while not
 * silent. After shutDown it sends an unregister message, disconnects every topic and finally sets
 * the stopped flag that other threads wait on.
 */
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
 * Abstract super class of all sensor implementations
 */
public abstract class Sensor extends Thread implements StopableObject {

    /**
     * Starts true, so no readings are published until setSilent(false) is called.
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
     * volatile because shutDown is called from another thread while run loops on isActive.
     */
    private volatile boolean shutDown = false;
    /**
     * Milliseconds slept after each non-null reading; it stays 0 unless the XML configuration sets
     * it.
     */
    private long delay = 0;
    private Random rand = null;
    private Map<String, String> localConf = new HashMap<String, String>();
    /**
     * Set only as the last state change in end(), after unregistering and disconnecting, so a
     * waiting thread that sees true knows shutdown has finished.
     */
    private volatile boolean stopped = false;

    /**
     * The three shared topic names come from MainConfig. loadDefaultsFromXMLResource runs last and
     * may call shutDown; run then registers, skips the loop and goes straight to end.
     */
    protected Sensor(ReasonerDimension dimension) {
        internalDimension = dimension;
        rand = new Random();
        internalSensorDataTopicName = MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC");
        registryRequestTopicName = MainConfig.get("REACHABILITY_REGISTRY_REQUEST_TOPIC");
        registryTopicName = MainConfig.get("REACHABILITY_REGISTRY_TOPIC");
        loadDefaultsFromXMLResource();
    }

    /**
     * The log names the request and result topics only when their connection object came back
     * non-null.
     */
    public final void connect() {
        requestTopic = ConnectionUtil.getPublisher(requestTopicName, this);
        resultTopic = ConnectionUtil.getSubscriber(resultTopicName, this);
        internalSensorDataTopic = ConnectionUtil.getPublisher(internalSensorDataTopicName, this);
        requestRegistryTopic = ConnectionUtil.getSubscriber(registryRequestTopicName, this);
        registryTopic = ConnectionUtil.getPublisher(registryTopicName, this);

        String asking = "";
        if (requestTopic != null) {
            asking = ", asking on topic '" + requestTopicName + "'";
        }
        String listening = "";
        if (resultTopic != null) {
            listening = ", listening on topic '" + resultTopicName + "'";
        }
        OutputUtil.info("Sensor adapter started for data dimension '" + internalDimension + "'" + asking + listening);
    }

    public final void setSilent(boolean state) {
        silent = state;
    }

    protected final boolean isSilent() {
        return silent;
    }

    public final boolean isActive() {
        return !shutDown;
    }

    public final boolean stopped() {
        return stopped;
    }

    /**
     * This only raises the flag. The loop notices it on its next pass, so the thread ends only
     * after the current getSensorOutput call returns.
     */
    @Override
    public final void shutDown() {
        shutDown = true;
    }

    public final String getRequestTopicName() {
        return requestTopicName;
    }

    public final String getResultTopicName() {
        return resultTopicName;
    }

    public final ReasonerDimension getDataDimension() {
        return internalDimension;
    }

    public abstract SensorData getSensorOutput();

    /**
     * final, so subclasses supply only getSensorOutput. Each pass first checks the registry
     * request topic and then asks for one reading.
     */
    @Override
    public final void run() {
        sendInitialRegisterMessage();

        while (isActive()) {
            handleRegisterRequestMessage();
            SensorData so = null;
            try {
                so = getSensorOutput();
            } catch (RuntimeException e) {
                // A message the adapter cannot read gives no reading; the sensor keeps running.
                OutputUtil.error("[" + e.getClass().getSimpleName() + "] " + e.getMessage());
            }
            // The sleep happens only after a reading, so a null reading makes the loop poll again
            // at once without any delay.
            if (so != null) {
                sendInternalSensorData(so);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop carries on; it does not stop the sensor.
                    OutputUtil.error("[InterruptionExcepion] " + e.getMessage());
                }
            }
        }
        end();
    }

    /**
     * The unregister message is published before registryTopic is disconnected, because it goes
     * out on that topic.
     */
    private void end() {
        sendRegistryMessage(RegistryMessageType.UNREGISTER);

        if (requestTopic != null) {
            requestTopic.disconnect();
        }
        if (resultTopic != null) {
            resultTopic.disconnect();
        }
        if (internalSensorDataTopic != null) {
            internalSensorDataTopic.disconnect();
        }
        if (requestRegistryTopic != null) {
            requestRegistryTopic.disconnect();
        }
        if (registryTopic != null) {
            registryTopic.disconnect();
        }

        stopped = true;
        OutputUtil.info("This sensor for data dimension '" + internalDimension + "' has been gracefully shut down");
    }

    private void sendInitialRegisterMessage() {
        sendRegistryMessage(RegistryMessageType.REGISTER);
    }

    /**
     * Any message on the registry request topic triggers a fresh REGISTER; its content is not
     * parsed.
     */
    private void handleRegisterRequestMessage() {
        String json = ConnectionUtil.getMessageOnTopic(requestRegistryTopic);
        if (json != null) {
            OutputUtil.info("  Recived register request from registry...");
            sendRegistryMessage(RegistryMessageType.REGISTER);
        }
    }

    /**
     * getID draws a new random suffix on every call, so each registry message carries a different
     * Id.
     */
    private void sendRegistryMessage(RegistryMessageType type) {
        JsonRARegistryMessage register = new JsonRARegistryMessage();
        register.Id = getID();
        register.Version = getVersion();
        register.MessageType = type;
        register.AgentType = RegistryAgentType.SENSOR;
        register.Name = this.getClass().getSimpleName();
        register.Dimension = internalDimension;
        register.Remark = "Here am I...";
        ConnectionUtil.setMessageOnTopic(registryTopic, register);

        if (type.equals(RegistryMessageType.REGISTER)) {
            OutputUtil.info("+ Sending new SENSOR registration: '" + register.Name + "' for dimension '" + register.Dimension + "'");
        } else {
            OutputUtil.info("- Sending SENSOR unregistration: '" + register.Name + "' for dimension '" + register.Dimension + "'");
        }
    }

    /**
     * An empty value from the XML means no topic and is stored as null.
     */
    protected final void setRequestTopicName(String newTopicName) {
        if ("".equals(newTopicName)) {
            requestTopicName = null;
        } else {
            requestTopicName = newTopicName;
        }
    }

    protected final void setResultTopicName(String newTopicName) {
        if ("".equals(newTopicName)) {
            resultTopicName = null;
        } else {
            resultTopicName = newTopicName;
        }
    }

    protected final void setDelay(long newDelay) {
        delay = newDelay;
    }

    protected final void setLocalConf(String key, String value) {
        localConf.put(key, value);
    }

    /**
     * Returns null for unknown keys; a key that was set twice keeps its last value.
     */
    protected final String getLocalConf(String key) {
        if (!localConf.containsKey(key)) {
            return null;
        }

        return localConf.get(key);
    }

    protected final LPSubscriber getResultTopic() {
        return resultTopic;
    }

    protected final LPPublisher getRequestTopic() {
        return requestTopic;
    }

    /**
     * For example, a subclass FooSensor reads resource/sensor/FooSensor.xml. Only set elements
     * that have a name attribute go into localConf, and later duplicates overwrite earlier ones.
     */
    protected final void loadDefaultsFromXMLResource() {
        String path = Settings.SENSOR_CONFIGURATION_PATH + this.getClass().getSimpleName() + ".xml";
        Document conf = XMLUtil.loadDocument(path);
        if (conf != null) {
            setRequestTopicName(XMLUtil.getTextContent(conf, Settings.SENSOR_REQUEST_TOPIC_XPATH));
            setResultTopicName(XMLUtil.getTextContent(conf, Settings.SENSOR_RESULT_TOPIC_XPATH));
            setDelay(XMLUtil.getIntegerContent(conf, Settings.SENSOR_DELAY_TIME_XPATH));

            for (Element e : XMLUtil.elementListByXPath(conf, Settings.SENSOR_LOCAL_CONF_XPATH)) {
                if (e.hasAttribute("name")) {
                    setLocalConf(e.getAttribute("name"), e.getTextContent());
                }
            }
        } else {
            OutputUtil.error("No configuration file at '" + path + "' found, system will end!");
            // Marks the sensor inactive, so run will only register, unregister and end.
            shutDown();
        }
    }

    /**
     * While silent, readings are still fetched and the delay still applies, but nothing is
     * published.
     */
    private void sendInternalSensorData(SensorData so) {
        if (!isSilent()) {
            JsonReachabilitySensorData data = getDataMessage(so);
            ConnectionUtil.setMessageOnTopic(internalSensorDataTopic, data);
        }
    }

    private JsonReachabilitySensorData getDataMessage(SensorData so) {
        JsonReachabilitySensorData sensorData = new JsonReachabilitySensorData();
        sensorData.Version = getVersion();
        sensorData.Id = getID();
        sensorData.Name = this.getClass().getSimpleName();
        sensorData.Dimension = getDataDimension();
        sensorData.Values = so.getValues();
        // Size is the entry count of the same values collection.
        sensorData.Size = so.getValues().size();

        return sensorData;
    }

    /**
     * Ends with a random number from 0 to Integer.MAX_VALUE - 1 that is drawn again on every call,
     * so the Id changes between calls instead of naming the sensor stably.
     */
    public final String getID() {
        return "ReachabilityAgent_Sensor_" + getDataDimension() + "_" + this.getClass().getSimpleName() + "_" + rand.nextInt(Integer.MAX_VALUE);
    }

    protected final String getVersion() {
        return ProjectInfo.REACHABILITY_AGENT_VERSION;
    }
}
