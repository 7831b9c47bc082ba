/*
 * Stand-in for the Living Place messaging wrapper (outside code that cannot be had here).
 * Written from its callers in this project; see README.md.
 */
package de.mirator.livingplace.messaging.activemq.wrapper;

/**
 * Addresses of the servers a publisher or subscriber connects to.
 */
public class ConnectionSettings {

    /** Host of the ActiveMQ broker; the port is always 61616. */
    public String amq_ip;

    /** Host of the MongoDB server; this stand-in does not use it. */
    public String mongo_ip;
}
