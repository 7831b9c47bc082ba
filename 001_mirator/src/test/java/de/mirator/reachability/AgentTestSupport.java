package de.mirator.reachability;

import de.mirator.lifecycle.data.Config;
import de.mirator.livingplace.messaging.activemq.wrapper.ConnectionSettings;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;

import de.mirator.stubs.Broker;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Test helpers: topics on the embedded broker, life cycle orders and the captured log.
 */
public final class AgentTestSupport {

    /**
     * This stays null until the first captureLog call; awaitLog before that throws
     * NullPointerException.
     */
    private static ByteArrayOutputStream log = null;

    /**
     * @return a class rule that runs the embedded broker while the test class runs
     */
    public static ExternalResource broker() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                // This runs once before the class's tests, so all its tests share one broker.
                Broker.start();
            }

            @Override
            protected void after() {
                try {
                    Broker.stop();
                } catch (Exception e) {
                    // after() cannot throw checked exceptions, so a failed stop is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * @return the component of that name in the container, at any depth, or null
     */
    public static Component find(Container container, String name) {
        for (Component child : container.getComponents()) {
            // The name must not be null. Children without a name never match.
            if (name.equals(child.getName())) {
                return child;
            }
            if (child instanceof Container) {
                // The search goes depth first, so a match inside an earlier child wins over a
                // later sibling.
                Component found = find((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AgentTestSupport() {
    }

    /**
     * Copies every line written to standard output and standard error from now on into a buffer
     * that {@link #awaitLog(String, long)} searches; a later call empties the buffer.
     */
    public static synchronized void captureLog() {
        // The streams are wrapped only once; wrapping them again would copy each line into the
        // buffer twice.
        if (log == null) {
            log = new ByteArrayOutputStream();
            System.setOut(tee(System.out));
            System.setErr(tee(System.err));
        }
        // Emptying the buffer keeps text from earlier tests from satisfying awaitLog.
        log.reset();
    }

    private static PrintStream tee(final PrintStream console) {
        final PrintStream buffer = new PrintStream(log, true);
        return new PrintStream(console, true) {
            @Override
            public void println(String line) {
                console.println(line);
                // This uses the same lock as awaitLog, so a search never sees half a line.
                synchronized (AgentTestSupport.class) {
                    buffer.println(line);
                }
            }
        };
    }

    /**
     * @return whether the captured log holds the text within the time
     */
    public static boolean awaitLog(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            synchronized (AgentTestSupport.class) {
                if (log.toString().contains(text)) {
                    return true;
                }
            }
            // The log is checked at least once even for a zero time, then every 50 ms.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static ConnectionSettings settings() {
        ConnectionSettings settings = new ConnectionSettings();
        settings.amq_ip = Config.ACTIVEMQIP;
        return settings;
    }

    public static LPSubscriber subscribe(String topic) throws Exception {
        return new LPSubscriber(topic, settings());
    }

    public static void send(String topic, String json) throws Exception {
        LPPublisher publisher = new LPPublisher(topic, settings());
        publisher.publish(json);
        // Each send opens and closes its own connection.
        publisher.disconnect();
    }

    /**
     * Reads the topic until a message holds all the texts.
     *
     * @return that message, or null if none came within the time
     */
    public static String await(LPSubscriber topic, long millis, String... texts) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Messages that do not match are read and thrown away. The wait can run up to 100 ms over
        // the time, and a time of zero or less reads nothing.
        while (System.currentTimeMillis() < end) {
            String msg = topic.subscribeBlockingWithTimeout(100);
            if (msg != null && containsAll(msg, texts)) {
                return msg;
            }
        }
        return null;
    }

    private static boolean containsAll(String msg, String... texts) {
        for (String text : texts) {
            if (!msg.contains(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a life cycle order on the control topic.
     */
    public static void order(String order, String id) throws Exception {
        // order and id must not hold quotes or backslashes, because they go into the JSON
        // unescaped.
        send("GlobalControlTopic", "{\"order\":\"" + order + "\",\"Id\":\"" + id + "\"}");
    }

    /**
     * Sends the order and waits for the agent's info message with the status.
     *
     * @return whether the info message came within 5 s
     */
    public static boolean orderAndAwait(String order, String id, String status) throws Exception {
        return orderAndAwait(order, id, status, 5000);
    }

    private static boolean orderAndAwait(String order, String id, String status, long millis) throws Exception {
        // The subscription is made before the order is sent, so the answer cannot arrive before
        // anyone listens.
        LPSubscriber info = subscribe("GlobalInfoTopic");
        try {
            order(order, id);
            // The status text has no closing quote, so it matches any status that starts with it;
            // an empty status matches any answer for the id.
            return await(info, millis, "\"Id\":\"" + id + "\"", "\"status\":\"" + status) != null;
        } finally {
            info.disconnect();
        }
    }

    /**
     * Sends info orders until the agent answers, so that its life cycle listener is known to run.
     *
     * @return whether it answered within 20 s
     */
    public static boolean awaitListening(String id) throws Exception {
        for (int i = 0; i < 20; i++) {
            // Each try sends a new info order and waits up to 1 s, so 20 tries give about 20 s.
            if (orderAndAwait("info", id, "", 1000)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for the agent's life cycle listener, then starts the agent.
     *
     * @return whether it answered RUNNING
     */
    public static boolean startAgent(String id) throws Exception {
        // The start order is sent only after the listener has answered.
        return awaitListening(id) && orderAndAwait("start", id, "RUNNING");
    }
}
