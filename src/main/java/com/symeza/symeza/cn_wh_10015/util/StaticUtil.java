/*
 * Mutable static counters for location-update errors; they stay at zero until CoreService changes
 * them.
 */
package com.symeza.symeza.cn_wh_10015.util;

public class StaticUtil {
	public static long lastTimeForUpdateLocationError = 0;
	public static int update_location_error_sound_played_count = 0;
}
