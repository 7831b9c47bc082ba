package de.mirator.reachability.reasoner.engine;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.ReasonerConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.reachability.reasoner.Reasoner;
import de.mirator.reachability.reasoner.ReasonerAgent;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is a minimal Reasoner. It only logs incoming sensor data and never estimates anything, so
 * every group reports NOT_CALCULATED.
 */
public class ExampleReasoner extends Reasoner {

	/* Static key to identify the reasoning engine's timeout */
	private static final String MIND_FEEDBACK_KEY = "REASONING_ENGINE_MIND_FEEDBACK";
	/* Property variable for the reasoning engine the configuration property source */
	private Properties reasonerProps = null;
	/* Timestamp, marks the starting of this execution */
	private long startingAt = 0;
	
	/**
	 * Load and initiate all necessary configuration properties
	 */
	public ExampleReasoner(){
		// The same property source key is read here as in DroolsBasedEngine.
		String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");		
		/* Register current timestamp */
		startingAt = System.currentTimeMillis();
		/* Load the current properties */
		reasonerProps = PropertiesUtil.getProperties(propSource);		
	}
	
	/**
	 * Invoked by the ReasonerAgent. Logs the received sensor data.
	 * 
	 * @param data
	 * 			Reference to the information the tech.dimension sensor transfered. Holds the name, tech.dimension and all values
	 */
	protected final void setSensorData(JsonReachabilitySensorData data){
		// If Values is empty, vals stays null and the log shows "null".
		String vals = null;
		for(Entry<Integer, Double> entry : data.Values.entrySet()){
			if(vals == null){
				vals = entry.getKey() + "x" + entry.getValue();
			} else{
				vals += ", " + entry.getKey() + "x" + entry.getValue();
			}
		}
		OutputUtil.info("Receiving new SensorData: "+data.Dimension+" values: "+vals);
	}
	
	/**
	 * Hand out all reachability status groups and provide the reasoners current version
	 * of estimated status.
	 * 
	 * @return
	 * 	All reachability status instances, combined
	 * the reasoners currently estimated ones
	 * 
	 */
	public final Map<ReachabilityGroup, ReachabilityStatus> getEstimatedReachability(){
		Map<ReachabilityGroup, ReachabilityStatus> result = new HashMap<ReachabilityGroup, ReachabilityStatus>();
		for(ReachabilityGroup group : ReachabilityGroup.values()){
			result.put(group, getEstimatedReachability(group));
		}
		return result;
	}
	
	/**
	 * Seek for the groups estimated reachability status
	 * 
	 * @param group
	 * 		The group to get
	 * 
	 * @return
	 * 	always NOT_CALCULATED, this example does not estimate anything
	 * 
	 */
	public final ReachabilityStatus getEstimatedReachability(ReachabilityGroup group){
		// No state is kept, so this result never changes.
		return ReachabilityStatus.NOT_CALCULATED;
	}
		
	/**
	 * User Evaluation handler, will place/set/do anything with feedback on the controlling/inference unit of the system
	 * 
	 * @param group
	 * 			Information about the group, to where this information is applied to
	 * @param status
	 * 			Information about the new, users evaluated status of the provided group
	 * 
	 * @see ReachabilityGroup
	 * @see ReachabilityStatus
	 */
	public void handleFeedback(ReachabilityGroup group, ReachabilityStatus status){
	}
	
	/**
	 * Method for returning all available values according to the provided property
	 * 
	 * @param property
	 * 		Name of the property to get the information from
	 * 
	 * @return
	 * 	A Map containing the values linked with the provided 
	 * 	property
	 */
	public final Map<String, String> getValuesForProperty(String property){
		return new HashMap<String, String>();
	}

	/**
	 * Retrieve the current properties according to the provided configuration type
	 * 
	 * @param type
	 * 		The type of configuration to get
	 * @return
	 * either an empty property object, if no property
	 * with the given type is defined
	 * or a Properties object
	 * 
	 * @see Properties
	 */	
	public final Properties loadCurrentProperties(ConfigType type){
		// Any type other than REASONER returns an empty Properties object.
		Properties props = new Properties();
		switch(type){
			case REASONER:
				String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
				props = PropertiesUtil.getProperties(propSource);
				break;
			default:
				break;
		}
		return props;
	}

	/**
	 * Method for updating chosen the configuration according to the new provided settings
	 * 
	 * @param newProps
	 * 		New reference to the updated, appropriate property object
	 * @param type
	 * 		Type of configuration to modify
	 */
	public final void updateProperties(Properties newProps, Properties changed, ConfigType type){
		switch(type){
			case SYSTEM:
				MainConfig.updateProperties(newProps);
				break;
			// The new properties replace the current ones, are written back, and the current
			// state is pushed to the agent.
			case REASONER:
				/* Extract the reasoner's properties name */
				String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
				/* Replace the previous properties with the new ones */
				this.reasonerProps = newProps;
				/* Use the property source name to store the properties. */
				PropertiesUtil.save(reasonerProps, propSource);
				/* Push the current reasoner status */
				pushProperties();
				break;		
			default:
				break;			
		}
	}
	
	/**
	 * Clean up the class, invoked by the ReasonerAgent.
	 * Dumps the reasoner's information
	 */
	protected final void cleanUp(){
		// The dump here prints nothing, so cleanUp has no visible effect.
		dump();
	}
	
	/**
	 * Print all interesting information. This example has nothing to display.
	 */
	public void dump(){
	}
	
	/**
	 * Defining this example reasoner as the application to run.
	 * Will pass this reference to the ReasonerAgent, which will be responsible to maintain the interlace between the outer world and inner workings.
	 * 
	 * @param args
	 * 		Any arguments defined during execution
	 * 
	 * @see ReasonerAgent
	 */
    public static void main(String []args){
    	/* Disable the pre-definded logger */
    	Logger.getRootLogger().removeAllAppenders();
    	// The agent owns this reasoner from here on and drives all further calls.
    	new ReasonerAgent(new ExampleReasoner());
    }
}
