package de.mirator.reachability.properties;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.properties.json.JsonRAPropertiesChange;
import de.mirator.reachability.properties.json.JsonRAPropertiesRequest;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.PropertiesUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Serves one set of its owner's properties over ActiveMQ. Requests (GET) and changes (SET) come on
 * the topic REACHABILITY_PROPERTIES_TOPIC, a change told apart by its Properties; the properties are
 * pushed as a {@link JsonRAPropertiesChange} on REACHABILITY_PROPERTIES_RESULT_TOPIC. The owner is
 * addressed by its class name, the name it registers with.
 */
public class PropertyService extends Thread implements StopableObject {

    /**
     * The property whose request is answered with the description file.
     */
    public static final String DISPLAY_TYPE_PROPERTY = "DisplayType";

    private PropertyServiceNotifiable owner;
    private ConfigType type;
    private String descriptionSource;
    private volatile boolean shutDown = false;
    /**
     * Assigned only in run, so a pushProperties call before the thread has started passes null to
     * setMessageOnTopic.
     */
    private LPPublisher resultTopic = null;

    /**
     * A service without a description of the properties.
     *
     * @param owner the object whose properties are served
     * @param type the configuration set that is served
     */
    public PropertyService(PropertyServiceNotifiable owner, ConfigType type) {
        this(owner, type, null);
    }

    /**
     * @param owner the object whose properties are served
     * @param type the configuration set that is served
     * @param descriptionSource a properties file giving each property's {@link DisplayType}
     */
    public PropertyService(PropertyServiceNotifiable owner, ConfigType type, String descriptionSource) {
        this.owner = owner;
        this.type = type;
        this.descriptionSource = descriptionSource;
    }

    @Override
    public final void shutDown() {
        shutDown = true;
    }

    @Override
    public final boolean isActive() {
        return !shutDown;
    }

    @Override
    public final void run() {
        LPSubscriber requestTopic = ConnectionUtil.getSubscriber(MainConfig.get("REACHABILITY_PROPERTIES_TOPIC"), this);
        resultTopic = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_PROPERTIES_RESULT_TOPIC"), this);
        while (isActive()) {
            String json = ConnectionUtil.getMessageOnTopic(requestTopic);
            if (json != null) {
                try {
                    // Unreadable JSON is logged and the loop goes on with the next message.
                    handleMessage(json);
                } catch (JsonSyntaxException e) {
                    OutputUtil.error("Unreadable properties message: " + json);
                }
            }
        }
        if (requestTopic != null) {
            requestTopic.disconnect();
        }
        if (resultTopic != null) {
            resultTopic.disconnect();
        }
    }

    private void handleMessage(String json) {
        Gson gson = new Gson();
        JsonRAPropertiesChange change = gson.fromJson(json, JsonRAPropertiesChange.class);
        // Messages for another configuration set are dropped. A message with no Type never matches
        // a service that has a type.
        if (change == null || change.Type != type) {
            return;
        }
        // No Properties marks a request. Requests are not filtered by owner, so every service of
        // this set answers. Changes are taken only when ServiceStateReference equals the owner's
        // name.
        if (change.Properties == null) {
            JsonRAPropertiesRequest request = gson.fromJson(json, JsonRAPropertiesRequest.class);
            pushProperties(request.Property);
        } else if (getOwnerName().equals(change.ServiceStateReference)) {
            OutputUtil.info("Changing " + type + " properties: " + change.Properties);
            // The change is laid over the current properties: current {a=1, b=2} and change {b=3}
            // give all {a=1, b=3} and changed {b=3}.
            Properties changed = new Properties();
            changed.putAll(change.Properties);
            Properties all = owner.loadCurrentProperties(type);
            all.putAll(changed);
            owner.updateProperties(all, changed, type);
        }
    }

    /**
     * Publishes the owner's current properties.
     *
     * @param property the property to publish, with the values it may take; null for all. For
     *            {@link #DISPLAY_TYPE_PROPERTY} the description is published, if there is one.
     */
    public final void pushProperties(String property) {
        // A TreeMap, so the published properties are sorted by key.
        Map<String, String> answer = new TreeMap<String, String>();
        Properties props;
        // Without a description file, DisplayType is answered like any other property.
        if (DISPLAY_TYPE_PROPERTY.equals(property) && descriptionSource != null) {
            props = PropertiesUtil.getProperties(descriptionSource);
        } else {
            props = owner.loadCurrentProperties(type);
            if (property != null) {
                // Only the asked property stays. The answer also holds its allowed values, keyed
                // by value, so an unknown property yields just those values.
                props.keySet().retainAll(Collections.singleton(property));
                answer.putAll(owner.getValuesForProperty(property));
            }
        }
        // stringPropertyNames skips entries whose key or value is not a String.
        for (String key : props.stringPropertyNames()) {
            answer.put(key, props.getProperty(key));
        }
        JsonRAPropertiesChange msg = new JsonRAPropertiesChange();
        msg.Id = getOwnerName();
        msg.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
        msg.Type = type;
        msg.ServiceStateReference = getOwnerName();
        msg.Properties = answer;
        ConnectionUtil.setMessageOnTopic(resultTopic, msg);
    }

    private String getOwnerName() {
        // The simple class name, so two owners of the same class share it and both take the same
        // change.
        return owner.getClass().getSimpleName();
    }
}
