/*
 * Connects a subscriber to the control topic, retrying until it succeeds, then polls it with a
 * timeout and reads each JSON message as a JsonConfigOrder. Each order is passed to the registered
 * agents whose ID matches the order's Id, except info, which covers every agent. Each handled
 * agent gets a SendInfo thread that opens its own publisher and sends that agent's info message to
 * the info topic. The running flag is shared by the poll loop, stop() and the SendInfo retry
 * loops; clearing it ends the poll loop and the retries.
 */
package de.mirator.lifecycle.agent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mongodb.MongoException;

import de.mirator.lifecycle.data.Config;
import de.mirator.lifecycle.data.JsonConfigOrder;
import de.mirator.lifecycle.data.JsonInfoMessage;
import de.mirator.livingplace.messaging.activemq.wrapper.ConnectionSettings;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * Listens for life cycle orders on ActiveMQ, forwards them to the registered agents
 * and publishes their info messages.
 */
public class LifeCycleApp implements Runnable {

    /**
     * Read for every order, so an agent added twice gets each order and sends each info message
     * twice.
     */
    List<LifeCycleAgent> agentList;
    private boolean running = true;
    /**
     * Used only by the connect loop in run; SendInfo keeps its own local flag.
     */
    private boolean connected;

    public LifeCycleApp() {
        super();
        agentList = new ArrayList<>();

    }

    public final void setLifeCycleAgent(LifeCycleAgent aAgent) {
        agentList.add(aAgent);
    }

    @Override
    public final void run() {
        ConnectionSettings settings = new ConnectionSettings();
        settings.amq_ip = Config.ACTIVEMQIP;
        settings.mongo_ip = Config.MONGODBIP;

        LPSubscriber client = null;
        // Only a JMSException is retried. With WAIT_BEFORE_RECONNECT at 10000 ms and a broker down
        // for 25 s, attempts fail at about 0, 10 and 20 s and the one at about 30 s connects.
        do {
            try {
                connected = false;
                client = new LPSubscriber("GlobalControlTopic", settings);
                connected = true;

            } catch (JMSException e) {
                System.err.println("connection fail, waiting " + Config.WAIT_BEFORE_RECONNECT + "ms");
                try
                {
                    // An interrupt only cuts this wait short; the connect loop still goes on.
                    Thread.sleep(Config.WAIT_BEFORE_RECONNECT);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }                    
            }
        } while (!connected);

        Gson g = new Gson();
        // Kept outside the try so the JsonParseException handler can print the text that failed.
        String message = "";

        while (running == true) {
            try {
                // timeout to check periodically if program has stopped
                message = client.subscribeBlockingWithTimeout(Config.AMQ_READ_TIMEOUT);
                            
                // Null means the read timed out. The loop then rechecks running, so stop() takes
                // effect within about AMQ_READ_TIMEOUT, 2000 ms.
                if (message != null) {
                    // Unparsable messages are caught below as JsonParseException; an empty one,
                    // one without an order or with an unknown order name is reported here.
                    JsonConfigOrder order = g.fromJson(message, JsonConfigOrder.class);
                    if (order == null || order.order == null) {
                        System.err.println("unknown Message: " + message);
                        continue;
                    }
                    switch (order.order) {
                        case sleep:
                            for (LifeCycleAgent agent : agentList) {
                                // A null order.Id matches no agent, so the order is silently
                                // ignored.
                                if (agent.getID().equals(order.Id)) {
                                    agent.sleep();
                                    // Publishing runs on its own thread so a publisher that keeps
                                    // reconnecting does not block reading further orders.
                                    new Thread(new SendInfo(agent.getInfoMessage())).start();
                                }
                            }
                            break;
                        case start:
                            for (LifeCycleAgent agent : agentList) {
                                if (agent.getID().equals(order.Id)) {
                                    agent.start();
                                    new Thread(new SendInfo(agent.getInfoMessage())).start();
                                }
                            }
                            break;
                        case info:
                            for (LifeCycleAgent agent : agentList) {
                                // info is sent for every agent, regardless of the order's id
                                new Thread(new SendInfo(agent.getInfoMessage())).start();
                            }
                            break;
                        case stop:
                            for (LifeCycleAgent agent : agentList) {
                                if (agent.getID().equals(order.Id)) {
                                    agent.stop();
                                    new Thread(new SendInfo(agent.getInfoMessage())).start();
                                    // The remaining agents are still checked, but the loop ends
                                    // after this message and the subscriber is disconnected.
                                    running = false;
                                }
                            }
                            break;
                        default:
                            System.err.println("unknown Message: " + order);
                    }   
                }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (JMSException ex) {
                ex.printStackTrace();
            } catch (JsonParseException ex) {
                System.err.println("Gson failed to read: " + message);
            }
        }
        // Reached only after running is false, from a stop order or from stop().
        client.disconnect();

    }

    /**
     * May be called from another thread; run notices it after the current read returns or times
     * out.
     */
    public final void stop() {
        running = false;
    }

    /**
     * Publishes one info message over a connection opened and closed just for it.
     */
    private class SendInfo implements Runnable {

        /**
         * Built before the thread starts, so it carries the agent's status right after the order
         * was applied.
         */
        private JsonInfoMessage infoMessage;

        public SendInfo(JsonInfoMessage infoMessage) {
            this.infoMessage = infoMessage;
        }

        @Override
        public void run() {
            ConnectionSettings settings = new ConnectionSettings();
            settings.amq_ip = Config.ACTIVEMQIP;
            settings.mongo_ip = Config.MONGODBIP;


            // Each SendInfo thread has its own flag, so a reply sent at the same time by another
            // thread cannot end this loop without a connection.
            boolean connected = false;
            LPPublisher sender = null;
            // Retries on host, MongoDB and JMS failures every WAIT_BEFORE_RECONNECT ms, and gives
            // up once running is cleared.
            do {
                try {
                    sender = new LPPublisher("GlobalInfoTopic", settings);
                    connected = true;
                } catch (UnknownHostException e) {
                    System.err.println("host fail, waiting " + Config.WAIT_BEFORE_RECONNECT + "ms");
                    try {
                        Thread.sleep(Config.WAIT_BEFORE_RECONNECT);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } catch (MongoException e) {
                    System.err.println("mongoDb fail, waiting " + Config.WAIT_BEFORE_RECONNECT + "ms");
                    try {
                        Thread.sleep(Config.WAIT_BEFORE_RECONNECT);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                } catch (JMSException e) {
                    System.err.println("connection fail, waiting " + Config.WAIT_BEFORE_RECONNECT + "ms");
                    try {
                        Thread.sleep(Config.WAIT_BEFORE_RECONNECT);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            } while (connected != true && running == true);
            // the loop may end without a connection once the app has stopped
            if (sender == null) {
                return;
            }
            Gson g = new Gson();
            // Serialised with Gson, so the JSON field names are the JsonInfoMessage field names,
            // such as Id and Version.
            sender.publish(g.toJson(infoMessage));
            sender.disconnect();
        }
    }
}
