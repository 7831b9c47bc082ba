package de.mirator.reachability.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;

/**
 * JSON model class of the user's feedback: the status a group should have.
 */
public class JsonReachabilityInstruction extends JsonLPObject {
    /**
     * The group the feedback is about
     */
    public ReachabilityGroup Group;
    /**
     * The status the user gives that group
     */
    public ReachabilityStatus Status;
}
