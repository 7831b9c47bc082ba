package de.mirator.reachability.reasoner.engine;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.ReasonerConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.constants.NumericalConstants;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.reachability.reasoner.Reasoner;
import de.mirator.reachability.reasoner.ReasonerAgent;
import de.mirator.reachability.reasoner.engine.drools.DroolsUtil;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.util.ExternFileUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.ProjectUtil;
import de.mirator.reachability.util.PropertiesUtil;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.definition.KnowledgePackage;
import org.drools.definition.rule.Global;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

/**
 * The DroolsBasedEngine is a wrapper class for a Drools reasoner. 
 * 
 */
public class DroolsBasedEngine extends Reasoner{
	private static final String PHENOTYPE_FILE_PROPERTY_KEY = "RULE_PHENOTYPE_FILE";
	private static final String MIND_FEEDBACK_KEY = "REASONING_ENGINE_MIND_FEEDBACK";
	/* Property variable for the reasoning engine the configuration property source */
	private Properties reasonerProps = null;
	/* Compiled knowledge base, for Drools rule set */
	private KnowledgeBase kbase = null;
	/* Put a reference in here the 'current' or 'working state' of the Drools reasoning engine, holding all variables, rules and facts together */
	private StatefulKnowledgeSession memory = null;

	/* Timestamp, marks the starting of this execution */
	private long startingAt = 0;
	/* FactHandles are a basic means to interact with the reasoning engine, make own classes visible to the outside world*/
	private Map<ReasonerDimension, FactHandle> factHandles = new HashMap<ReasonerDimension, FactHandle>();

	/* Map containing the User's evaluations of the system's reachability estimations */ 
	private Map<ReachabilityGroup, ReachabilityStatus> userFeedback = new HashMap<ReachabilityGroup, ReachabilityStatus>();
	/* Map containing the reasoning engine's reachability state */
	private Map<ReachabilityGroup, ReachabilityStatus> memoryStatus = new HashMap<ReachabilityGroup, ReachabilityStatus>();
	/* Last timestamp the user has voiced feedback about a specific reachability group */
	private Map<ReachabilityGroup, Long> lastFeedback = new HashMap<ReachabilityGroup, Long>();
	/* Key to the recently created session */
	private long accessKey = 0;


	/**
	 * Load and initiate all necessary configuration properties
	 */
	public DroolsBasedEngine() {
		// The property source name comes from the reasoner configuration; the same name is used
		// when saving in updateProperties.
		String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
		/* Register current timestamp */
		startingAt = System.currentTimeMillis();
		/* Load the current properties */
		reasonerProps = PropertiesUtil.getProperties(propSource);
		/* Generate a random long number key, used by the rules to authenticate their status updates */
		accessKey = new SecureRandom().nextLong();
		/* Load the knowledge base based on the defined rules within the configuration */
		loadKBase();		
	}

	/**
	 * Load and compile the Drools rule set used to reason with.
	 * Instantiate a new Drools session to work with
	 */
	private void loadKBase(){
		// The rule file named by RULE_PHENOTYPE_FILE decides the knowledge base. If it cannot be
		// loaded, memory stays null.
		String phenotypeFile = reasonerProps.getProperty(PHENOTYPE_FILE_PROPERTY_KEY);
		/* Get the rules from the phenotype file */
		kbase = DroolsUtil.getRules(phenotypeFile);
		if(kbase != null){
			/* In case the saved property is valid, create a new session to work with */
			memory = kbase.newStatefulKnowledgeSession();
			/* Define required, system objects */
			setGlobal("REASONER", this);
			// The rule file must declare both globals, REASONER and ACCESS_KEY; otherwise
			// setGlobal only logs an error and the rules run without them.
			setGlobal("ACCESS_KEY", accessKey);
		}
	}	

