package us.belberen.angolamaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles the interstitial ad.
 */

public abstract class InterstitialHelperBase  {

	// Audio service receiver
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent) {

			// Check the intent
			if (pIntent == null || !"".equals(pIntent.getAction())) {

				// No matching intent, get out
				return;
			}

			// Get the intent action
			String lIntentAction = pIntent.getStringExtra("");
			// The extra must exactly match a PlaybackState constant name. A missing extra or any
			// other text makes valueOf throw.
			AudioService.PlaybackState lActionState = AudioService.PlaybackState.valueOf(lIntentAction);

			// Check the state
			switch (lActionState) {

				case Paused:
					// Check if audio is pending
					if (audioPending) {

						// Audio playing is pending, keep the item from the intent
						pendingAudioItem = pIntent.getParcelableExtra("");
						// Clearing the flag means only the first Paused broadcast after audio
						// became pending stores an item.
						audioPending = false;
					}
					break;

				case Playing:
					break;

				case Preparing:
					break;

				case Stopped:
					break;
			}
		}
	}

	/**
	 * These statics are shared by every helper instance and outlive any single activity.
	 */
	static LocalBroadcastManager localBroadcastManager;
	static AudioServiceReceiver audioServiceReceiver;
	static Context appContext;
	static AudioItem pendingAudioItem;
	static boolean audioPending;

	boolean enabled = true;
	private Runnable pendingAction;

	/**
	 * Shows interstitial when possible.
	 * @param pPendingAction The action to perform after the interstitial
	 * @return true if the interstitial is showing, false if not
	 */
	public final boolean showInterstitial(final Runnable pPendingAction) {

		// Save the pending action.
		pendingAction = pPendingAction;

		// Check if the pending action runs before the interstitial
		if (getState() == PendingActionTiming.BEFORE_SHOW) {

			// Run the pending action
			runPendingAction();

			// Reload the ads
			AdBannerLoader.reload();
		}

		// Check if an interstitial is showing
		boolean lInterstitialIsShowing = isShowing();
		// runPendingAction clears the action after running it. If the BEFORE_SHOW branch already
		// ran it, this call finds null, so the action runs at most once per call.
		if (!lInterstitialIsShowing || getState() == PendingActionTiming.AFTER_SHOW) {

			// Run the pending action
			runPendingAction();

			// Reload the ads
			AdBannerLoader.reload();
		}
		return lInterstitialIsShowing;
	}

	private void runPendingAction() {

		// Run the pending action
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared only after run returns, so a later resume or close cannot repeat it. If run
			// throws, the action stays set.
			pendingAction = null;
		}
	}

	protected void onActivityCreated(Activity pActivity) {

		// Register the audio service receiver once, when the first screen is created
		if (localBroadcastManager == null) {
			appContext = pActivity.getApplicationContext();
			localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, new IntentFilter(""));
		}
	}

	protected final void onActivityResumed() {

		// Check the current state
		if (getState() == PendingActionTiming.ON_RESUME || getState() == PendingActionTiming.ON_RESUME_OR_CLOSE) {

			// Run any pending action
			runPendingAction();
		}

		// Reload the ads
		AdBannerLoader.reload();
	}

	protected void onActivityStopped(Activity pActivity) {}

	protected final void onActivityClosed() {

		// Check the current state
		if (getState() == PendingActionTiming.ON_RESUME_OR_CLOSE) {

			// Run any pending action
			runPendingAction();
		}

		// Reload the ads
		AdBannerLoader.reload();
	}

	protected void dispose() {}

	protected abstract boolean canShowFor(Activity pActivity);
	protected abstract boolean isLoaded();
	protected abstract void load();
	protected abstract boolean isShowing();
	protected abstract boolean onInterstitialReady();
	/**
	 * The result is compared against the PendingActionTiming constants, so those constants must be
	 * ints.
	 */
	protected abstract int getState();
}
