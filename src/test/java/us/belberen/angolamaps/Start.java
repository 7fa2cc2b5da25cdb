package us.belberen.angolamaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: launches each launcher entry of the manifest as Android
 * would and prints what its screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        for (Activity lScreen : launchAll()) {
            System.out.println("Screen " + lScreen.getClass().getSimpleName());
            System.out.println("  title: " + lScreen.getTitle());
            System.out.println("  page:  " + shadowOf((WebView) lScreen.findViewById(R.id.webViewMap)).getLastLoadedUrl());
            Menu lMenu = ((Toolbar) lScreen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
            for (int i = 0; i < lMenu.size(); i++) {
                System.out.println("  menu:  " + lMenu.getItem(i).getTitle());
            }
        }
    }

    /** Starts every launcher entry of the app, as the launcher finds them */
    static java.util.List<Activity> launchAll() throws ClassNotFoundException {
        Intent lLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        java.util.List<Activity> lScreens = new java.util.ArrayList<>();
        for (ResolveInfo lEntry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lLauncher, 0)) {
            Intent lIntent = new Intent(lLauncher).setClassName(lEntry.activityInfo.packageName, lEntry.activityInfo.name);
            lScreens.add(Robolectric.buildActivity(Class.forName(lEntry.activityInfo.name).asSubclass(Activity.class), lIntent).setup().get());
        }
        return lScreens;
    }
}
