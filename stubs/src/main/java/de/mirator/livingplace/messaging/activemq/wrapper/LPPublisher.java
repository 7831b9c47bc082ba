/*
 * Stand-in for the Living Place messaging wrapper (outside code that cannot be had here).
 * Written from its callers in this project; see README.md.
 */
package de.mirator.livingplace.messaging.activemq.wrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Publishes text messages on one ActiveMQ topic.
 */
public class LPPublisher {

    private Connection connection;
    private Session session;
    private MessageProducer producer;

    /**
     * Connects to the broker at tcp://amq_ip:61616 and opens a producer on the topic.
     *
     * @throws UnknownHostException if amq_ip does not resolve
     * @throws JMSException if the broker cannot be reached
     */
    public LPPublisher(String topic, ConnectionSettings settings) throws UnknownHostException, JMSException {
        InetAddress host = InetAddress.getByName(settings.amq_ip);
        connection = new ActiveMQConnectionFactory("tcp://" + host.getHostAddress() + ":61616").createConnection();
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(session.createTopic(topic));
        } catch (JMSException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * Sends the text; a failure is printed and the message is lost.
     */
    public void publish(String text) {
        try {
            producer.send(session.createTextMessage(text));
        } catch (JMSException e) {
            System.err.println("publish failed: " + e.getMessage());
        }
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
