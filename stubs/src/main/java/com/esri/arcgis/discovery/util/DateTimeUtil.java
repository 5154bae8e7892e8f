// Stand-in for the platform's date helper (com.esri.arcgis.discovery.util.DateTimeUtil): only the members the backup/restore tool calls.
package com.esri.arcgis.discovery.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {
    /** The time in milliseconds as a date and time in the local zone, with the zone. */
    public static String getFormattedZonedDateTime(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
                .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
