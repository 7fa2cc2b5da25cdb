/*
 * Stand-in for the interstitial ad network: there is none here. No ad loads or shows, and the
 * pending action runs at once, as after an interstitial that was never shown.
 */
package us.belberen.angolamaps;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean canShowFor(Activity pActivity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected void load() {
	}

	@Override
	protected boolean isShowing() {
		return false;
	}

	@Override
	protected boolean onInterstitialReady() {
		return false;
	}

	@Override
	protected int getState() {
		return PendingActionTiming.AFTER_SHOW;
	}
}
