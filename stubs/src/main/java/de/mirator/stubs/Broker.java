/*
 * Stand-in for the Living Place ActiveMQ server: launches the real ActiveMQ broker on this
 * machine. See README.md.
 */
package de.mirator.stubs;

import org.apache.activemq.broker.BrokerService;

/**
 * Runs a non-persistent ActiveMQ broker without JMX on tcp://127.0.0.1:61616.
 */
public final class Broker {

    /** The host the broker listens on: this machine. */
    public static final String HOST = "127.0.0.1";

    /** The address the wrapper stand-ins connect to. */
    public static final String URL = "tcp://" + HOST + ":61616";

    private static BrokerService broker = null;

    private Broker() {
    }

    /**
     * Starts the broker unless it runs already.
     */
    public static synchronized void start() throws Exception {
        if (broker == null) {
            BrokerService service = new BrokerService();
            service.setBrokerName("livingplace");
            service.setPersistent(false);
            service.setUseJmx(false);
            service.setUseShutdownHook(false);
            service.addConnector(URL);
            service.start();
            service.waitUntilStarted();
            broker = service;
        }
    }

    /**
     * Stops the broker if it runs.
     */
    public static synchronized void stop() throws Exception {
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
            broker = null;
        }
    }

    /**
     * Runs the broker until the process is ended.
     */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Broker running on " + URL);
        Thread.currentThread().join();
    }
}
