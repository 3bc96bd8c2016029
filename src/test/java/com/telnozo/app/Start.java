/*
 * Launches whichever activity the launcher intent names, loading it by class name instead of
 * referring to MainActivity, then prints its class, the permissions it asked for and the
 * JavaScript interface names on its WebView.
 */
package com.telnozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The start, not a test: `mvn -q test -Dtest=Start` launches the app from its launcher intent and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow's private javascriptInterfaces map is read by reflection to list every
        // registered name; a Robolectric without that field makes this line fail.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("Started " + main.getName());
        // Expects a permission request: when none was made, getLastRequestedPermission gives null
        // and this line throws.
        System.out.println("Asked for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("Interfaces on its WebView: " + String.join(", ", interfaces.keySet()));
    }
}
