package de.mirator.reachability.sensor.adapter;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.tools.googleCalendar.GoogleCalendarHook;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Adapter class for the google calendar api
 * Reads the next event of the configured calendar
 * 
 */
public class GoogleCalendarAdapter extends Sensor implements SensorAdapter{

	private GoogleCalendarHook calendar = null;
	
	/**
	 * Sets the observed dimension and initialises the google api
	 * 
	 * @param dimension Dimension that is observed
	 */
	public GoogleCalendarAdapter(ReasonerDimension dimension) {
		
		super(dimension);
		
		// The credentials are read once at construction, so changing the local config later does
		// not reach this hook.
		this.calendar  = new GoogleCalendarHook(this.getLocalConf("GOOGLE_USER"), 
												this.getLocalConf("GOOGLE_PASSWORD"));
		
	}

	@Override
	public final SensorData getSensorOutput() {
		
		DateTime now = new DateTime(System.currentTimeMillis());
		
		// Asks for at most one event starting from now. The two null arguments leave the other
		// filters of the hook unset.
		List<CalendarEventEntry> entries = calendar.getEvents(this.getLocalConf("GOOGLE_CALENDAR"), 1, now, null, null);
		
		// No upcoming event yields null, not an empty reading.
		if (!entries.isEmpty()) {
			
			// Only the first time slot of the first event is used. Both values are milliseconds
			// from the epoch carried as doubles, for example {start, end} = {1700000000000.0,
			// 1700003600000.0}.
			double start = entries.get(0).getTimes().get(0).getStartTime().getValue();
			double end   = entries.get(0).getTimes().get(0).getEndTime().getValue();
			
			double[] data = {start, end};
			
			return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), data);
		}
		else {
			return null;
		}
	}

	public static void main(String[] args) {

		Logger.getRootLogger().removeAllAppenders();
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(GoogleCalendarAdapter.class.getSimpleName(), ReasonerDimension.calendar);
		
		// The factory has logged why it could not build the adapter; there is no agent to run then.
		if (sa != null) {
			new SensorAgent(sa);
		}
		
	}

}
