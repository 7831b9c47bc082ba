/*
 * Holds one timed sensor reading: a type, a value and a time in minutes. Readings are parsed from
 * text and ordered by their time. fromFile splits each line on '|' into items and each item on ','
 * into type, value and time. It keys the result map by time, so a later item with the same minute
 * replaces an earlier one. A reading converts to a JSON object that carries only its type and
 * value, and it prints with its time formatted as hours and minutes.
 */
package de.mirator.reachability.tools.feeder;

import de.mirator.reachability.tools.feeder.json.JsonSensorDataFeederItem;
import de.mirator.reachability.util.ExternFileUtil;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Hours;

public class SensorDataFeederItem implements Comparable<SensorDataFeederItem>, Cloneable {

    public static final String DATA_SEPARATOR_CHAR = ",";

    /**
     * This is a regex because String.split takes a pattern, and the backslash escapes '|', which
     * would otherwise be an alternation matching the empty string.
     */
    public static final String LINE_SEPARATOR_CHAR = "\\|";

    private String type = null;
    private String value = null;
    private int time = 0;

    public SensorDataFeederItem(String typeIn, String valueIn, int timeIn) {
        type = typeIn;
        value = valueIn;
        time = timeIn;
    }

    /**
     * Expects at least three comma-separated fields, and extra fields are ignored. Fewer than
     * three throws ArrayIndexOutOfBoundsException, and a time that is not a plain decimal integer
     * throws NumberFormatException.
     */
    public static SensorDataFeederItem fromString(String storyLine) {
        String[] parts = storyLine.split(DATA_SEPARATOR_CHAR);
        return new SensorDataFeederItem(parts[0], parts[1], Integer.parseInt(parts[2], 10));
    }

    public static Map<Integer, SensorDataFeederItem> fromFile(String filePath) {
        Map<Integer, SensorDataFeederItem> result = new HashMap<>();
        // A missing file yields an empty map.
        if (ExternFileUtil.exists(filePath)) {
            for (String line : ExternFileUtil.getContentLines(filePath)) {
                for (String item : line.split(LINE_SEPARATOR_CHAR)) {
                    if (!item.trim().isEmpty()) {
                        SensorDataFeederItem data = fromString(item);
                        result.put(data.getTime(), data);
                    }
                }
            }
            return result;
        }
        return result;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    public final int getTime() {
        return time;
    }

    public final JsonSensorDataFeederItem toJsonObject() {
        JsonSensorDataFeederItem json = new JsonSensorDataFeederItem();
        json.SensorType = type;
        json.SensorValue = value;
        return json;
    }

    private String getRealTime() {
        return getStringTime(time);
    }

    @Override
    public final String toString() {
        return new StringBuilder("[").append(getRealTime()).append("] ").append(type).append(" (").append(value)
                .append(")").toString();
    }

    /**
     * @param timeInMinutes Time in minutes.
     */
    public static final String getStringTime(int timeInMinutes) {
        // With 60 minutes per hour, 125 minutes splits into 2 hours and 5 minutes and prints as
        // "02:05". Hours above 99 just print more digits.
        int minsPerHour = Hours.ONE.toStandardMinutes().getMinutes();
        int mins = timeInMinutes % minsPerHour;
        int hrs = (timeInMinutes - mins) / minsPerHour;
        String result = "";
        if (hrs < 10) {
            result += "0";
        }
        result += hrs + ":";

        if (mins < 10) {
            result += "0";
        }
        result += mins;
        return result;
    }

    @Override
    public final int compareTo(SensorDataFeederItem other) {
        if (other == null) {
            return -1;
        }
        return Integer.valueOf(this.time).compareTo(Integer.valueOf(other.time));
    }

    @Override
    public final SensorDataFeederItem clone() {
        return new SensorDataFeederItem(this.type, this.value, this.time);
    }
}
