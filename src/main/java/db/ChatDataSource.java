/*
 * Formats the current instant as a UTC timestamp whose fixed width lets two stamps compare
 * correctly as plain strings.
 */
package db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatDataSource {
	/**
	 * The current time in SQLite's TIMESTAMP form, yyyy-MM-dd HH:mm:ss in UTC, as CURRENT_TIMESTAMP
	 * gives it.
	 */
	public static String getCurrentServerTime(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Without this the default zone would shift the text.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
