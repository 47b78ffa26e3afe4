/*
 * Turns a score counted in hundredths of a second into "MM:SS:CC" text, and turns zero into an
 * empty string.
 */
package com.rennenia.shakingsoda;

import java.util.concurrent.TimeUnit;

public class UnitFormatter {
	public static String formatScoreToString(int score){
		if(score == 0){
			return "";
		}
		// Example: 6123 becomes 61230 ms, which is 1 minute, 1 second and 230 ms, so the result is
		// "01:01:23".
		long milliseconds = score*10;
		long millHours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long millMinutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.HOURS.toMillis(millHours));
		long millSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds - TimeUnit.HOURS.toMillis(millHours)- TimeUnit.MINUTES.toMillis(millMinutes));
		long millHunderds = (TimeUnit.MILLISECONDS.toMillis(milliseconds - TimeUnit.HOURS.toMillis(millHours) - TimeUnit.MINUTES.toMillis(millMinutes) - TimeUnit.SECONDS.toMillis(millSeconds)))/10;
        return String.format("%02d:%02d:%02d", millMinutes,millSeconds,millHunderds);
	}
}
