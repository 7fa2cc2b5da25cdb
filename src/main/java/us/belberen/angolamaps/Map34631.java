/*
 * Shows a map page bundled with the app inside a WebView and supplies it with the device location.
 * onCreate loads the page; each time loading finishes, the location permissions are checked and,
 * once granted, a single location update is requested from the best enabled provider.
 * onLocationChanged stores the fix in currentLocation and calls JavaScript functions in the page
 * to redraw the location marker. The page in turn calls the bridge registered as "andromomap" to
 * read the coordinates, ask for a fresh fix, cancel a request or start navigation. The
 * awaitingFirstFix and pageLoading flags are shared by the lifecycle callbacks, the WebViewClient,
 * the menu and the bridge, and permission request code 1 links checkLocationPermission to
 * onRequestPermissionsResult.
 */
package us.belberen.angolamaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Map34631 class encapsulates the Map34631 activity map.
 */
@SuppressWarnings("synthetic-access")
public class Map34631 extends AndromoActivity implements LocationListener {

    ////////////////////////////////////////////////////////////
    // Private Fields
    ////////////////////////////////////////////////////////////

    // Activity id.
    int activityId = -1;
    @SuppressWarnings("unused")
    private int pendingState = -1;

    // Activity variables.
    static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Null when the layout has no R.id.webViewMap; onCreate then skips all WebView setup.
     */
    WebView mapView = null;
    /**
     * The fix the bridge reports to the page. It is written on location callbacks and by
     * startLocationUpdates, but read from the page's bridge thread.
     */
    private Location currentLocation = null;
    /**
     * Set only in startLocationUpdates, so stopLocationUpdates does nothing until updates have
     * been requested at least once.
     */
    private LocationManager locationManager = null;
    /**
     * Gates all location work and the bridge methods: when false, no updates are requested,
     * getters return 0 and the availability checks return false.
     */
    boolean locationEnabled = true;
    /**
     * True means the next fix is only a coarse warm-up that is stored silently. onPageFinished
     * sets it to true; onLocationChanged and the bridge's refreshCurrentLocation clear it.
     */
    boolean awaitingFirstFix = true;
    MenuItem refreshMenuItem;
    /**
     * Remembers that a page load is in progress, so a menu created after onPageStarted can still
     * show the indicator.
     */
    boolean pageLoading = false;

    // Reachability checker.
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();


    ////////////////////////////////////////////////////////////
    // Overridden Properties
    ////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }


    ////////////////////////////////////////////////////////////
    // Overridden Functions
    ////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();

