/*
 * Turns the map page's load events into Map34632's refresh spinner and location flow.
 * onPageStarted marks the page as loading and shows progress; onPageFinished resets
 * awaitingFirstFix so the next fix is taken as a first fix, clears the loading flag, and then
 * either asks for the location permissions or starts updates, before collapsing the spinner.
 */
package us.belberen.angolamaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Custom client that retrieves location upon content load.
 */
final class MapPageClient extends WebViewClient {

    MapPageClient(Map34632 activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
        // Set before showRefreshProgress so an options menu created later during the load still
        // shows progress.
        activity.pageLoading = true;
        activity.showRefreshProgress();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Every finished load, including a reload from the refresh item, starts again with a
        // coarse first fix that is stored without a marker refresh.
        activity.awaitingFirstFix = true;
        activity.pageLoading = false;
        if (activity.locationEnabled) {
            // Same permission steps as the page's refreshCurrentLocation: request code 1 leads to
            // Map34632.onRequestPermissionsResult, and the rationale dialog's listeners either
            // request again or hide the location drawing.
            if ((ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // explain why the permission is needed before asking for it again
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String explanation = activity.getString(R.string.location_permission_request);
                    RationaleClickListener rationaleClickListener = new RationaleClickListener(activity);
                    RationaleCancelListener rationaleCancelListener = new RationaleCancelListener(activity);
                    // rationale dialog with the explanation, an OK and a Cancel button and a cancel listener
                    new AlertDialog.Builder(activity)
                            .setMessage(explanation)
                            .setPositiveButton(android.R.string.ok, rationaleClickListener)
                            .setNegativeButton(android.R.string.cancel, rationaleClickListener)
                            .setOnCancelListener(rationaleCancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(activity,
                            Map34632.locationPermissions, 1);
                }
            } else {
                activity.startLocationUpdates();
            }
        }
        // refreshItem is null until the options menu has been created.
        if (null != activity.refreshItem)
            MenuItemCompat.collapseActionView(activity.refreshItem);
    }

    /* native fields */
    private Map34632 activity;
}
