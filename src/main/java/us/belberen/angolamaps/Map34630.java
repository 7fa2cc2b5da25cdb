package us.belberen.angolamaps;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** Activity to show the Map34630 map */
public class Map34630 extends AndromoActivity implements LocationListener {

    // Location permissions
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    MenuItem refreshMenuItem;
    /**
     * -1 means not yet assigned; onCreate then fills it from ActivityIdProvider.
     */
    int activityIndex = -1;

    private int pendingIndex = -1;
    WebView mapView = null;

    // Location services
    private Location currentLocation = null;
    private LocationManager locationManager = null;

    // Whether or not the user has allowed location service
    boolean locationEnabled = true;

    // Whether we are waiting for the first location fix
    boolean awaitingFirstFix = true;

    // Whether the current page is still being loaded
    boolean pageLoading = false;

    /** JavaScript interface */
    public class JavaScriptInterface {

        /** Gets the current latitude */
        @JavascriptInterface
        public double getLatitude() {

            // Check for location permission
            final Location location = currentLocation;
            if (locationEnabled && location != null) {

                // Return the current latitude
                return location.getLatitude();
            }

            // No location permission or information available
            return 0.0;
        }

        /** Gets the current longitude */
        @JavascriptInterface
        public double getLongitude() {

            // Check for location permission
            final Location location = currentLocation;
            if (locationEnabled && location != null) {

                // Return the current longitude
                return location.getLongitude();
            }

            // No location permission or information available
            return 0.0;
        }

        /** Refreshes the current location */
        @JavascriptInterface
        public void refreshCurrentLocation() {

            // The page calls this on its own thread; dialogs and location requests need the UI thread
            runOnUiThread(new Runnable() {
                public void run() {

                    // Check for location permission
                    if (locationEnabled) {

                        // Find current location
                        awaitingFirstFix = false;
                        // Clearing the flag first makes startLocationUpdates ask for fine accuracy. It
                        // also sends the next fix to the accuracy comparison instead of the first-fix
                        // path.
                        checkLocationPermission(Map34630.this);
                    }
                }
            });
        }

        /** Stops location service */
        @JavascriptInterface
        public void stopLocationRequest() {

            // Check for location permission
            if (locationEnabled) {

                // Stop any current location requests
                stopLocationUpdates();
            }
        }

        /** Determines if location is available */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            // Methods of this class are called by the page on the WebView's JavaScript thread, not
            // on the UI thread.
            return locationEnabled && currentLocation != null;
        }

