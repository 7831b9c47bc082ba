package de.mirator.reachability;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.registry.enumeration.RegistryMessageType;
import de.mirator.reachability.registry.json.JsonRARegistryMessage;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 * The registry of the reachability agent: keeps the set of sensors and reasoners that announced
 * themselves on the registry topic. It works only while activ; each time it becomes activ it asks
 * all agents once to register again.
 */
public class ReachabilityWorker extends Thread implements StopableObject {

    /**
     * Poll interval in ms while the worker sleeps.
     */
    private static final long SLEEP_CHECKTIME = 100L;

    /**
     * Set from other threads and read by the loop, hence volatile. activ pauses and resumes the
     * worker, shutDown ends the loop for good, and ended turns true only after both topics are
     * released.
     */
    private volatile boolean activ = false;
    private volatile boolean shutDown = false;
    private volatile boolean ended = false;

    /**
     * The registered agents, each as its type, name and dimension.
     */
    private Set<String> registered = new TreeSet<String>();

    /**
     * Creates a sleeping worker; it connects once started.
     */
    public ReachabilityWorker() {
        super(ProjectInfo.REACHABILITY_AGENT_WORKER_NAME);
    }

    /**
     * Switches the worker on or off.
     *
     * @param state true to read registrations, false to sleep
     */
    public final void activ(boolean state) {
        activ = state;
    }

    @Override
    public final void shutDown() {
        shutDown = true;
    }

    @Override
    public final boolean isActive() {
        return !shutDown;
    }

    /**
     * @return true once the worker has disconnected after {@link #shutDown()}
     */
    public final boolean ended() {
        return ended;
    }

    @Override
    public final void run() {
        LPPublisher requestTopic = ConnectionUtil.getPublisher(MainConfig.get("REACHABILITY_REGISTRY_REQUEST_TOPIC"), this);
        LPSubscriber registryTopic = ConnectionUtil.getSubscriber(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"), this);
        // Cleared on every sleeping pass, so each switch from off to on sends exactly one request.
        boolean asked = false;
        // Shutdown is seen only between passes, after the current wait for a message or the sleep
        // returns.
        while (isActive()) {
            if (activ) {
                if (!asked) {
                    OutputUtil.info("Asking all agents for their registration");
                    JsonLPObject request = new JsonLPObject();
                    request.Id = ProjectInfo.REACHABILITY_AGENT_NAME;
                    request.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
                    ConnectionUtil.setMessageOnTopic(requestTopic, request);
                    asked = true;
                }
                handleRegistryMessage(ConnectionUtil.getMessageOnTopic(registryTopic));
            } else {
                asked = false;
                try {
                    Thread.sleep(SLEEP_CHECKTIME);
                } catch (InterruptedException e) {
                    // An interrupt does not stop the worker; only shutDown does.
                    OutputUtil.error("[InterruptedException] " + e.getMessage());
                }
            }
        }
        // Either topic may be null here; only an existing one is disconnected.
        if (requestTopic != null) {
            requestTopic.disconnect();
        }
        if (registryTopic != null) {
            registryTopic.disconnect();
        }
        ended = true;
    }

    private void handleRegistryMessage(String json) {
        if (json == null) {
            return;
        }
        JsonRARegistryMessage msg;
        try {
            // Gson returns null for empty input; that case is caught below.
            msg = new Gson().fromJson(json, JsonRARegistryMessage.class);
        } catch (JsonSyntaxException e) {
            OutputUtil.error("Unreadable registry message: " + json);
            return;
        }
        if (msg == null || msg.MessageType == null) {
            OutputUtil.error("Registry message without message type: " + json);
            return;
        }
        // The key joins type, name and dimension, e.g. SENSOR 'X' for dimension 'bed'; the same
        // name under two dimensions gives two entries.
        String agent = msg.AgentType + " '" + msg.Name + "'";
        if (msg.Dimension != null) {
            agent += " for dimension '" + msg.Dimension + "'";
        }
        // add and remove report whether the set changed, so a repeated REGISTER, or an UNREGISTER
        // of an unknown agent, changes nothing and logs nothing.
        if (msg.MessageType == RegistryMessageType.REGISTER && registered.add(agent)) {
            OutputUtil.info("+ Registered " + agent + ", registered agents: " + registered);
        } else if (msg.MessageType == RegistryMessageType.UNREGISTER && registered.remove(agent)) {
            OutputUtil.info("- Unregistered " + agent + ", registered agents: " + registered);
        }
    }
}
