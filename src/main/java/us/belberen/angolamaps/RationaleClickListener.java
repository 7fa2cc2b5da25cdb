package us.belberen.angolamaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Custom button click listener for the location request rationale dialog.
 */
final class RationaleClickListener implements DialogInterface.OnClickListener {

    /**
     * One instance serves both dialog buttons, and which tells them apart.
     */
    RationaleClickListener(Map34632 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {

            // Asks again with request code 1, the code Map34632.onRequestPermissionsResult
            // handles.
            case DialogInterface.BUTTON_POSITIVE:
                // yes button clicked
                ActivityCompat.requestPermissions(activity,
                        Map34632.locationPermissions, 1);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                // do nothing
                break;

            // Declining leaves permissions unrequested, so the page hides its location drawing,
            // the same result as a denied request.
            case DialogInterface.BUTTON_NEGATIVE:
                // no button clicked; tell JavaScript to hide the location drawing
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                break;
        }
    }

    /* native fields */
    private Map34632 activity;
}
