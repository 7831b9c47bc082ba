package de.mirator.lifecycle.data;

/**
 * Object for transfering config orders.
 */
public class JsonConfigOrder extends JsonLPObject {

    /**
     * Is null if the JSON has no order field or an unknown name.
     */
    public ConfigOrder order;
}
