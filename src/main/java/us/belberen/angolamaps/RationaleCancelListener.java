package us.belberen.angolamaps;

import android.content.DialogInterface;

/**
 * Custom cancellation listener for the location request rationale dialog.
 */
final class RationaleCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Handles dismissal without a button, such as back or a touch outside.
     */
    RationaleCancelListener(Map34632 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // tell JavaScript to hide the location drawing
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Cancelling has the same effect as the negative button.
                activity.mapView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }

    /* native fields */
    private Map34632 activity;
}
