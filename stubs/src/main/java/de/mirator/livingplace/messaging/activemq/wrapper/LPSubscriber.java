/*
 * Stand-in for the Living Place messaging wrapper (outside code that cannot be had here).
 * Written from its callers in this project; see README.md.
 */
package de.mirator.livingplace.messaging.activemq.wrapper;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Receives the text messages published on one ActiveMQ topic from the moment it is created.
 */
public class LPSubscriber {

    private Connection connection;
    private MessageConsumer consumer;

    /**
     * Connects to the broker at tcp://amq_ip:61616 and subscribes to the topic.
     *
     * @throws JMSException if the broker cannot be reached
     */
    public LPSubscriber(String topic, ConnectionSettings settings) throws JMSException {
        connection = new ActiveMQConnectionFactory("tcp://" + settings.amq_ip + ":61616").createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(session.createTopic(topic));
            connection.start();
        } catch (JMSException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Waits up to the timeout for the next message.
     *
     * @param timeout milliseconds to wait
     * @return the message text, or null if none came in time
     */
    public String subscribeBlockingWithTimeout(int timeout) throws InterruptedException, JMSException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Message message = consumer.receive(timeout);
        if (message instanceof TextMessage) {
            return ((TextMessage) message).getText();
        }
        return null;
    }

    /**
     * Closes the connection.
     */
    public void disconnect() {
        try {
            connection.close();
        } catch (JMSException e) {
            System.err.println("disconnect failed: " + e.getMessage());
        }
    }
}