	/**
	 * Offer Drools' global variables to the reasoning engine. Based on this, the user's defined 'Reachability' 
	 * domain model can benefit from this wrapper engine
	 * 
	 * @param name
	 * 			Global variables identifier
	 * @param value
	 * 			Value to be stored
	 */
	private void setGlobal(String name, Object value){
		if(memory != null){
			// Drools rejects setting a global the rule packages do not declare, so the name is
			// looked up in every package first.
			if(globalExists(name)){
				memory.setGlobal(name, value);
			} else{
				OutputUtil.error("Required drools global '" + name +"' is undefined within the " +
						"defined working memory");
			}		
		} else{
			OutputUtil.error("Unable to set drools global '" + name +"' for no working memory is defined");
		}
	}

	/**
	 * Check the existence of the provided variables
	 * 
	 * @param name
	 * 			Global variables identifier
	 * 
	 * @return true, if the variable exists
	 * 			false, otherwise
	 */
	private boolean globalExists(String name){
		// All packages are searched, since the global may be declared in any of them.
		for(KnowledgePackage pkg : kbase.getKnowledgePackages()){
			for(Global global : pkg.getGlobalVariables()){
				if(global.getName().equals(name)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clean up the class, invoked by the ReasonerAgent. 
	 * Termination of the work memory session and all handled JVM objects
	 */
	public final void cleanUp(){
		// The dump reads the session's facts and globals, so it must run before the session is
		// disposed.
		dump();
		if(memory != null){
			/* Close the open reasoners session */
			memory.dispose();
		}
		if(kbase != null){
			kbase = null;	
		}
	}

	/**
	 * Invoked by the ReasonerAgent. Use the sensor data to handle the 'current' thech.dimension status and fill the reasoning engine's memory.
	 * Based on the new values, fire all defined rules to compute the operation instructions.
	 * 
	 * @param sensorData
	 * 			Reference to the information the tech.dimension sensor transfered. Holds the name, tech.dimension and all values
	 */
	public final void setSensorData(JsonReachabilitySensorData sensorData){
		String vals = null;
		// If Values is empty, vals stays null and the log shows "null".
		for(Entry<Integer, Double> entry : sensorData.Values.entrySet()){
			if(vals == null){
				vals = entry.getKey() + "x" + entry.getValue();
			} else{
				vals += ", " + entry.getKey() + "x" + entry.getValue();
			}
		}
		OutputUtil.info("Receiving new SensorData: "+sensorData.Dimension+" values: "+vals);
		if(memory == null){
			OutputUtil.error("Unable to take the sensor data for no working memory is defined");
			return;
		}
		/* Get the technology dimension's name */
		ReasonerDimension dimension = sensorData.Dimension;
		/* Check the reasoner's registered fact handles for an already known dimension */
		if(factHandles.containsKey(dimension)){
			// Only one SensorData fact is kept per dimension; the previous one is retracted first,
			// or the rules would match old and new readings of the same dimension together.
			memory.retract(factHandles.get(dimension));
		}		
		/* Based on the dimensions name create a new SensorData object to be passed to the reasoning engine */
		SensorData sd = new SensorData(sensorData.Name, dimension, sensorData.Values);
		/* Register the instance in the reasoner and use the returned FactHandle to save an interact reference */
		factHandles.put(dimension, memory.insert(sd));
		/* Fire all rules */
		memory.fireAllRules();
	}

	/**
	 * Invoked by a Drools rule.
	 * Update the engines current state according to a defined reachability rules consequence.
	 * Store the status within the memoryStatus Map, allowing a later retrieval.
	 * 
	 * @param group
	 * 			The reachability group to update
	 * @param status
	 * 			New status to replace the estimated one
	 * 
	 * @param accessKeyIn
	 * 			Access Key, to authenticate the session
	 */
	public final void setReachabilityStatus(ReachabilityGroup group, ReachabilityStatus status, long accessKeyIn){
		// Rules must pass back the ACCESS_KEY global they were given. Any other value is refused,
		// so only callers holding this session's random key can change memoryStatus.
		if(accessKey == accessKeyIn){
			OutputUtil.info("Set "+group+" to "+status);
			memoryStatus.put(group, status);
		} else{
			OutputUtil.error("Access key '"+accessKeyIn+"' invalid. No rights to set the reachability status!");
		}
	}

	/**
	 * Update the provided configuration according to the new settings
	 * 
	 * @param newProps
	 * 		New reference to the updated, appropriate property object
	 * @param type
	 * 		Type of configuration to modify
	 */
	public final void updateProperties(Properties newProps, Properties changedProps, ConfigType type){
		switch(type){
		case REASONER:				
			// The old properties are copied before newProps replaces them, so the phenotype entry
			// can be restored if the new rule base fails to load.
			Properties oldProps = (Properties) this.reasonerProps.clone();
			/* Replace the previous properties with the new ones */
			this.reasonerProps = newProps;
			/* Retrieve the current property value */
			String phenotypeFile = this.reasonerProps.getProperty(PHENOTYPE_FILE_PROPERTY_KEY);
			/* Try to reload the rule base with the defined configuration */
			KnowledgeBase base = DroolsUtil.getRules(phenotypeFile);
			// If loading fails, kbase, memory and the fact handles stay untouched, so the old
			// session keeps reasoning.
			if(base != null){
				/* In case the saved property is valid */
				this.kbase = base;
				/* Create a new working memory instance */
				StatefulKnowledgeSession newMemory = kbase.newStatefulKnowledgeSession();
				/* Set all globals to the new working session */
				for(String glob : new String[]{"REASONER", "ACCESS_KEY"}){
					// The new session gets the same reasoner reference and access key that loadKBase
					// gives a session, also when there is no old session; rules keep authenticating.
					Object value = "REASONER".equals(glob) ? this : accessKey;
					newMemory.setGlobal(glob, value);
				}
				/* Create a new working memory buffer */
				Map<ReasonerDimension, FactHandle> newHandles = new HashMap<ReasonerDimension, FactHandle>();
				/* Take all currently held working memory objects and insert them into the new working memory, 
				 * safe new fact handles
				 */
				for(Entry<ReasonerDimension, FactHandle> entry : this.factHandles.entrySet()){
					// A FactHandle only belongs to the session that issued it. Each fact is read
					// from the old session and inserted into the new one, and the handle the new
					// session returns is stored.
					newHandles.put(
							entry.getKey(), 
							/* Insert old object, insert into the new session, return new fact handle */
							newMemory.insert(this.memory.getObject(entry.getValue())));
				}
				/* Replace the old fact handle Map with the new one */
				this.factHandles = newHandles;
				/* Close the previous session, its facts are in the new one */
				if(this.memory != null){
					this.memory.dispose();
				}
				/* Replace the previous memory with the new created session */
				this.memory = newMemory;
				/* Fire all Rules present in the new working session */
				this.memory.fireAllRules();
			} else{
				/* Otherwise, restore the previous saved state */
				this.reasonerProps.setProperty(PHENOTYPE_FILE_PROPERTY_KEY, oldProps.getProperty(PHENOTYPE_FILE_PROPERTY_KEY));
				/* Update the output */
				OutputUtil.error("[updateProperties] Couldn't load the new rule base '"+phenotypeFile+". " +
						"Reseted the property '"+PHENOTYPE_FILE_PROPERTY_KEY+"' to '"+this.reasonerProps.getProperty(PHENOTYPE_FILE_PROPERTY_KEY)+"'");
			}
			/* Extract the reasoner's properties name */
			String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
			/* Use the property source name to store the properties. */
			PropertiesUtil.save(reasonerProps, propSource);
			/* Push the current reasoner status */
			pushProperties();
			break;
		// System settings are handed to MainConfig; the reasoner's own session is not touched.
		case SYSTEM:
			MainConfig.updateProperties(newProps);
			break;
		}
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
	 * Does not use an values here.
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
	 * Iterate through all reachability status groups and provide the reasoners current version
	 * of estimated status.
	 * 
	 * @return
	 * 	All reachability status instances, combined
	 * the reasoners currently estimated ones
	 * 
	 */
	public final Map<ReachabilityGroup, ReachabilityStatus> getEstimatedReachability(){
		Map<ReachabilityGroup, ReachabilityStatus> result = new HashMap<ReachabilityGroup, ReachabilityStatus>();
		// Every group is present in the result, even those with no status, which appear as
		// NOT_CALCULATED.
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
	 * 	the reasoners currently estimated status instance
	 * 
	 */
	public final ReachabilityStatus getEstimatedReachability(ReachabilityGroup group){
		ReachabilityStatus result = ReachabilityStatus.NOT_CALCULATED;
		if(lastFeedback.containsKey(group)){
			long diff = System.currentTimeMillis()-lastFeedback.get(group);
			String limit = reasonerProps.getProperty(DroolsBasedEngine.MIND_FEEDBACK_KEY);
			// The limit is read from REASONING_ENGINE_MIND_FEEDBACK and compared against a
			// difference in milliseconds. For example, with a limit of 60000, feedback given 30000
			// ms ago wins over the rules' status; feedback given 61000 ms ago is dropped.
			if(diff <= ProjectUtil.convertString(limit, Long.class)){
				result = userFeedback.get(group);
			} else{
				/* In case the last user reported reachability status is too old, remove it from the system */
				userFeedback.remove(group);
				lastFeedback.remove(group);
			}
		} 
		/* In case there was no status calculated, check the previous saved ones */
		if(result.equals(ReachabilityStatus.NOT_CALCULATED) && memoryStatus.containsKey(group)){
			result = memoryStatus.get(group);
		} 
		return result;
	}

	/**
	 * Handle the user's feedback in here. Add the users group and status according to the received 
	 * evaluation. Update last received timestamp to evaluate user input validity
	 * 
	 * @param group
	 * 		The systems reachability group the user changed
	 * @param status
	 * 		The user's evaluated group status
	 */
	public final void handleFeedback(ReachabilityGroup group, ReachabilityStatus status){
		// The timestamp is stored alongside the status; getEstimatedReachability uses it to let
		// the feedback expire.
		lastFeedback.put(group, System.currentTimeMillis());
		userFeedback.put(group, status);
	}

	/**
	 * Print all interesting information to the output.
	 * Currently displayed: parameters, rules file content, internal memory and reasoners running time
	 */
	public final void dump(){
		/* BEGIN CALCULATE RUNNING TIME */

		/* Since it is easier to work with the taking time unit seconds, calculate all necessary values */ 
		long millsInASecond = Seconds.ONE.toStandardDuration().getMillis();
		long millsInAMinute = Minutes.ONE.toStandardDuration().getMillis();
		long millsInAnHour = Hours.ONE.toStandardDuration().getMillis();
		/* The format should be selected in a manner, where the displayed value does not reach over the 3rd digit after the floating point */
		int secondsInAMinute = Minutes.ONE.toStandardSeconds().getSeconds();
		/* String value of a timestamp for human readable form */
		Date date = new Date(startingAt);
		/* Initiate a new temporal timestamp, having the running time as value */
		long sinceTmp = System.currentTimeMillis()-startingAt;
		/* Running time, as string value */
		String since = "";

		/*
		 *  Start comparing by highest units:
		 *  Timestamp value is smaller than 2 of its highest counterpart, than the lower unit is the best fit
		 */
		if(sinceTmp < millsInASecond*2){
			since = sinceTmp+" milliseconds";
		} else if(sinceTmp/millsInASecond < (secondsInAMinute+secondsInAMinute/2)){
			since = new DecimalFormat("#.###").format((double)sinceTmp/millsInASecond)+" seconds";
		} else if(sinceTmp/millsInAMinute < secondsInAMinute){
			since = new DecimalFormat("#.###").format((double)sinceTmp/millsInAMinute)+" minutes";
		} else{
			since = new DecimalFormat("#.###").format((double)sinceTmp/millsInAnHour)+" hours";
		}

		/* END CALCULATE RUNNING TIME */
		List<String> info = new ArrayList<String>();

		info.add("");
		info.add("<<<<<<<<<< JBoss Drools Based Reasoning Engine >>>>>>>>>>");
		info.add("");
		info.add("'''''''''''''''''''''''''''''''''''''''''''''''''''''''''");
		info.add("' Engine started at "+date.toString());
		info.add("' Running for "+since);
		info.add("' Wrapper engine by:	Jane Doe <jane.doe@mail.example>");
		info.add("' 	 Institute:	HAW Hamburg - Hochschule für angewandte Wissenschaften");
		info.add("' 	 Version:	2013.42");
		info.add("'''''''''''''''''''''''''''''''''''''''''''''''''''''''''");
		info.add("' Properties '");
		info.add("''''''''''''''");
		if(reasonerProps != null){
			for(String key : reasonerProps.stringPropertyNames()){
				info.add(key+" = "+ reasonerProps.getProperty(key));
			}
		} else{
			info.add("!! no properties defined !!");
		}
		info.add("");
		info.add("''''''''''''''''''''");
		info.add("' Registered Facts '");
		info.add("''''''''''''''''''''");

		// Every fact currently in the working memory is listed with its class name.
		if(memory != null){
			for(Object fact : memory.getObjects()){
				info.add("<" + fact.getClass().getName() + ">\t" + fact.toString());
			}
		}
		info.add("");
		info.add("''''''''''''''''''''''");
		info.add("' Registered Globals '");
		info.add("''''''''''''''''''''''");
		for(String glob : new String[]{"REASONER", "ACCESS_KEY"}){
			// Without a working memory every global shows as undefined.
			Object value = memory != null ? memory.getGlobal(glob) : null;
			if(value != null){
				/* The access key authenticates the rules and is kept out of the output */
				info.add("<"+glob+">\t"+("ACCESS_KEY".equals(glob) ? "********" : value.toString()));	
			} else{
				info.add("<"+glob+">	undefined");
			}				
		}

		info.add("");
		info.add("''''''''''''''''''''''''''''''''''");
		info.add("' Last Known Reachability Status '");
		info.add("''''''''''''''''''''''''''''''''''");
		for(Entry<ReachabilityGroup, ReachabilityStatus> entry : memoryStatus.entrySet()){
			info.add("<"+entry.getKey()+">\t"+entry.getValue());
		}

		info.add("");
		info.add("'''''''''''''''''''''''''''");
		info.add("' Last Drools Rule source '");
		info.add("'''''''''''''''''''''''''''");
		/* Load default rules */
		String []files = new String[]{
				ReasonerConfig.get("REASONING_ENGINE_DEFAULT_SOURCE"),
				ReasonerConfig.get("REASONING_ENGINE_RULE_SOURCE")
		};
		// The content of both the default and the rule source files is printed with numbered
		// lines.
		String lnos = "";
		for(String file : files){
			info.add(file);
			int lno = 0;
			for(String line : ExternFileUtil.getContentLines(file)){
				// Each line number is padded with one extra space per threshold it is below, so
				// the rule text lines up. A single-digit number gets three extra spaces.
				lnos ="<"+(++lno)+"> ";
				if(lno<10){ lnos += " ";}
				if(lno<NumericalConstants.HUNDRED){ lnos += " ";}
				if(lno<NumericalConstants.THOUSAND){ lnos += " ";}
				info.add(lnos + line);
			}
			info.add("");
		}

		/* Data is prepared, push the data to the output */
		for(String line : info){
			OutputUtil.info(line);
		}
	}

	/**
	 * Defining that Drools Based Reasoner as the application to run.
	 * Will pass this reference to the ReasonerAgent, which will be responsible to maintain the interlace between the outer world and inner workings.
	 * 
	 * @param args
	 * 		Any arguments defined during execution
	 * 
	 * @see ReasonerAgent
	 */
	public static void main(String[] args){
		/* Disable the pre-definded logger */
		Logger.getRootLogger().removeAllAppenders();
		new ReasonerAgent(new DroolsBasedEngine());
	}

}