        // The array comes from resources rather than code, so the parent list can change without
        // touching this class.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Map34631_activity_title); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        // The inflated layout must contain R.id.webViewMap and R.id.contentAdLayout, which
        // onCreate looks up.
        setContentView(R.layout.map_main);
    }


    ////////////////////////////////////////////////////////////
    // Overridden Active Constuctor Functions
    ////////////////////////////////////////////////////////////

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine our id
        if (activityId == -1) {
            activityId = ActivityIdProvider.getActivityId(this);
        }

        // set activity title
        setToolbarTitle(R.string.Map34631_activity_title);

        // create the map view
        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            // JavaScript must be on for the map page to run and to call the "andromomap" bridge.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page reaches JavaScriptInterface through a global JavaScript object named
            // "andromomap"; renaming it breaks every call the page makes.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The options menu may not exist yet at this point; onCreateOptionsMenu checks
                    // pageLoading and starts the indicator later.
                    pageLoading = true;
                    startRefreshIndicator();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each completed load, including a refresh from the menu, restarts the warm-up
                    // cycle: a coarse fix is taken silently before the page asks for a real one.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    checkLocationPermission();
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });
            // Loading this asset triggers the client callbacks above, which start the location
            // flow once the page is ready.
            mapView.loadUrl("file:///android_asset/Map34631/map.html");
        }

        // ad banner
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Asks the page to close any open info window after a configuration change.
                    // This relies on the page defining closeActiveInfoWindow.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    protected final void startRefreshIndicator() {
        // Does nothing before the menu is inflated. The action view is collapsed again in
        // onPageFinished.
        if (refreshMenuItem != null) {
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


    ////////////////////////////////////////////////////////////
    // Overridden Option Menu Functions
    ////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);

        // The item is kept so that the WebViewClient callbacks can expand and collapse it.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, so the indicator and the
                // permission and location cycle run once more.
                mapView.reload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    ////////////////////////////////////////////////////////////
    // Overridden State Functions
    ////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection. Location updates are removed here, but onResume
        // does not restart them; they restart only after a page load or a refreshCurrentLocation
        // call from the page.
        invokeWebViewMethod("onPause");

        // stop waiting for a location update.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }


    ////////////////////////////////////////////////////////////
    // Private Helper Functions
    ////////////////////////////////////////////////////////////

    private void invokeWebViewMethod(String methodName) {
        if (mapView != null) {
            try {
                // getMethod finds only public methods with no parameters. An unknown name throws
                // NoSuchMethodException, which is swallowed, so the call quietly does nothing.
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException e) {
                // Failed to call method
            } catch (IllegalAccessException e) {
                // Failed to call method
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    private void stopLocationUpdates() {
        if (locationEnabled && locationManager != null) {
            // Unregisters this activity as listener. Because onLocationChanged calls this after
            // the first accepted fix, each request yields at most one handled update.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // Starts false so that an empty grantResults array, as in an interrupted request,
                // counts as a denial.
                boolean allGranted = false;
                if (grantResults.length > 0) {
                    allGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (allGranted) {
                    // All requested permissions are granted, so start the fix now. With one or
                    // more denied, the page is told to hide its location feature.
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }

                break;
            }
            default: {
                // Codes other than 1 do not come from this class and are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Builds criteria from awaitingFirstFix: coarse accuracy for the warm-up fix, fine accuracy
     * once the page has asked for a refresh. getBestProvider with true considers only enabled
     * providers; if none matches it returns null and nothing is requested. The last known location
     * from that provider then overwrites currentLocation, possibly with null, so the page can show
     * something before the live update arrives.
     */
    final void startLocationUpdates() {
        if (locationEnabled) {
            // request updates from the best enabled provider
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // A minimum time of 0 and distance of 0 ask for updates as often as the
                    // provider gives them; the listener removes itself after the first one it
                    // handles.
                    locationManager.requestLocationUpdates(bestProvider, 0L, 0f, this);
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////
    // Overridden LocationListener Functions
    ////////////////////////////////////////////////////////////

    @Override
    public void onLocationChanged(Location location) {
        if (locationEnabled && location != null) {
            // The warm-up fix is stored without notifying the page, and updates stop here. The
            // page must call refreshCurrentLocation to get a marker.
            if (awaitingFirstFix) {
                // grab the first fix and stop listening
                currentLocation = location;
                stopLocationUpdates();
                awaitingFirstFix = false;
                return;
            }

            // Marker updates need the WebView. Each branch below ends with a single JavaScript
            // call, and updates stop afterwards.
            if (mapView != null) {
                // No earlier fix to compare with, for example when the provider had no last known
                // location, so the new one is accepted and the marker is redrawn.
                if (currentLocation == null) {
                    currentLocation = location;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                        // The difference in metres is truncated toward zero before the check. New
                        // 12.5 against current 30 gives (int) -17.5 = -17, so the new fix replaces
                        // the old one and the page gets true. New 29.5 against current 30 gives
                        // (int) -0.5 = 0, so the old fix is kept and the page gets false.
                        int accuracyDiff = (int) (location.getAccuracy() - currentLocation.getAccuracy());
                        if (accuracyDiff < 0) {
                            currentLocation = location;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // Accuracy can't be compared when either fix lacks it, so the newer fix
                        // wins unconditionally.
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }
                }

                // stop receiving location updates
                stopLocationUpdates();
            }
        }
    }

    /**
     * Required by LocationListener; provider status and enable or disable events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }


    ////////////////////////////////////////////////////////////
    // JavaScriptInterface
    ////////////////////////////////////////////////////////////

    @SuppressWarnings({"unused", "WeakerAccess"})
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            // Read once into a local so the null check and the read use the same object, since
            // currentLocation can be replaced on another thread between them.
            final Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLatitude();
            }

            // 0 also falls inside the valid range of coordinates, so the page can only tell "no
            // fix" apart from a real fix through isLocationAvailable.
            return 0d;
        }

        @JavascriptInterface
        public double getLongitude() {
            final Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLongitude();
            }

            return 0d;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // The page calls this on its own thread; dialogs and location requests need the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    if (locationEnabled) {
                        // Clearing the flag before the check makes startLocationUpdates use fine
                        // accuracy and makes onLocationChanged notify the page, instead of storing
                        // a silent warm-up fix.
                        awaitingFirstFix = false;
                        checkLocationPermission();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Cancels any pending request; it has no effect if updates were never started.
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True as soon as any fix or last known location is stored, which can happen before
            // the page has been told to draw a marker.
            return locationEnabled && currentLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double lat, double lng) {
            if (locationEnabled) {
                // The coordinates are appended with Java's default double formatting. For example,
                // lat -8.83 and lng 13.23 give "google.navigation:q=-8.83,13.23". The result is
                // true when at least one app handles that intent as a default action.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
                return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            }

            return false;
        }

        @JavascriptInterface
        public void navigateToLocation(double lat, double lng) {
            if (locationEnabled) {
                // Builds the same intent as isNavigationAppAvailable, so the page can check for a
                // handler first with the same coordinates.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
                startActivity(intent);
            }
        }
    }

    private void checkLocationPermission() {
        if (locationEnabled) {

            // Both fine and coarse location must be granted before updates start; if either is
            // missing, both are requested again together.
            if (ContextCompat.
                    checkSelfPermission(Map34631.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.
                            checkSelfPermission(Map34631.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                // All good!
                startLocationUpdates();
            } else {

                // Need to request permissions
                if (ActivityCompat.
                        shouldShowRequestPermissionRationale(Map34631.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.
                                shouldShowRequestPermissionRationale(Map34631.this,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // Explain why they're needed for this activity
                    String msg = getString(R.string.location_permission_request);

                    // OK requests the permissions with code 1, and the answer arrives in
                    // onRequestPermissionsResult. Cancel tells the page to hide its location
                    // feature.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.
                                            requestPermissions(Map34631.this,
                                                    locationPermissions,
                                                    1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without pressing a button, such as with Back, is
                    // handled like Cancel so the page never waits for a location that won't come.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };

                    // The rationale dialog appears only when the system reports that an
                    // explanation should be shown; otherwise the request goes straight to the
                    // system prompt below.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(Map34631.this)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, dialogListener)
                                    .setNegativeButton(android.R.string.cancel, dialogListener)
                                    .setOnCancelListener(cancelListener);
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();

                } else {
                    // No explanation needed, we can request the permissions.
                    ActivityCompat.
                            requestPermissions(Map34631.this,
                                    locationPermissions,
                                    1);
                }
            }
        }
    }
}
