/*
 * Runs every test once for each of the four map screens, each started by a launcher intent with
 * the GPS provider enabled. It checks the page load, the location permission flow, how new fixes
 * replace the kept one, the andromomap JavaScript bridge, the refresh menu item, configuration
 * changes, pausing and the banner. Tests drive the screen as the page would: finishLoad calls the
 * WebView client's onPageFinished, bridge calls the bridge off the main thread, and idle drains
 * the main looper so posted work runs before each assertion. What the page sees is read back
 * through ShadowWebView's last loaded URL, and listening reads the location manager's listeners.
 */
package us.belberen.angolamaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Each map screen, started from its launcher entry: page, location, bridge, menu and banner. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * The name pattern labels each run with its screen class; the title id is checked against the
     * toolbar.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Map34630.class, R.string.Map34630_activity_title},
            {Map34631.class, R.string.Map34631_activity_title},
            {Map34632.class, R.string.Map34632_activity_title},
            {Map34633.class, R.string.Map34633_activity_title}});
    }

    /**
     * The URL the screen is expected to load whenever location cannot be used, after a denied
     * permission or a dismissed rationale.
     */
    private static final String HIDE = "javascript:hideMyLocation()";

    private final Class<? extends AndromoActivity> screenClass;
    private final int titleId;
    private Application app;
    private ShadowLocationManager locations;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private WebView webView;
    private ShadowWebView shadowWebView;

    public MapScreenTest(Class<? extends AndromoActivity> screenClass, int titleId) {
        this.screenClass = screenClass;
        this.titleId = titleId;
    }

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
        // GPS is on before the screen starts, so a request for updates can register the screen as
        // a listener.
        locations.setProviderEnabled(GPS_PROVIDER, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screenClass.getName());
        // setup runs create through visible, so onResume and the first page load have happened
        // before any test starts.
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        webView = screen.findViewById(R.id.webViewMap);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void opensTheMap() throws Exception {
        // Opening the asset fails if the page file is absent. The banner area must be the screen's
        // content ad layout.
        assertEquals(screen.getString(titleId), screen.getSupportActionBar().getTitle());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("andromomap") != null);
        String page = screenClass.getSimpleName() + "/map.html";
        assertEquals("file:///android_asset/" + page, shadowWebView.getLastLoadedUrl());
        screen.getAssets().open(page).close();
        assertSame(screen.findViewById(R.id.contentAdLayout), AdBannerLoader.bannerLayout);
    }

    @Test
    public void pageLoadWithPermissionsStartsUpdatesAndKeepsTheLastFix() throws Exception {
        // Granted permissions plus a last known fix at -8.8 make the page load start updates and
        // keep that fix as the bridge's answer.
        grant();
        locations.setLastKnownLocation(GPS_PROVIDER, fix(-8.8, 20f));
        finishLoad();
        assertTrue(listening());
        assertEquals(-8.8, (Double) bridge("getLatitude"), 0.0);
        assertTrue((Boolean) bridge("isLocationAvailable"));
    }

    @Test
    public void pageLoadWithoutPermissionsRequestsBoth() {
        // With nothing granted and no rationale, the load asks for both permissions with request
        // code 1 and starts no updates.
        finishLoad();
        assertRequested();
        assertFalse(listening());
    }

    @Test
    public void rationaleDialogRequestsOnOkAndHidesOnCancelOrDismissal() {
        // A rationale for fine location puts a dialog in place of the direct request; no request
        // is made until OK is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        finishLoad();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.location_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(screen).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertRequested();

        // Each repeat finishes a new load so the dialog shows again; Cancel loads HIDE.
        finishLoad();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HIDE, shadowWebView.getLastLoadedUrl());

        // Loading a blank page first proves that the HIDE after cancel comes from the cancel and
        // not from the earlier Cancel button.
        webView.loadUrl("about:blank");
        finishLoad();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(HIDE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void permissionAnswerStartsUpdatesOnlyWhenAllAreGranted() {
        // Code 1 with any denial, or with empty arrays, loads HIDE. Another code is ignored and
        // leaves the blank page. Only code 1 with every permission granted starts updates.
        screen.onRequestPermissionsResult(1, permissions(), new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(HIDE, shadowWebView.getLastLoadedUrl());
        webView.loadUrl("about:blank");
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(HIDE, shadowWebView.getLastLoadedUrl());
        webView.loadUrl("about:blank");
        screen.onRequestPermissionsResult(2, permissions(), new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        assertFalse(listening());

        grant();
        screen.onRequestPermissionsResult(1, permissions(), new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(listening());
    }

    @Test
    public void fixesAfterTheFirstReplaceTheKeptOneOnlyWhenBetter() throws Exception {
        grant();
        finishLoad();
        // The first fix, -8.0 at 50 m, is kept as it is: no marker refresh is loaded, and updates
        // stop after it.
        deliver(fix(-8.0, 50f));
        assertEquals(-8.0, (Double) bridge("getLatitude"), 0.0);
        assertEquals("file:///android_asset/" + screenClass.getSimpleName() + "/map.html", shadowWebView.getLastLoadedUrl());
        assertFalse(listening());

        // Worked numbers: 49.5 m against the kept 50 m does not replace it and refreshes with
        // false; 40 m does replace it, with true; then a fix with no accuracy replaces the 40 m
        // one as well.
        refresh(fix(-9.0, 49.5f));
        assertEquals("javascript:refreshCurrentLocationMarker(false)", shadowWebView.getLastLoadedUrl());
        assertEquals(-8.0, (Double) bridge("getLatitude"), 0.0);
        assertFalse(listening());

        refresh(fix(-10.0, 40f));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", shadowWebView.getLastLoadedUrl());
        assertEquals(-10.0, (Double) bridge("getLatitude"), 0.0);

        refresh(fix(-11.0, 0f));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", shadowWebView.getLastLoadedUrl());
        assertEquals(-11.0, (Double) bridge("getLatitude"), 0.0);

        // A null fix changes nothing on the page.
        webView.loadUrl("about:blank");
        ((android.location.LocationListener) screen).onLocationChanged((Location) null);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aFixWhenNoneIsKeptIsShown() throws Exception {
        // With no fix kept, the first fix from a refresh is shown and kept.
        grant();
        finishLoad();
        refresh(fix(-12.0, 30f));
        assertEquals("javascript:refreshCurrentLocationMarker(true)", shadowWebView.getLastLoadedUrl());
        assertEquals(-12.0, (Double) bridge("getLatitude"), 0.0);
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        // Before any fix, the bridge answers zeros and false.
        assertEquals(0.0, (Double) bridge("getLatitude"), 0.0);
        assertEquals(0.0, (Double) bridge("getLongitude"), 0.0);
        assertFalse((Boolean) bridge("isLocationAvailable"));

        // Refreshing without permissions takes the same request path, and with a rationale set it
        // shows the dialog instead.
        bridge("refreshCurrentLocation");
        assertRequested();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        bridge("refreshCurrentLocation");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        grant();
        finishLoad();
        // Longitude 13.2 is the fixed value that fix sets.
        deliver(fix(-8.5, 10f));
        assertEquals(13.2, (Double) bridge("getLongitude"), 0.0);
        bridge("refreshCurrentLocation");
        assertTrue(listening());
        bridge("stopLocationRequest");
        assertFalse(listening());

        // The navigation check looks for an app that resolves a google.navigation intent built
        // from the coordinates. It is false until the package manager can resolve that exact URI,
        // and navigateToLocation then starts that intent.
        assertFalse((Boolean) bridge("isNavigationAppAvailable", 1.5, -2.25));
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=1.5,-2.25"));
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "navigator";
        navigator.activityInfo.name = "Navigator";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, navigator);
        assertTrue((Boolean) bridge("isNavigationAppAvailable", 1.5, -2.25));
        bridge("navigateToLocation", 1.5, -2.25);
        assertEquals(navigation.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void refreshItemReloadsAndShowsProgressWhileLoading() {
        // The refresh item's action view is expanded while a page loads and collapsed when loading
        // finishes. A menu rebuilt during a load gives a new item that is still expanded.
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, shadowWebView.getLastLoadedUrl(), null);
        assertTrue(refreshItem().isActionViewExpanded());
        client.onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        assertFalse(refreshItem().isActionViewExpanded());

        client.onPageStarted(webView, shadowWebView.getLastLoadedUrl(), null);
        MenuItem before = refreshItem();
        screen.supportInvalidateOptionsMenu();
        idle();
        assertNotEquals(before, refreshItem());
        assertTrue(refreshItem().isActionViewExpanded());

        // Clicking refresh reloads the WebView once.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void configurationChangeClosesTheInfoWindow() {
        // An orientation change keeps the same screen instance and closes the page's open info
        // window.
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(screen, controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void pauseStopsUpdatesAndPausesThePage() {
        // setup already resumed the WebView; pause must pause it and drop the location listener.
        assertTrue(shadowWebView.wasOnResumeCalled());
        grant();
        finishLoad();
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        assertFalse(listening());
    }

    @Test
    public void delayedAdLoadLoadsTheBannerAgain() {
        // Cleared first, so only this call can set it.
        AdBannerLoader.bannerLayout = null;
        screen.onDelayedAdLoad();
        assertSame(screen.findViewById(R.id.contentAdLayout), AdBannerLoader.bannerLayout);
    }

    private static String[] permissions() {
        return new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    }

    private void grant() {
        shadowOf(app).grantPermissions(permissions());
    }

    private void finishLoad() {
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
    }

    private boolean listening() {
        return locations.getLocationUpdateListeners().contains(screen);
    }

    private void assertRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(permissions(), request.requestedPermissions);
    }

    /**
     * Longitude is always 13.2. Accuracy is set only when positive, so 0 gives a fix with no
     * accuracy. Both times are set to now.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.2);
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void deliver(Location location) {
        // Idling lets any work the screen posts on receiving the fix run.
        locations.simulateLocation(location);
        idle();
    }

    /** The page asks for a new fix, which then arrives */
    private void refresh(Location location) throws Exception {
        // Asserts that the request starts updates and that the delivered fix stops them.
        bridge("refreshCurrentLocation");
        assertTrue(listening());
        deliver(location);
        assertFalse(listening());
    }

    private MenuItem refreshItem() {
        // Looked up on each call, since the menu may be rebuilt.
        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(R.id.refresh);
    }

    /** Calls the bridge as the page does: on the WebView's own thread, not on the UI thread */
    private Object bridge(String name, Object... args) throws Exception {
        // Takes the first public method with the name, inherited ones included, and passes args
        // through reflection unchanged. It runs on its own single-thread executor and get waits
        // for it, so a failure in the method comes back as an ExecutionException. The finally
        // block shuts the thread down and drains the main looper, so UI work the bridge posted is
        // done before the caller checks it.
        Object bridge = shadowWebView.getJavascriptInterface("andromomap");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                ExecutorService pageThread = Executors.newSingleThreadExecutor();
                try {
                    return pageThread.submit(() -> method.invoke(bridge, args)).get();
                } finally {
                    pageThread.shutdown();
                    idle();
                }
            }
        }
        // Reached only when no public method has that name.
        throw new NoSuchMethodException(name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
