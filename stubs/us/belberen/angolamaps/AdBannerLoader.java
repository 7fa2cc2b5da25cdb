/*
 * Stand-in for the ad network behind the banner: there is none here. It shows no ad; it only
 * keeps the banner area it was last handed, so the screens' code runs as it would.
 */
package us.belberen.angolamaps;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {

	/** The banner area last handed in */
	static LinearLayout bannerLayout;

	private AdBannerLoader() {}

	/** Loads the banner into the layout: no ad network here, so nothing shows */
	public static void loadBanner(Activity pActivity, LinearLayout pLayout) {
		bannerLayout = pLayout;
	}

	/** Reloads the ads: no ad network here, so nothing happens */
	public static void reload() {
	}
}
