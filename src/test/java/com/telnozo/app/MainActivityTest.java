/*
 * Robolectric tests that launch MainActivity and call, directly, the JavaScript interfaces it
 * registers on the WebView inside android.R.id.content, much as the page would. They cover the
 * permission request at start, deep links handed to the page, the torch, APK downloads,
 * notifications, and starting other apps or the browser. The helpers build the activity with
 * setup() and then look an interface up by name on the shadow WebView. Cameras, granted
 * permissions and package-manager entries are put on Robolectric shadows before the interface is
 * fetched, and each test checks the shadows' recorded state afterwards.
 */
package com.telnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Deep link used both to launch the activity and to compare against what getLaunchUri reports.
     */
    private static final String LINK = "com.telnozo.app://orders/7";
    /**
     * Robolectric gives each test a fresh application, so cameras, permissions and started intents
     * added through it don't carry over between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume, so the WebView and its
     * interfaces exist when it returns; with a null intent Robolectric supplies a plain intent for
     * the activity.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Assumes the WebView is the first child of the content frame; any other first view makes the
     * cast throw ClassCastException.
     */
    private static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The cast is unchecked and erased, so a wrong interface type fails with ClassCastException at
     * the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T bridge(ActivityController<MainActivity> controller, String name) {
        return (T) shadowOf(webView(controller.get())).getJavascriptInterface(name);
    }

    /**
     * Launches a fresh activity with no link, for tests that need only one interface.
     */
    private <T> T bridge(String name) {
        return bridge(launch(null), name);
    }

    /**
     * Registers a fake camera with the shadow CameraManager: flash sets FLASH_INFO_AVAILABLE and
     * facing is a CameraMetadata.LENS_FACING_* value; tests call it before fetching the torch
     * interface.
     */
    private void addCamera(String id, boolean flash, int facing) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    /**
     * Removes and returns the oldest activity start recorded by the shadow application, or null
     * when none is left, so each call consumes one start.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startAsksForMissingPermissionsAndRegistersInterfaces() {
        // The launcher intent must resolve to MainActivity, so the manifest's MAIN/LAUNCHER entry
        // is checked as well as the runtime behaviour.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = launch(launcher).get();
        // Nothing is granted in a fresh test, so all three permissions must be asked for in one
        // request with code 101, in this order.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        for (String name : new String[] {"AndroidNativeTorch", "AndroidNativeUpdater", "AndroidNativeNotification"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        // Both names must map to the same object, so state such as the launch URI is seen the same
        // way through either.
        assertSame(shadowOf(webView).getJavascriptInterface("AndroidNativeLaunch"),
                shadowOf(webView).getJavascriptInterface("AndroidNativeApp"));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // With every permission granted up front, no request may be recorded at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void deepLinksReachThePage() {
        // setPackage limits resolution to this app, so the assertion checks that its own VIEW
        // filter for the scheme is what matches.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).setPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<MainActivity> controller = launch(view);
        MainActivity.NativeLaunchInterface app = bridge(controller, "AndroidNativeApp");
        assertEquals(LINK, app.getLaunchUri());

        // The quotes and slashes test escaping: the page must get the link as a string literal
        // with each / written as \/ and each quote as \", passed to window.handleUnoDeepLink.
        String next = "com.telnozo.app://pay/1?x=\"q\"";
        // newIntent delivers the link to the live activity; the same interface object fetched
        // earlier must then report the new link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        assertEquals(next, app.getLaunchUri());
        assertTrue(shadowOf(webView(controller.get())).getLastEvaluatedJavascript()
                .contains("window.handleUnoDeepLink(\"com.telnozo.app:\\/\\/pay\\/1?x=\\\"q\\\"\")"));
    }

    @Test
    public void launchWithoutLinkGivesEmptyUri() {
        MainActivity.NativeLaunchInterface app = bridge("AndroidNativeLaunch");
        // With no data URI the interface gives an empty string rather than null.
        assertEquals("", app.getLaunchUri());
    }

    @Test
    public void torchUsesTheBackFlashCamera() {
        // Camera 0 has no flash and camera 1 is a back camera with flash, so only 1 should switch;
        // getTorchMode on the shadow shows which id was used.
        addCamera("0", false, CameraMetadata.LENS_FACING_BACK);
        addCamera("1", true, CameraMetadata.LENS_FACING_BACK);
        MainActivity.NativeTorchInterface torch = bridge("AndroidNativeTorch");
        CameraManager cameras = context.getSystemService(CameraManager.class);
        assertTrue(torch.isAvailable());
        assertTrue(torch.setTorch(true));
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        assertTrue(torch.getTorchStatus());
        // The toggle returns true although the torch turns off, so its result reports success
        // rather than the new state.
        assertTrue(torch.toggleTorch());
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        assertFalse(torch.getTorchStatus());
    }

    @Test
    public void torchFallsBackToAnyFlashCamera() {
        addCamera("0", false, CameraMetadata.LENS_FACING_BACK);
        // The only flash camera faces front: isAvailable is false, so it counts back flash cameras
        // only, yet setTorch still switches camera 1.
        addCamera("1", true, CameraMetadata.LENS_FACING_FRONT);
        MainActivity.NativeTorchInterface torch = bridge("AndroidNativeTorch");
        assertFalse(torch.isAvailable());
        assertTrue(torch.setTorch(true));
        assertTrue(shadowOf(context.getSystemService(CameraManager.class)).getTorchMode("1"));
    }

    @Test
    public void torchWithoutFlashCamera() {
        // With no flash camera at all, setTorch still reports success and switches camera 0, which
        // the shadow accepts.
        addCamera("0", false, CameraMetadata.LENS_FACING_BACK);
        MainActivity.NativeTorchInterface torch = bridge("AndroidNativeTorch");
        assertFalse(torch.isAvailable());
        assertTrue(torch.setTorch(true));
        assertTrue(shadowOf(context.getSystemService(CameraManager.class)).getTorchMode("0"));
    }

    @Test
    public void updateEnqueuesTheApk() {
        MainActivity.NativeUpdaterInterface updater = bridge("AndroidNativeUpdater");
        // A blank argument falls back to the built-in download address, and the spaces around the
        // second address are trimmed.
        assertTrue(updater.downloadAndInstall(" "));
        assertTrue(updater.downloadAndInstall(" https://example.com/new.apk "));
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        // Requests are indexed in enqueue order, so index 0 is the blank-argument call and index 1
        // the explicit URL.
        DownloadManager.Request builtIn = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse("https://pos.vendor.example/download/apk"), shadowOf(builtIn).getUri());
        assertEquals("application/vnd.android.package-archive", shadowOf(builtIn).getMimeType());
        assertEquals(Uri.parse("https://example.com/new.apk"), shadowOf(shadowOf(dm).getRequest(1)).getUri());
    }

    @Test
    public void notificationIsPostedOnTheAppChannel() {
        MainActivity.NativeNotificationInterface notifications = bridge("AndroidNativeNotification");
        // The second call has an empty title and a null body and link, yet must still succeed.
        assertTrue(notifications.showNotification("Sale", "Paid 5", "https://x"));
        assertTrue(notifications.showNotification("", null, null));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Both posts must share one channel, so repeated posts don't add channels.
        assertEquals(1, nm.getNotificationChannels().size());
        // The title filter finds the first post, so the test doesn't rely on the order of
        // getAllNotifications.
        Notification first = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "Sale".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("uno_pos_alerts", first.getChannelId());
        assertEquals("Paid 5", first.extras.getString(Notification.EXTRA_TEXT));
        // The body is set both as content text and as BigTextStyle text, so the expanded
        // notification shows it in full.
        assertEquals("Paid 5", first.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.mipmap.ic_launcher, first.getSmallIcon().getResId());
        // Pins the resource name so the small-icon check above refers to the app's own launcher
        // mipmap.
        assertEquals("com.telnozo.app:mipmap/ic_launcher", context.getResources().getResourceName(R.mipmap.ic_launcher));
        assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must reopen MainActivity, even though a link was passed as the
        // third argument.
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        // The empty title from the second call must be replaced by this fixed fallback title.
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "تنبيه من UNO POS".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void scheduledNotificationAppearsAfterItsDelay() {
        MainActivity.NativeNotificationInterface notifications = bridge("AndroidNativeNotification");
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The delay is in seconds on the main looper: after 4 of the 5 seconds nothing is posted,
        // and after the fifth exactly one notification is.
        assertTrue(notifications.scheduleNotification("Later", "b", 5));
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertEquals(0, shadowOf(nm).size());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void appIdentity() {
        MainActivity.NativeLaunchInterface app = bridge("AndroidNativeApp");
        assertEquals("com.telnozo.app", app.getPackageName());
        // This build must report the cashier variant.
        assertEquals("cashier", app.getAppVariant());
    }

    @Test
    public void portalStartsFromItsLaunchIntentWithTheLink() {
        // The portal package gets a MAIN/LAUNCHER activity so a launch intent for it exists; the
        // started intent must keep that action and component and carry the link as data.
        ComponentName portal = new ComponentName("com.telnozo.portal", "com.telnozo.app.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(portal);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(portal, filter);
        MainActivity.NativeLaunchInterface app = bridge("AndroidNativeApp");
        assertTrue(app.openPortalApp("com.telnozo.portal://reports/6"));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(portal, started.getComponent());
        assertEquals(Uri.parse("com.telnozo.portal://reports/6"), started.getData());
    }

    @Test
    public void portalFallsBackToItsMainActivityWithTheLink() {
        // No portal activity is registered here, so the fallback must name the portal package and
        // MainActivity's class explicitly.
        MainActivity.NativeLaunchInterface app = bridge("AndroidNativeApp");
        assertTrue(app.openPortalApp("com.telnozo.portal://reports/6"));
        Intent started = nextStarted();
        assertEquals(new ComponentName("com.telnozo.portal", "com.telnozo.app.MainActivity"), started.getComponent());
        assertEquals(Uri.parse("com.telnozo.portal://reports/6"), started.getData());
        // An empty link still starts the portal, but with no data.
        assertTrue(app.openPortalApp(""));
        assertNull(nextStarted().getData());
    }

    @Test
    public void browserOpensTheUrl() {
        MainActivity.NativeLaunchInterface app = bridge("AndroidNativeLaunch");
        assertTrue(app.openBrowser("https://example.com/help"));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
        assertFalse(app.openBrowser(null));
    }
}
