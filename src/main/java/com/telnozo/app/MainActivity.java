/*
 * Hosts the hybrid web app in a Capacitor bridge activity and gives its JavaScript native helpers
 * for the camera torch, downloading updates, local notifications, reading the launch deep link and
 * opening another app or the browser. At startup the activity asks for any missing runtime
 * permissions and then registers one object per helper group on the bridge WebView as a JavaScript
 * global. Deep links that arrive while the activity is running are handed to a page-defined
 * handler. The stored intent is also replaced, so getLaunchUri reports the newest link. Every
 * exposed method catches its own errors and reports failure as false or an empty string instead of
 * throwing into the page.
 */
package com.telnozo.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivityTorch";
    /**
     * Last torch state requested through setTorch, shared by toggleTorch and getTorchStatus. It
     * starts false and is never read back from the camera.
     */
    private boolean isTorchOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the inherited bridge and its WebView exist before the interfaces are
        // attached below.
        super.onCreate(savedInstanceState);
        
        // Request permissions
        List<String> permissionsNeeded = new ArrayList<>();
        // Only permissions not yet granted are collected, so one request covers them all and no
        // dialog appears when everything is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        // Android 13+ notification permission (for native alerts)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!permissionsNeeded.isEmpty()) {
            // The request is asynchronous and no result callback is overridden here. Interface
            // registration continues at once, whether or not the user grants anything.
            requestPermissions(permissionsNeeded.toArray(new String[0]), 101);
        }

        // Inject the native interfaces into the WebView
        try {
            // When the WebView is null, no global is registered and the page sees none of the
            // native helpers.
            WebView webView = bridge.getWebView();
            if (webView != null) {
                webView.addJavascriptInterface(new NativeTorchInterface(), "AndroidNativeTorch");
                webView.addJavascriptInterface(new NativeUpdaterInterface(), "AndroidNativeUpdater");
                NativeLaunchInterface launchInterface = new NativeLaunchInterface();
                // The same instance is registered under two global names, so both names reach
                // identical methods.
                webView.addJavascriptInterface(launchInterface, "AndroidNativeLaunch");
                webView.addJavascriptInterface(launchInterface, "AndroidNativeApp");
                webView.addJavascriptInterface(new NativeNotificationInterface(), "AndroidNativeNotification");
                Log.d(TAG, "Native interfaces registered successfully");
            }
        } catch (Exception e) {
            // Registrations run in order, so an exception partway leaves the earlier globals in
            // place and the activity keeps running.
            Log.e(TAG, "Error registering native interfaces", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getLaunchUri calls return this link instead of
        // the one the activity was first started with.
        setIntent(intent);
        if (intent != null && intent.getData() != null) {
            final String uri = intent.getData().toString();
            // evaluateJavascript has to run on the UI thread, so the call is posted there.
            runOnUiThread(() -> {
                try {
                    WebView webView = (bridge != null) ? bridge.getWebView() : null;
                    if (webView != null) {
                        // Pass the deep link as a properly quoted JS string literal
                        String script = "if (typeof window.handleUnoDeepLink === 'function') { window.handleUnoDeepLink(" + JSONObject.quote(uri) + "); }";
                        webView.evaluateJavascript(script, null);
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    public class NativeUpdaterInterface {
        @JavascriptInterface
        public boolean downloadAndInstall(String url) {
            try {
                // A null or blank argument falls back to the built-in download address. Otherwise
                // surrounding whitespace is removed first.
                String targetUrl = (url == null || url.trim().isEmpty())
                    ? "https://pos.vendor.example/download/apk"
                    : url.trim();
                Uri downloadUri = Uri.parse(targetUrl);

                // 1) Download the update APK via DownloadManager.
                try {
                    DownloadManager.Request request =
                        new DownloadManager.Request(downloadUri);
                    request.setTitle("UNO POS");
                    request.setDescription("تنزيل تحديث التطبيق...");
                    request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file always lands in the public Downloads folder under one fixed name.
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, "uno-pos.apk");
                    // The MIME type makes the finished download be treated as an APK. Nothing in
                    // this method installs it.
                    request.setMimeType("application/vnd.android.package-archive");

                    DownloadManager dm =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(request);
                        Log.d(TAG, "Update download enqueued via DownloadManager");
                        // True means only that the download was queued, not that it finished.
                        return true;
                    }
                } catch (Exception dmErr) {
                    // A null DownloadManager or any exception while building or queueing the
                    // request falls through to the browser path below.
                    Log.w(TAG, "DownloadManager fallback: " + dmErr.getMessage());
                }

                // 2) Fallback: hand the URL to the system browser
                // so the user can at least download manually.
                Intent openBrowser = new Intent(Intent.ACTION_VIEW, downloadUri);
                // Needed because the browser runs as a separate task started from the JavaScript
                // bridge call.
                openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openBrowser);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch updater: " + e.getMessage(), e);
                // False is returned only when even the browser fallback cannot be started.
                return false;
            }
        }
    }

    public class NativeTorchInterface {
        @JavascriptInterface
        public boolean isAvailable() {
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager == null) return false;
                // Failures listing or querying cameras land in the catch and yield false.
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                    Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                    if (Boolean.TRUE.equals(flash) && facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "isAvailable error", e);
            }
            return false;
        }

        @JavascriptInterface
        public boolean setTorch(boolean enabled) {
            try {
                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager == null) return false;
                String[] cameraIds = cameraManager.getCameraIdList();
                
                for (String id : cameraIds) {
                    CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                    Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                    
                    if (Boolean.TRUE.equals(flash) && facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                        cameraManager.setTorchMode(id, enabled);
                        // Set only after setTorchMode returns, so a throwing call leaves the
                        // cached state unchanged.
                        isTorchOn = enabled;
                        Log.d(TAG, "Torch set to " + enabled + " on camera " + id);
                        return true;
                    }
                }
                
                // if no back camera is found, try any flash-capable camera
                for (String id : cameraIds) {
                    CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                    Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (Boolean.TRUE.equals(flash)) {
                        cameraManager.setTorchMode(id, enabled);
                        isTorchOn = enabled;
                        return true;
                    }
                }
                
                // If none matched, fallback to "0"
                cameraManager.setTorchMode("0", enabled);
                isTorchOn = enabled;
                return true;
            } catch (CameraAccessException e) {
                // Camera access errors are logged with the requested state. Both catch blocks
                // return false.
                Log.e(TAG, "CameraAccessException setting torch to " + enabled, e);
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Exception setting torch", e);
                return false;
            }
        }

        @JavascriptInterface
        public boolean toggleTorch() {
            // Relies on the cached flag. For example, with isTorchOn false this calls
            // setTorch(true).
            return setTorch(!isTorchOn);
        }

        @JavascriptInterface
        public boolean getTorchStatus() {
            // Returns the cached request, not the hardware state.
            return isTorchOn;
        }
    }

    /**
     * Native notifications that the WebView can ask us to fire.
     */
    public class NativeNotificationInterface {
        /**
         * All notifications from this class share this one channel.
         */
        private static final String CHANNEL_ID = "uno_pos_alerts";

        /**
         * Channels exist only from API 26. The channel is created only when absent, so edits to
         * its name or importance here never reach a device that already has it.
         */
        private void ensureChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID,
                        "إشعارات UNO POS",
                        NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("تنبيهات وإعلانات منصة UNO POS");
                    ch.enableVibration(true);
                    ch.enableLights(true);
                    nm.createNotificationChannel(ch);
                }
            }
        }

        @JavascriptInterface
        public boolean showNotification(String title, String body, String url) {
            try {
                // Called before every notification, so the channel exists even for the very first
                // one.
                ensureChannel();
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return false;
                // Open the app when the notification is tapped
                Intent tap = new Intent(MainActivity.this, MainActivity.class);
                tap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the current time truncated to int, which keeps pending
                // intents from separate calls apart. FLAG_IMMUTABLE is required for pending
                // intents from API 31.
                PendingIntent pending = PendingIntent.getActivity(
                    MainActivity.this, (int) System.currentTimeMillis(), tap,
                    PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder b = new NotificationCompat.Builder(MainActivity.this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title == null || title.isEmpty() ? "تنبيه من UNO POS" : title)
                    .setContentText(body != null ? body : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pending);
                // Using the current time as the id gives each call its own notification rather
                // than replacing the last one, unless two calls land in the same millisecond.
                nm.notify((int) System.currentTimeMillis(), b.build());
                return true;
            } catch (Exception e) {
                Log.e("NativeNotification", "showNotification error", e);
                return false;
            }
        }

        /**
         * Schedule a local notification that fires after delaySeconds seconds.
         */
        @JavascriptInterface
        public boolean scheduleNotification(String title, String body, int delaySeconds) {
            // The delay lives only in this process's main-thread queue and is lost if the process
            // ends. The 1000L forces long arithmetic, so 90 seconds becomes 90000 ms with no int
            // overflow. True is returned before the notification is shown.
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> showNotification(title, body, "scheduled"),
                delaySeconds * 1000L);
            return true;
        }
    }

    public class NativeLaunchInterface {
        @JavascriptInterface
        public String getLaunchUri() {
            // Returns the data URI of the current intent, which onNewIntent keeps up to date, or
            // an empty string when there is none or reading it fails.
            try {
                Intent intent = MainActivity.this.getIntent();
                if (intent != null && intent.getData() != null) {
                    return intent.getData().toString();
                }
            } catch (Exception ignored) {}
            return "";
        }

        @JavascriptInterface
        public String getPackageName() {
            try {
                return MainActivity.this.getPackageName();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public String getAppVariant() {
            try {
                String pkg = MainActivity.this.getPackageName();
                // A plain substring test on the package name. Any other name, or an exception,
                // gives "cashier".
                if (pkg != null && pkg.contains("portal")) {
                    return "portal";
                }
            } catch (Exception ignored) {}
            return "cashier";
        }

        @JavascriptInterface
        public boolean openPortalApp(String deepLink) {
            try {
                String pkg = "com.telnozo.portal";
                // A null or empty link gives null data, so the other app just opens without a deep
                // link.
                Uri link = (deepLink == null || deepLink.isEmpty()) ? null : Uri.parse(deepLink);
                PackageManager pm = MainActivity.this.getPackageManager();
                // Returns null when the package has no launcher entry or is not visible to this
                // app.
                Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
                if(launchIntent != null) {
                    launchIntent.setData(link);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Success here means only that the activity start was accepted.
                    MainActivity.this.startActivity(launchIntent);
                    return true;
                } else {
                    // try to open explicitly MainActivity just in case launch intent is null
                    Intent fallbackIntent = new Intent();
                    fallbackIntent.setComponent(new ComponentName(pkg, "com.telnozo.app.MainActivity"));
                    fallbackIntent.setData(link);
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If the package is absent, this start throws, and the catch below opens the
                    // browser page instead.
                    MainActivity.this.startActivity(fallbackIntent);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error opening portal app, opening browser fallback", e);
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pos.vendor.example/portal"));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(browserIntent);
                    return true;
                } catch (Exception e2) {
                    // False is returned only when the browser page cannot be opened either.
                    return false;
                }
            }
        }

        @JavascriptInterface
        public boolean openBrowser(String url) {
            try {
                // A null url makes Uri.parse throw. That exception, like a missing browser, is
                // caught and returned as false.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(browserIntent);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error opening browser", e);
                return false;
            }
        }
    }
}
