/*
 * Shows a map page from the app's assets in a WebView and gives the page the device location
 * through a JavaScript bridge. When a page load finishes, the activity checks the location
 * permissions, asks the user for them if needed, and starts a one-shot coarse location request.
 * Later requests from the page use fine accuracy. Fixes are kept in currentLocation, which the
 * bridge methods read, and the page is told through javascript: URLs whether to redraw its marker
 * or hide the location. The awaitingFirstFix flag decides both the accuracy used and whether a fix
 * is reported to the page.
 */
package us.belberen.angolamaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map34633 extends AndromoActivity implements LocationListener {
    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * needs every one granted before starting updates.
     */
    static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance shares it; here it is used only to answer isParentReachable.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first; expanding its action view
     * marks a page load in progress.
     */
    MenuItem refreshMenuItem;
    int activityId = -1;
    private int lastState = -1;
    WebView webView = null;
    /**
     * Holds the last known or last received fix; it is written on the main thread and read by the
     * bridge methods, which the WebView calls on a background thread.
     */
    private Location currentLocation = null;
    private LocationManager locationManager = null;

    /**
     * Gates every location path in this class: permission checks, update requests, fix handling
     * and the bridge methods.
     */
    boolean locationEnabled = true;
    /**
     * True selects coarse accuracy and makes the next fix be stored silently; false selects fine
     * accuracy and makes fixes reported to the page.
     */
    boolean awaitingFirstFix = true;
    /**
     * Lets onCreateOptionsMenu restore the loading indicator if the menu is built after
     * onPageStarted has already run.
     */
    boolean pageLoading = false;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34633_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the id has not been set yet, so it is assigned only once per instance.
        if (activityId == -1) {
            activityId = ActivityIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.Map34633_activity_title);
        webView = findViewById(R.id.webViewMap);
        if (null != webView) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page reaches JavaScriptInterface through a global object with this name;
            // JavaScript must be enabled above for that to work.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    updateRefreshState();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each load, including a reload from the refresh item, starts again with a
                    // silent coarse fix before the page asks for a fine one.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    checkLocationPermission();
                    if (null != refreshMenuItem) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

            });

            // Loading this packaged page fires the client callbacks above.
            webView.loadUrl("file:///android_asset/Map34633/map.html");
        }

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        if (null != webView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes any open marker popup on the page; this callback runs only for
                    // changes the activity handles without being recreated.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    protected final void updateRefreshState() {
        if (null != refreshMenuItem) {
            // Shows the loading state; onPageFinished collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);

        // The menu can be created after onPageStarted already ran, so the loading state is applied
        // here too.
        if (pageLoading) {
            updateRefreshState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            // Reloading fires onPageStarted and onPageFinished again, which resets
            // awaitingFirstFix and checks the permissions again.
            webView.reload();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop here so no fixes arrive in the background.
        callWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the WebView is resumed; location updates start again when the page finishes loading
        // or calls refreshCurrentLocation.
        callWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    public class JavaScriptInterface {

        @android.webkit.JavascriptInterface
        public double getLatitude() {
            // The field is copied once so the null check and the read use the same object even if
            // a fix arrives in between. Returning 0.0 with no fix means isLocationAvailable is
            // what tells that case apart from a real zero coordinate.
            final Location location = currentLocation;
            return locationEnabled && null != location ?
                    location.getLatitude() : 0.0;
        }

        @android.webkit.JavascriptInterface
        public double getLongitude() {
            // Same pattern and 0.0 fallback as getLatitude.
            final Location location = currentLocation;
            return locationEnabled && null != location ?
                    location.getLongitude() : 0.0;
        }

        @android.webkit.JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls this on its own thread; dialogs and location requests need the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationEnabled) {
                        // Clearing the flag before the check makes the request use fine accuracy
                        // and makes the resulting fix reach the page through
                        // refreshCurrentLocationMarker.
                        awaitingFirstFix = false;
                        checkLocationPermission();
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Lets the page cancel a pending request.
                stopLocationUpdates();
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isLocationAvailable() {
            // Becomes true only once startLocationUpdates found a cached fix or onLocationChanged
            // stored one.
            return locationEnabled && null != currentLocation;
        }

        @android.webkit.JavascriptInterface
        public boolean isNavigationAppAvailable(final double endLatitude, final double endLongitude) {
            boolean available = false;
            if (locationEnabled) {
                // For example, 1.5 and 2.25 give "google.navigation:q=1.5,2.25". Coordinates go
                // through Double.toString, so values below 0.001 in magnitude come out in exponent
                // form, such as 1.0E-4.
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
                        + endLatitude + "," + endLongitude));
                final List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(navigationIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // MATCH_DEFAULT_ONLY counts only activities that accept the default category,
                // which startActivity adds to implicit intents.
                available = resolveInfo.size() > 0;
            }

            return available;
        }

        @android.webkit.JavascriptInterface
        public void navigateToLocation(final double endLatitude, final double endLongitude) {
            if (locationEnabled) {
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
                        + endLatitude + "," + endLongitude));
                // Builds the same URI that isNavigationAppAvailable checks, so the page can use
                // that call to know whether some activity will handle this one.
                startActivity(navigationIntent);
            }
        }

    }

    private void callWebViewMethod(String name) {
        if (null != webView) {
            try {
                // getMethod finds only public methods with no parameters. A missing name, an
                // access failure or an exception inside the call is ignored, so the call becomes a
                // no-op.
                Method method = WebView.class.getMethod(name);
                if (null != method) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private void stopLocationUpdates() {
        if (locationEnabled) {
            if (null != locationManager) {
                // locationManager stays null until startLocationUpdates runs, so before then there
                // is nothing to remove.
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the one both requestPermissions calls in checkLocationPermission use; any
        // other code goes to the superclass.
        if (requestCode == 1) {
            // An empty result array, as from an interrupted request, counts as denied, and any
            // single non-granted entry also denies.
            boolean allResultsGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allResultsGranted = false;
                    break;
                }
            }
            if (allResultsGranted) {
                startLocationUpdates();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tells the page to drop its location display when permission is refused.
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                Criteria criteria = new Criteria();
                // Coarse accuracy serves the silent first fix after a page load; fine accuracy
                // serves a refresh the page asked for.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered; if none matches, the result is null, no
                // updates are requested and currentLocation is left unchanged.
                String provider = locationManager.getBestProvider(criteria, true);

                if (null != provider) {
                    // Zero minimum time and distance ask for fixes as often as the provider gives
                    // them; onLocationChanged stops them after one fix is handled.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    // Seeds currentLocation right away so the bridge can answer before any
                    // callback. The value is null when the provider has no cached fix; otherwise
                    // it becomes the baseline the next fix is compared against.
                    currentLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled) {
            if (null != location) {
                // First-fix mode stores the fix and stops without notifying the page, which reads
                // it later through getLatitude, getLongitude or isLocationAvailable.
                if (awaitingFirstFix) {
                    currentLocation = location;
                    stopLocationUpdates();
                    awaitingFirstFix = false;
                } else {
                    if (null != webView) {
                        // With no earlier fix to compare against, this one is taken and the page
                        // redraws its marker.
                        if (null == currentLocation) {
                            currentLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                                // Accuracy is a radius in metres, so smaller is better. The
                                // difference is truncated toward zero before the sign test, so a
                                // new fix must be at least 1 metre better. For example, 10.0
                                // against 13.5 gives -3.5, truncated to -3, so the fix is
                                // replaced; 12.7 against 13.5 gives -0.8, truncated to 0, so the
                                // old fix is kept.
                                boolean updateLocation =
                                        (int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0;
                                if (updateLocation) {
                                    currentLocation = location;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The page is still notified, with false, because
                                            // currentLocation kept the older fix.
                                            webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                        }
                                    });
                                }
                            } else {
                                // When either fix lacks an accuracy value, the two cannot be
                                // compared, so the newest fix wins.
                                currentLocation = location;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            }
                        }
                        // Each fix handled here ends the request, so every refresh from the page
                        // is one-shot.
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * The provider status callbacks are left empty; only onLocationChanged affects state.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void checkLocationPermission() {
        if (locationEnabled) {
            // Both fine and coarse permissions must be granted; missing either one leads to a
            // request for both.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                // The rationale check is true when the user denied before without choosing not to
                // be asked again, and in that case a dialog explains the request first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The system's answer arrives in
                                            // onRequestPermissionsResult with code 1.
                                            ActivityCompat.requestPermissions(Map34633.this,
                                                    locationPermissions,
                                                    1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Declining in the dialog hides the location on the
                                            // page, the same as a refused permission.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    webView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                            break;
                                    }
                                }
                            };
                    final DialogInterface.OnCancelListener onCancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog without pressing a button is handled
                                    // like Cancel.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                }
                            };
                    final AlertDialog alertDialog =
                            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                    .setOnCancelListener(onCancelListener)
                                    .create();
                    alertDialog.show();
                } else {
                    // When no rationale is needed the request goes out directly; if the user
                    // earlier chose not to be asked again, the system reports a denial without
                    // showing anything.
                    ActivityCompat.requestPermissions(Map34633.this, locationPermissions, 1);
                }
            } else {
                // With both permissions already granted, updates start at once, with the accuracy
                // chosen by awaitingFirstFix.
                startLocationUpdates();
            }
        }
    }

}
