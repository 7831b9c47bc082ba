/*
 * Reads the next event from a configured Google calendar and reports its start and end as a
 * two-value sensor reading; main builds this adapter through the factory and hands it to an agent.
 * The calendar hook is created once in the constructor from local credentials and reused for every
 * reading.
 */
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

public class GoogleCalendarAdapter extends Sensor implements SensorAdapter {
	private GoogleCalendarHook calendar = null;
	
	public GoogleCalendarAdapter(ReasonerDimension dimension) {
		super(dimension);
		calendar = new GoogleCalendarHook(getLocalConf("GOOGLE_USER"), getLocalConf("GOOGLE_PASSWORD"));
	}

	@Override
	public final SensorData getSensorOutput() {	
		DateTime now = new DateTime(System.currentTimeMillis());
		// Asks for at most one event, searching from the current time onward.
		List<CalendarEventEntry> entries = calendar.getEvents(getLocalConf("GOOGLE_CALENDAR"), 1, now, null, null);
		
		if (!entries.isEmpty()) {
			// Only the first time slot of the first entry is used; DateTime values are epoch
			// milliseconds, stored here as doubles.
			double start = entries.get(0).getTimes().get(0).getStartTime().getValue();
			double end   = entries.get(0).getTimes().get(0).getEndTime().getValue();
			
			double[] data = new double[]{start, end};
			return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), data);
		}
	    // No upcoming event yields null rather than a reading.
	    return null;
	}
	
	public static void main(String[] args) {
		// Clears every root-logger appender before the adapter is built.
		Logger.getRootLogger().removeAllAppenders();
    	SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(GoogleCalendarAdapter.class.getSimpleName(), ReasonerDimension.calendar);
    	// The factory has logged why it could not build the adapter; there is no agent to run then.
    	if (sa != null) {
    		new SensorAgent(sa);
    	}
	}
}
