package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.tools.googleCalendar.enumeration.CalendarRequestType;
import de.mirator.reachability.tools.googleCalendar.json.JsonGoogleCalendarRequest;
import de.mirator.reachability.tools.googleCalendar.json.JsonGoogleCalendarResult;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import org.apache.log4j.Logger;

/**
 * Adapter class for the google calendar api
 * Reads the next events of the configured calendar from the hook server with the corresponding hook client
 * 
 */
public class GoogleCalendarHookAdapter extends Sensor implements SensorAdapter{

	/**
	 * Sets the observed dimension
	 * 
	 * @param dimension Dimension that is observed
	 */
	public GoogleCalendarHookAdapter(ReasonerDimension dimension) {
		
		super(dimension);

	}

	@Override
	public final SensorData getSensorOutput() {
		
		//Send request to widget hook
		JsonGoogleCalendarRequest req = sendRequest();
		
		//Create gson for json conversion
		Gson gson = new Gson();
		String json = null;
		JsonGoogleCalendarResult msgObj = null;

		int counter = 0;
		int limit = Integer.valueOf(getLocalConf("WAITING_RETRY_LIMIT"));
		
		// Polls at most WAITING_RETRY_LIMIT times, each after WAITING_DELAY_TIME ms. The config is
		// parsed again on every pass, and a missing or non-numeric value throws. With a limit of 3
		// and a delay of 500, the wait is at most about 1.5 s.
		while(json==null && counter++ < limit){

			//Wait a time to check if other components were faster
			try {
				sleep(Long.valueOf(getLocalConf("WAITING_DELAY_TIME")));
			} catch (InterruptedException e) {
				// An interrupt only logs and the loop continues; the interrupt flag is not
				// restored.
				OutputUtil.error("[InterruptedException] " +  e.getMessage() );
			}

			//Check topic for value
			json = ConnectionUtil.getMessageOnTopic(getResultTopic());
			
			//If there is an json object
			if(json!=null){
				
				// Messages carrying another requestId are consumed and discarded. Replies meant
				// for other requesters are lost to them, not requeued.
				msgObj = gson.fromJson(json, JsonGoogleCalendarResult.class);
				
				//if this is not the answer for this sensor and request
				if (!msgObj.requestId.equals(req.Id)){
					//Set to null for new try
					json = null;
					msgObj = null;
				}
				
			}
			
		}
		
		//If we got a result in the time
		if (msgObj != null){

			// A reading is produced from the first event whenever at least one comes back. Zero
			// events return null.
			if(msgObj.amount >= 1){
			
				double start = msgObj.events.get(0).startTime.getValue();
				double end   = msgObj.events.get(0).endTime.getValue();
				
				double[] data = {start, end};
				
				return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), data);
				
			}
			else{
				return null;
			}
			
		}
		else{
			return null;
		}
		
	}

	/**
	 * Sends a request method for a json request to the google calendar widget
	 * 
	 * @return req
	 */
	private JsonGoogleCalendarRequest sendRequest() {
		
		JsonGoogleCalendarRequest req = new JsonGoogleCalendarRequest();
		
		// The sensor ID is the correlation key matched against requestId in the reply.
		req.Id = this.getID();
		req.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
		req.requestType = CalendarRequestType.NEXT;
		req.amount = 2;
		
		// The request is published before polling starts, so a reply that arrives early is still
		// found on the first check.
		ConnectionUtil.setMessageOnTopic(getRequestTopic(), req);
		
		return req;
		
	}

	public static void main(String[] args) {
		 
		Logger.getRootLogger().removeAllAppenders();
		
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(GoogleCalendarHookAdapter.class.getSimpleName(), ReasonerDimension.calendar);
		
		new SensorAgent(sa);
		
	}

}
