package de.mirator.reachability.util;

import com.google.gson.Gson;

import de.mirator.lifecycle.data.Config;
import de.mirator.livingplace.messaging.activemq.wrapper.ConnectionSettings;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.StopableObject;

import java.net.UnknownHostException;

import javax.jms.JMSException;

/**
 * Opens topics on the ActiveMQ server and moves JSON messages over them.
 */
public final class ConnectionUtil {

    /**
     * Milliseconds {@link #getMessageOnTopic(LPSubscriber)} waits for a message, so that polling
     * loops do not spin.
     */
    public static final int READ_TIMEOUT = 100;

    private ConnectionUtil() {
    }

    /**
     * Opens a publisher, trying again every {@link Config#WAIT_BEFORE_RECONNECT} ms while the owner
     * is active.
     *
     * @param topicName the topic, may be null
     * @param owner the object the publisher works for
     * @return the publisher; null for a null topic name or if the owner stopped before it connected
     */
    public static LPPublisher getPublisher(String topicName, StopableObject owner) {
        if (topicName == null) {
            return null;
        }
        boolean retry = true;
        // The loop ends only by returning a publisher, or when waitBeforeReconnect reports the
        // owner inactive. While the owner stays active and the server stays unreachable, the
        // caller keeps blocking here.
        while (retry) {
            try {
                return new LPPublisher(topicName, getSettings());
            } catch (UnknownHostException | JMSException e) {
                // The owner is checked after a failure, not before the first try, so one attempt
                // is always made even for a stopped owner.
                retry = waitBeforeReconnect(topicName, e.getMessage(), owner);
            }
        }
        // This is reached only after the owner stopped, so callers must handle a null publisher.
        return null;
    }

    /**
     * Opens a subscriber, trying again every {@link Config#WAIT_BEFORE_RECONNECT} ms while the
     * owner is active.
     *
     * @param topicName the topic, may be null
     * @param owner the object the subscriber works for
     * @return the subscriber; null for a null topic name or if the owner stopped before it
     *         connected
     */
    public static LPSubscriber getSubscriber(String topicName, StopableObject owner) {
        if (topicName == null) {
            return null;
        }
        boolean retry = true;
        while (retry) {
            try {
                return new LPSubscriber(topicName, getSettings());
            } catch (JMSException e) {
                // Only JMSException leads to a retry here; any other exception leaves the method.
                retry = waitBeforeReconnect(topicName, e.getMessage(), owner);
            }
        }
        return null;
    }

    /**
     * Waits up to {@link #READ_TIMEOUT} ms for the next message.
     *
     * @param topic the subscriber, may be null
     * @return the message, or null if none came or the subscriber is null
     */
    public static String getMessageOnTopic(LPSubscriber topic) {
        if (topic == null) {
            return null;
        }
        try {
            // Read errors below also give null, so callers see a failed read the same as a read
            // with no message.
            return topic.subscribeBlockingWithTimeout(READ_TIMEOUT);
        } catch (InterruptedException e) {
            OutputUtil.error("[InterruptedException] " + e.getMessage());
        } catch (JMSException e) {
            OutputUtil.error("[JMSException] " + e.getMessage());
        }
        return null;
    }

    /**
     * Publishes the object as JSON.
     *
     * @param topic the publisher; nothing is sent if it is null
     * @param message the object to send
     */
    public static void setMessageOnTopic(LPPublisher topic, Object message) {
        if (topic != null) {
            // A new Gson is made on each call, and it uses Gson's defaults, so null fields are
            // left out of the JSON.
            topic.publish(new Gson().toJson(message));
        }
    }

    private static ConnectionSettings getSettings() {
        ConnectionSettings settings = new ConnectionSettings();
        settings.amq_ip = Config.ACTIVEMQIP;
        settings.mongo_ip = Config.MONGODBIP;
        return settings;
    }

    /**
     * Logs a failed connection and, while the owner is active, waits before the next try.
     *
     * @return true if the caller should try again
     */
    private static boolean waitBeforeReconnect(String topicName, String reason, StopableObject owner) {
        // A stopped owner gets the failure logged without a wait, so shutting down is not delayed
        // by WAIT_BEFORE_RECONNECT.
        if (!owner.isActive()) {
            OutputUtil.error("Connection to topic '" + topicName + "' failed (" + reason + ")");
            return false;
        }
        OutputUtil.error("Connection to topic '" + topicName + "' failed (" + reason + "), waiting "
                + Config.WAIT_BEFORE_RECONNECT + "ms");
        try {
            Thread.sleep(Config.WAIT_BEFORE_RECONNECT);
        } catch (InterruptedException e) {
            OutputUtil.error("[InterruptedException] " + e.getMessage());
        }
        return true;
    }
}
