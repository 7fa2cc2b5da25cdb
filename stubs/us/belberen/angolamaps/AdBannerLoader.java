/*
 * Stand-in for the ad network behind the banner: there is none here. It shows no ad; it only
 * keeps the banner area it was last handed and counts the reloads, so the app's code runs as
 * it would.
 */
package us.belberen.angolamaps;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {

	/** The banner area last handed in */
	static LinearLayout bannerLayout;

	/** How often the ads were reloaded */
	static int reloads;

	private AdBannerLoader() {}

	/** Loads the banner into the layout: no ad network here, so nothing shows */
	public static void loadBanner(Activity pActivity, LinearLayout pLayout) {
		bannerLayout = pLayout;
	}

	/** Reloads the ads: no ad network here, so nothing shows */
	public static void reload() {
		reloads++;
	}
}
