package us.belberen.angolamaps;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: lays out the content, sets up the toolbar and joins the interstitial
 * helper to the screen's life.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Checks whether a screen's parent activity can be reached.
	 */
	public static class ParentChecker {

		/**
		 * True only when a class named in the screen's parent class names is an activity this app
		 * declares, other than the screen itself.
		 */
		public boolean isParentReachable(AndromoActivity pActivity, String pStyle) {
			for (String lClassName : pActivity.getParentClassNamesArray()) {
				if (lClassName.equals(pActivity.getClass().getName())) {
					continue;
				}
				try {
					pActivity.getPackageManager().getActivityInfo(new ComponentName(pActivity, lClassName), 0);
					return true;
				} catch (PackageManager.NameNotFoundException lNameNotFoundException) {
					// Not an activity of this app
				}
			}
			return false;
		}
	}

	// The app's one interstitial helper, shared by every screen
	static InterstitialHelperBase interstitialHelper;

	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isToolbarEnabled();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Pass on to base class
		super.onCreate(savedInstanceState);

		// Set the current view
		setContentView();

		// Show the toolbar, with Up only when the parent can be reached
		ActionBar lActionBar = getSupportActionBar();
		if (lActionBar != null) {
			if (isToolbarEnabled()) {
				lActionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				lActionBar.hide();
			}
		}

		// Join the interstitial helper
		if (interstitialHelper == null) {
			interstitialHelper = new InterstitialHelper();
		}
		interstitialHelper.onActivityCreated(this);

		// Load the ads once the screen is laid out
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** Sets the toolbar title */
	protected void setToolbarTitle(int pTitleId) {
		setTitle(pTitleId);
	}

	/** Runs once the screen is first laid out */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onResume() {
		super.onResume();
		interstitialHelper.onActivityResumed();
	}

	@Override
	public void onStop() {
		super.onStop();
		interstitialHelper.onActivityStopped(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			interstitialHelper.onActivityClosed();
		}
	}

	@Override
	public void onBackPressed() {

		// Close the screen through the interstitial helper
		interstitialHelper.showInterstitial(new Runnable() {
			public void run() {
				AndromoActivity.super.onBackPressed();
			}
		});
	}
}
