package de.mirator.reachability.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;

import java.util.Map;

/**
 * JSON model class of a reasoner's estimation, published on the result topic.
 */
public class JsonReachabilityInformation extends JsonLPObject {
    /**
     * The estimated status of every group
     */
    public Map<ReachabilityGroup, ReachabilityStatus> currentStatus;
    /**
     * Free text
     */
    public String Remark;
}
