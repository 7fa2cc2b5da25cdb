/*
 * Hosts a map page from the app's assets in a WebView and supplies it with the device location
 * through a JavaScript bridge registered as "andromomap". A page load, tracked by MapPageClient,
 * or the page's own call to refreshCurrentLocation checks the location permissions, asks for them
 * if needed, and then registers this activity as a location listener. Fixes arrive in
 * onLocationChanged, which keeps the best one in lastLocation, tells the page through javascript:
 * URLs whether to redraw its marker, and unregisters the listener again. The flags
 * awaitingFirstFix, pageLoading and locationEnabled are shared with MapPageClient and steer which
 * branch each step takes.
 */
package us.belberen.angolamaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map34632 extends AndromoActivity implements LocationListener {

    /**
     * The page's scripts call these methods; as JavaScript bridge methods they run off the UI
     * thread, which is why work that touches views or shows dialogs is posted with runOnUiThread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            // The field is read once so the null check and the read below see the same object even
            // if onLocationChanged replaces it meanwhile; 0.0 doubles as the no-location value, so
            // isLocationAvailable is what tells it apart from a real coordinate.
            final Location location = lastLocation;
            return (locationEnabled && (null != location)) ? location.getLatitude() : 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            final Location location = lastLocation;
            return (locationEnabled && (null != location)) ? location.getLongitude() : 0.0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (locationEnabled) {
                        // Clearing the flag before starting updates makes startLocationUpdates
                        // pick a provider by fine accuracy and makes the next fix take the
                        // marker-refresh path in onLocationChanged instead of being stored
                        // silently.
                        awaitingFirstFix = false;
                        // The request is made when either the fine or the coarse permission is
                        // missing; request code 1 is the one onRequestPermissionsResult handles.
                        if ((ContextCompat.checkSelfPermission(Map34632.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(Map34632.this,
                                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            // explain why the permission is needed before asking for it again
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map34632.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map34632.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                final String explanation = getString(R.string.location_permission_request);
                                // The OK button requests the permissions again, while the Cancel
                                // button or cancelling the dialog makes the page hide its location
                                // drawing.
                                RationaleClickListener rationaleClickListener = new RationaleClickListener(Map34632.this);
                                RationaleCancelListener rationaleCancelListener = new RationaleCancelListener(Map34632.this);
                                // rationale dialog with the explanation, an OK and a Cancel button and a cancel listener
                                new AlertDialog.Builder(Map34632.this)
                                        .setMessage(explanation)
                                        .setPositiveButton(android.R.string.ok, rationaleClickListener)
                                        .setNegativeButton(android.R.string.cancel, rationaleClickListener)
                                        .setOnCancelListener(rationaleCancelListener)
                                        .create()
                                        .show();
                            } else {
                                ActivityCompat.requestPermissions(
                                        Map34632.this, locationPermissions, 1);
                            }
                        } else {
                            startLocationUpdates();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // stopLocationUpdates checks locationEnabled and a null manager itself, so a call
                // before any updates were started does nothing.
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && (null != lastLocation);
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(final double lat, final double lng) {
            // The URI is built by plain concatenation, e.g. lat -8.8 and lng 13.2 give
            // "google.navigation:q=-8.8,13.2"; the result is true only when at least one installed
            // activity resolves it as a default VIEW target.
            return (locationEnabled &&
                    (getPackageManager().queryIntentActivities(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng)),
                            PackageManager.MATCH_DEFAULT_ONLY)
                    ).size() > 0);
        }

        @JavascriptInterface
        public void navigateToLocation(final double lat, final double lng) {
            if (locationEnabled) {
                // Same URI as isNavigationAppAvailable; startActivity throws
                // ActivityNotFoundException when nothing handles it, which that method can detect
                // beforehand.
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
                startActivity(i);
            }
        }
    }

    /*******
     * overridden methods from parent class/interface
     *******/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks an id not yet assigned; only then is one fetched from ActivityIdProvider.
        if (activityId == -1) {
            activityId = ActivityIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.Map34632_activity_title);

        // display the map
        mapView = findViewById(R.id.webViewMap);
        if (null != mapView) {
            // set up JavaScript
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Registered before loadUrl, since an interface added to a WebView is only visible to
            // pages loaded afterwards.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // load the map HTML through a custom client that handles location retrieval
            mapView.setWebViewClient(new MapPageClient(this));
            // The page's start and finish events go to MapPageClient, which drives the spinner and
            // the location steps.
            mapView.loadUrl("file:///android_asset/Map34632/map.html");
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mapView) {
            // close any open info window on the map
            runOnUiThread(new Runnable() {
                public void run() {
                    // A javascript: URL runs the named function inside the loaded page instead of
                    // navigating away from it.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        // save a reference to the refresh menu item for the progress display
        refreshItem = menu.findItem(R.id.refresh);
        // animate the menu item if the content is already being refreshed
        if (pageLoading) {
            // onPageStarted can fire before the menu exists, while refreshItem is still null and
            // showRefreshProgress does nothing, so the loading state is replayed here from
            // pageLoading.
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires MapPageClient's page events again, so the spinner shows and the
                // permission and location steps restart with awaitingFirstFix set.
                mapView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Pausing the WebView and unregistering the listener keep scripts and location updates
        // from running while the activity is in the background.
        super.onPause();
        // stop JavaScript execution
        invokeWebViewMethod("onPause");
        // unregister the location listener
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

    /*******
     * custom domain-specific methods
     *******/

    protected final void showRefreshProgress() {
        // Progress is shown by expanding the refresh item's action view; MapPageClient collapses
        // it when the page finishes loading.
        if(null != refreshItem)
            MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on mapView; a missing
     * method or a failure inside the call is swallowed, so the lifecycle callback carries on
     * either way.
     */
    private void invokeWebViewMethod(String name) {
        if (null != mapView) {
            try {
                Method method = WebView.class.getMethod(name);
                if (null != method) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates first runs, so calls before that
        // do nothing.
        if (locationEnabled && (null != locationManager))
            locationManager.removeUpdates(this);
    }

    /*******
     * overridden methods from implemented callback interfaces
     *******/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // case for location
            case 1: {
                // granted only if every requested permission was granted
                boolean allGranted = false;
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a denial.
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
                    // permission was granted
                    startLocationUpdates();
                } else {
                    // permission denied; tell JavaScript to hide the location drawing
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Without the permissions the page is told to hide its location
                            // drawing, the same call the rationale dialog's Cancel path makes.
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // start location updates
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                Criteria locationCriteria = new Criteria();
                // The first fix after a page load picks a provider by coarse accuracy; once
                // awaitingFirstFix is cleared, fine accuracy is asked for.
                if (awaitingFirstFix) {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // Passing true limits the choice to enabled providers; null means none matches,
                // and then no listener is registered and lastLocation is left unchanged.
                String locationProvider = locationManager.getBestProvider(locationCriteria, true);
                if (null != locationProvider) {
                    // update ASAP as we will take the first good one we get
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
                    // The provider's cached fix replaces lastLocation right away, possibly with
                    // null, so the bridge getters can answer before the first callback arrives.
                    lastLocation = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // ignore the update if location requests are disabled or there is no location
        if (locationEnabled && (null != location)) {
            // save the first result in any case
            if (awaitingFirstFix) {
                // The first fix is only stored: no marker refresh is sent to the page, and
                // clearing the flag means the next fix is compared against this one.
                lastLocation = location;
                // cancel further updates until the page reloads
                stopLocationUpdates();
                awaitingFirstFix = false;
                return;
            }

            // A fix is kept when there is none yet, when either fix lacks an accuracy, or when it
            // is better by at least a whole meter; getAccuracy is a radius in meters and the
            // difference is truncated toward zero, so 8.0 against 10.0 gives -2 and replaces the
            // old fix, while 9.5 against 10.0 gives -0.5, truncated to 0, and keeps it.
            if (null != mapView) {
                // check if we already have a location
                if (null == lastLocation) {
                    // we don't have a location; treat the new location as always the last one
                    lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The argument tells the page whether lastLocation changed: true after
                            // a replacement, false when the older, more accurate fix was kept.
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    // check accuracy; update only if more accurate than the last location
                    if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // more accurate by at least one meter
                        if ((int)(location.getAccuracy() - lastLocation.getAccuracy()) < 0) {
                            // treat the new location as the best we've seen so far
                            lastLocation = location;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            // don't update the location, but update in web view
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // treat the new location as the best we've seen so far
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }
                }

                // Each later fix also ends the updates, so further fixes need another
                // refreshCurrentLocation call from the page or a page reload.
                stopLocationUpdates();
            }
        }
    }

    /*******
     * native fields
     *******/

    /** the permissions expected for location */
    static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** an instance of the parent checking object */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int activityId = -1;

    private int lastIndex = -1;

    /** a reference to the refresh menu item */
    MenuItem refreshItem;

    // map view
    WebView mapView = null;

    /** the last location we received */
    private Location lastLocation = null;

    /** a location manager */
    private LocationManager locationManager = null;

    /** whether to attempt a location request */ // enabled by default
    boolean locationEnabled = true;

    /** whether we're awaiting a first location update */
    boolean awaitingFirstFix = true;

    /** whether a page load is in-progress */
    boolean pageLoading = false;

}
