package us.belberen.angolamaps;

import android.app.Activity;

/**
 * Gives each screen an id: the next number of one process-wide count.
 */
public final class ActivityIdProvider {

	private static int nextId = 0;

	private ActivityIdProvider() {}

	public static synchronized int getActivityId(Activity pActivity) {
		return nextId++;
	}
}