        /** Determines if a navigation app is available */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double pLatitude, double pLongitude) {

            // Check for location permission
            if (locationEnabled) {

                // Create map intent
                Intent lMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + pLatitude + "," + pLongitude));

                // The URI is built from Double.toString, so 1.5 and -2.25 give
                // "google.navigation:q=1.5,-2.25". An empty match list returns false.
                List lListAvailable = getPackageManager().queryIntentActivities(lMapIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return lListAvailable.size() > 0;
            }
            // No location permission
            return false;
        }

        /** Navigates to latitude and longitude with an external map application */
        @JavascriptInterface
        public void navigateToLocation(double pLatitude, double pLongitude) {

            // Check for location permission
            if (locationEnabled) {

                // Create map intent
                Intent lMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + pLatitude + "," + pLongitude));
                // startActivity throws ActivityNotFoundException when nothing handles the intent,
                // so the page should call isNavigationAppAvailable first.
                startActivity(lMapIntent);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Get the parent class names from resources
       Resources lResources = getResources();
       // The parent class names come only from this string array resource.
       return lResources.getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected void setContentView() {

        // Set the current view
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Pass on to base class
        super.onCreate(savedInstanceState);

        // Check if the activity index has not been set
        if (activityIndex == -1) {

            // Get the activity index
            activityIndex = ActivityIdProvider.getActivityId(this);
        }

        // Set the action bar title
        setToolbarTitle(R.string.Map34630_activity_title);

        // Get the map view
        mapView = findViewById(R.id.webViewMap);
        // Without the view, all map setup is skipped, but banner ads below are still loaded.
        if (mapView != null) {

            // Initialize
            WebSettings lWebSettings = mapView.getSettings();
            // The map page needs JavaScript, and it reaches JavaScriptInterface under the name
            // "andromomap". Only methods marked @JavascriptInterface are exposed to it.
            lWebSettings.setJavaScriptEnabled(true);
            lWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            // Get the JavaScript interface
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // Browser client to handle loading and errors
            mapView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // Show the loading indicator
                    pageLoading = true;
                    // pageLoading lets onCreateOptionsMenu restart the indicator if the menu is
                    // created after loading began.
                    startRefreshAnimation();
                }

                // Runs after every load, including a refresh-menu reload. Each load resets to a
                // coarse first fix, then rechecks permission, which starts updates once permission
                // is granted.
                @Override
                public void onPageFinished(WebView pWebView, String pUrl) {

                    // Set the state
                    awaitingFirstFix = true;
                    pageLoading = false;

                    // Check location permission
                    Map34630.checkLocationPermission(Map34630.this);

                    // Stop the loading indicator
                    if (refreshMenuItem != null) {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });

            // Load the map
            mapView.loadUrl("file:///android_asset/Map34630/map.html");
        }

        // Load the banner ads
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * This runs on every configuration change, not only on rotation.
     */
    @Override
    public void onConfigurationChanged(final Configuration pNewConfig) {

        // Pass on to the base class
        super.onConfigurationChanged(pNewConfig);

        // Pass the orientation change to the map
        if (mapView != null) {

            // Pass on to WebView
            runOnUiThread(new Runnable() {
                // runOnUiThread runs this at once when called from the UI thread, as here.
                // closeActiveInfoWindow must be defined by the loaded page.
                public void run() {

                    // Pass to WebView
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    /**
     * refreshMenuItem stays null until onCreateOptionsMenu runs, so early calls from onPageStarted
     * do nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onStart() {

        // Pass on to base class
        super.onStart();
    }

    @Override
    public void onStop() {

        // Pass on to base class
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.map_options_menu, pMenu);
        // The page may already be loading when the menu is created, so the indicator state is
        // restored below.
        refreshMenuItem = pMenu.findItem(R.id.refresh);

        // Check if the page is loading
        if (pageLoading) {

            // Start the loading indicator
            startRefreshAnimation();
        }

        // Pass on to the base class
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {

        // Handle item selection
        switch (pItem.getItemId()) {
            case R.id.refresh:

                // Reload the current map
                mapView.reload();
                return true;
        }

        // Pass on to the base class
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Updates stopped here are not restarted by onResume. Only a page load or a
     * refreshCurrentLocation call from the page starts them again.
     */
    @Override
    public void onPause() {

        // Pass on to the base class
        super.onPause();

        // Show that the activity has paused
        invokeWebViewMethod("onPause");

        // Stop any requests for location updates
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {

        // Pass on to the base class
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Pass on to the base class
        super.onResume();

        // Show that the activity has resumed
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        // Pass the delayed load to advertisements
        super.onDelayedAdLoad();

        // Show advertisements
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /** Invoke methods on webviews to signal activity pausing */
    private void invokeWebViewMethod(String pMethodName) {

        // Check for a webview
        if (mapView != null) {

            // All three failures are ignored alike; returning early has the same effect as falling
            // through.
            try {

                // Get the webview method
                Method lWebViewMethod;
                // Looked up by name at run time with no parameters. If WebView has no such public
                // method, the call is skipped.
                lWebViewMethod = WebView.class.getMethod(pMethodName);
                if (lWebViewMethod != null) {

                    // Pass the method on to the webview
                    lWebViewMethod.invoke(mapView);
                }
            }
            catch (NoSuchMethodException lNoSuchMethodException) {
                // no such method, ignore
            }
            catch (IllegalAccessException lIllegalAccessException) {
                // unable to access, ignore
            }
            catch (InvocationTargetException lInvocationTargetException) {
                // Ignore exceptions thrown by the invoked method
                return;
            }
        }
    }

    /** Stops location updates */
    private void stopLocationUpdates() {

        // Check for location permission
        if (locationEnabled) {

            // Check for a location manager
            if (locationManager != null) {

                // Stop location updates
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {

        // Check the request code
        switch (pRequestCode) {

            // Code 1 matches every requestPermissions call in checkLocationPermission.
            case 1:

                // Check if the user granted the permission
                boolean lLocationPermissionGranted;
                // An empty result array, as when the request is interrupted, counts as denied.
                if (pGrantResults.length > 0) {

                    // Iterate over the permission results
                    lLocationPermissionGranted = true;
                    // Every requested permission must be granted: {GRANTED, DENIED} gives false.
                    for (int lGrantResult : pGrantResults) {

                        // Check if this permission was granted
                        if (lGrantResult != PackageManager.PERMISSION_GRANTED) {

                            // A permission was denied so access is not granted
                            lLocationPermissionGranted = false;
                            break;
                        }
                    }
                }
                else {

                    // Denied
                    lLocationPermissionGranted = false;
                }

                if (lLocationPermissionGranted) {

                    // New permission, start location updates
                    startLocationUpdates();

                } else {

                    // Permission not granted, do not show location
                    runOnUiThread(new Runnable() {
                        // hideMyLocation must be defined by the loaded page.
                        public void run() {

                            // Hide my location
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;

            // Unknown request code
            default:

                // Check with the base class
                super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        }
    }

    /** Starts location updates */
    final void startLocationUpdates() {

        // Check for location permission
        if (locationEnabled) {

            // Show my location on the map
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {

                // Get the best provider
                Criteria lCriteria = new Criteria();
                // Coarse accuracy is used while waiting for the first fix after a page load, fine
                // accuracy afterwards.
                if (awaitingFirstFix) {

                    // Use coarse location
                    lCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

                } else {

                    // Use fine location
                    lCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Only enabled providers are considered. With none, nothing is requested and
                // currentLocation keeps its value.
                String lProvider = locationManager.getBestProvider(lCriteria, true);
                if (lProvider != null) {

                    // Request location updates
                    locationManager.requestLocationUpdates(lProvider, 0, 0, this);
                    // Seeds currentLocation at once. It is null when the provider has no cached
                    // fix, and the page's getLatitude and getLongitude then return 0.0 until a fix
                    // arrives.
                    currentLocation = locationManager.getLastKnownLocation(lProvider);
                }
            }
        }
    }

    /**
     * Zero time and distance in the request deliver every update, so each handled fix also ends
     * the request. One refresh gives at most one marker update.
     */
    @Override
    public void onLocationChanged(Location location) {

        // Check for location permission and a location
        if (locationEnabled && location != null) {

            // Check if this is the first fix
            if (awaitingFirstFix) {

                // Stop any requests for location updates, just get the coarse location
                currentLocation = location;
                // The first fix is stored without notifying the page. This happens even with no
                // map view, because the check comes later.
                stopLocationUpdates();
                awaitingFirstFix = false;
                return;
            }

            // Check for a map
            if (mapView != null) {

                // Check if the current location has been set
                if (currentLocation == null) {

                    // Set the current location
                    currentLocation = location;

                    // Refresh the current location marker
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Pass to WebView
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });

                } else if (location.hasAccuracy() && currentLocation.hasAccuracy()) {

                    // Check if this location has better (smaller) accuracy
                    if ((int)(location.getAccuracy() - currentLocation.getAccuracy()) < 0) {

                        // Set the current location
                        currentLocation = location;

                        // Refresh the current location marker
                        runOnUiThread(new Runnable() {
                            // Reached only when the new fix is at least 1 m more accurate. The
                            // difference is truncated toward zero, so 9.5 m against 10.0 m gives
                            // (int)-0.5 = 0 and takes the else branch.
                            public void run() {

                                // Pass to WebView
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });

                    } else {

                        // Refresh the current location marker
                        runOnUiThread(new Runnable() {
                            // An equal or worse fix keeps the stored location. false is passed
                            // only in this case; every replacement passes true.
                            public void run() {

                                // Pass to WebView
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        });
                    }

                } else {

                    // No accuracy to compare, take the new location
                    currentLocation = location;

                    // Refresh the current location marker
                    runOnUiThread(new Runnable() {
                        // Fixes lacking accuracy on either side always replace the stored one.
                        public void run() {

                            // Pass to WebView
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                }

                // Stop location updates for this request
                stopLocationUpdates();
            }
        }
    }

    /**
     * Required by LocationListener; provider and status changes are ignored.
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

    /** Checks for permission to use location */
    static void checkLocationPermission(final Map34630 pMap34630) {

        // Check for location permission
        if (pMap34630.locationEnabled) {

            // Check for the location permission
            if (ContextCompat.checkSelfPermission(pMap34630, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(pMap34630, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Permission has not been granted
                if (!ActivityCompat.shouldShowRequestPermissionRationale(pMap34630, Manifest.permission.ACCESS_FINE_LOCATION) &&
                         !ActivityCompat.shouldShowRequestPermissionRationale(pMap34630, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // No explanation needed, request the permission
                    ActivityCompat.requestPermissions(pMap34630, locationPermissions, 1);

                } else {

                    // Permission is needed, show a dialog explaining why
                    String lRationale = pMap34630.getString(R.string.location_permission_request);

                    // Prepare to show a message to the user about the location permission
                    DialogInterface.OnClickListener lRequestLocationOnClickListener = new DialogInterface.OnClickListener() {
                        // Both dialog buttons share this listener. The rationale path is taken
                        // only after an earlier denial that still allows prompts.
                        @Override
                        public void onClick(final DialogInterface pDialogInterface, final int pButton) {

                            // Check the button click
                            switch (pButton) {

                                // Asks again with code 1, so the answer arrives in
                                // onRequestPermissionsResult.
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Request the permission
                                    ActivityCompat.requestPermissions(pMap34630, locationPermissions, 1);

                                    // All done for now
                                    break;

                                // Choosing cancel hides the location just as a denied request
                                // does.
                                case DialogInterface.BUTTON_NEGATIVE:

                                    // The location is now in error
                                    pMap34630.runOnUiThread(new Runnable() {
                                        public void run() {

                                            // Turn off showing the location
                                            pMap34630.mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                            }
                        }
                    };

                    // Prepare to dismiss the dialog
                    DialogInterface.OnCancelListener lCancelLocationDismissOnCancelListener = new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog without a button, such as with Back, has the same
                        // outcome as the cancel button.
                        @Override
                        public void onCancel(final DialogInterface pDialogInterface) {

                            // The location is now in error
                            pMap34630.runOnUiThread(new Runnable() {
                                public void run() {

                                    // Turn off showing the location
                                    pMap34630.mapView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };

                    // Show the rationale dialog
                    new AlertDialog.Builder(pMap34630)
                            .setMessage(lRationale)
                            .setPositiveButton(android.R.string.ok, lRequestLocationOnClickListener)
                            .setNegativeButton(android.R.string.cancel, lRequestLocationOnClickListener)
                            .setOnCancelListener(lCancelLocationDismissOnCancelListener)
                            .create()
                            .show();
                }

            } else {

                // Permission has been granted
                pMap34630.startLocationUpdates();
            }
        }
    }
}
