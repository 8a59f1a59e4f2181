/*
 * Runs a Robolectric test that plays the JS side of the bridge. It takes the module from
 * LstDrmv2Package, calls its @ReactMethod methods by reflection with map inputs, and prints each
 * Promise's result and every event sent through the context. Between calls it changes device
 * settings and shadows. It also serves a temp file and a LicenseServer origin through the module's
 * proxy and reads that proxy over HTTP, with and without Range headers.
 */
package com.zalvotor.lstdrmv2;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.zalvotor.stubs.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the React Native host's part: registers the module's package, calls its methods with maps as
 * JS would, and prints each Promise's result and each event. Robolectric's shadows are the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LstDrmv2Example {
    /** Calls a @ReactMethod by name, as the bridge does; answers what its Promise resolved. */
    static Object call(NativeModule module, String method, Object... keysAndValues) throws Exception {
        // Arguments come as alternating key and value pairs; an odd count makes keysAndValues[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        WritableMap inputs = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // Strings and Booleans keep their type. Any other value is stored as a double, so 7
            // becomes 7.0 as in JS. A null value throws NullPointerException and a non-Number
            // throws ClassCastException.
            if (value instanceof String) {
                inputs.putString((String) keysAndValues[i], (String) value);
            } else if (value instanceof Boolean) {
                inputs.putBoolean((String) keysAndValues[i], (Boolean) value);
            } else {
                inputs.putDouble((String) keysAndValues[i], ((Number) value).doubleValue());
            }
        }
        // getMethods lists only public methods; the first one with this name that carries
        // @ReactMethod is used, in whatever order getMethods gives.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                // A one-parameter method takes no Promise, so it is called with the map alone and
                // the helper answers null.
                if (m.getParameterCount() == 1) {
                    m.invoke(module, inputs);
                    System.out.println("JS> " + method + "(" + inputs + ")");
                    return null;
                }
                BlockingQueue<Object> resolved = new LinkedBlockingQueue<>();
                // The Promise adds the value it gets to the queue, so a resolve from any thread is
                // picked up by the poll below.
                m.invoke(module, inputs, (Promise) resolved::add);
                Object result = null;
                // Robolectric's clock stands still unless moved: it follows real time while we wait.
                for (int waited = 0; result == null && waited < 60_000; waited += 50) {
                    // Each round waits up to 50 ms for a result, then moves the clock 50 ms; after
                    // 1200 empty rounds the loop stops and null is answered.
                    result = resolved.poll(50, TimeUnit.MILLISECONDS);
                    SystemClock.sleep(50);
                }
                System.out.println("JS> " + method + " -> " + result);
                return result;
            }
        }
        // Reached only when no public @ReactMethod has this name.
        throw new NoSuchMethodException(method);
    }

    /** Answers the status and the body. */
    static String get(String url, String range) throws Exception {
        // The optional Range header, such as bytes=4-7, asks the proxy for part of the file.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int status = connection.getResponseCode();
        // From status 400 up the body is on the error stream, since getInputStream would throw; a
        // null error stream becomes an empty string.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = body == null ? "" : new String(body.readAllBytes());
        System.out.println("GET " + url + (range == null ? "" : " " + range) + " -> " + status + " " + text);
        // Answers the status, a space and the body, the same text that is printed.
        return status + " " + text;
    }

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Moves Robolectric's clock to the real current time before the module is created, so time
        // read through SystemClock is close to wall-clock time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // A started and resumed Activity is handed to onHostResume, so the context has a current
        // activity while the module's methods run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        // Every event the module emits through the context is printed here with its name and data.
        context.addEventListener((name, data) -> System.out.println("JS event " + name + " " + data));

        // The package lists a single module, so index 0 is it.
        NativeModule module = new LstDrmv2Package().createNativeModules(context).get(0);
        System.out.println("Registered module " + module.getName());
        call(module, "getDeviceStartTimeStampInSec");
        call(module, "getDrmModuleStartTimeStampInSec");
        call(module, "purgeLicenses");

        // ADB is on when the detections start; the four-second sleep gives them real time to run
        // before it is turned off again.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        call(module, "startScreenCaptureDetection");
        call(module, "startSecureTestModeDetection");
        Thread.sleep(4000);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        System.out.println("Ringer mode " + ((AudioManager) app.getSystemService(AudioManager.class)).getRingerMode());
        call(module, "pinApp");
        call(module, "isAppPinnned");
        // isAppPinnned is asked before and after stopSecureTestModeDetection so the two answers
        // can be compared.
        call(module, "stopSecureTestModeDetection");
        call(module, "isAppPinnned");
        call(module, "requestDndAccess");
        // getNextStartedActivity answers the next intent the app started and not yet taken, here
        // whatever requestDndAccess launched, or null.
        System.out.println("Started " + shadowOf(app).getNextStartedActivity());
        call(module, "hasDndAccess");
        // hasDndAccess is asked before and after notification policy access is granted on the
        // NotificationManager shadow.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        call(module, "hasDndAccess");

        // The served file holds 16 known bytes, so bytes=4-7 covers 4567 and bytes=40-70 lies past
        // its end.
        File dir = Files.createTempDirectory("sth").toFile();
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), "0123456789abcdef".getBytes());
        call(module, "startServer");
        // startPlay resolves to a map whose additionalParams carry the proxyUrl; the requests
        // below change its file name to reach a missing file and the player page.
        ReadableMap play = (ReadableMap) call(module, "startPlay", "url", "file://" + video.getPath(), "mtype", 1,
                "sthHtml", "<html>player</html>");
        String proxyUrl = play.getMap("additionalParams").getString("proxyUrl");
        get(proxyUrl, null);
        get(proxyUrl, "bytes=4-7");
        get(proxyUrl, "bytes=40-70");
        get(proxyUrl.replace("clip.mp4", "missing.mp4"), null);
        get(proxyUrl.replace("clip.mp4", "sthPlayer/sthPlayer.html"), null);
        // stopPlay ends each play before the next startPlay, and stopServer comes only after the
        // second play is stopped.
        call(module, "stopPlay");

        // The second startPlay proxies the LicenseServer's URL, not a file, with an empty sthHtml.
        LicenseServer origin = new LicenseServer();
        play = (ReadableMap) call(module, "startPlay", "url", origin.getUrl(), "mtype", 1, "sthHtml", "");
        get(play.getMap("additionalParams").getString("proxyUrl"), null);
        call(module, "stopPlay");
        call(module, "stopServer");

        call(module, "getSignedUrlTokenRequest", "schoolId", 7, "studentId", 42, "courseId", 3, "lessonId", 5,
                "questionId", 9, "deviceType", 1, "appVersion", "2.4.0", "apkSignature", "abc");
        // Called with only schoolId, to show the answer when the other fields are missing.
        call(module, "getSignedUrlTokenRequest", "schoolId", 7);
        call(module, "getDRMLicenseRequest", "schoolId", 7, "studentId", 42, "courseId", 3, "mockTestId", 0,
                "contentId", "c1", "isPaid", 1, "messageType", "license-request", "lrToken", "lr", "qrToken", "qr",
                "appType", "app", "encMode", "ctr", "licId", 1, "token", "t", "isPersistentLicense", 0);
        ReadableMap encrypted = (ReadableMap) call(module, "encryptLicenseRequest", "licenseStr", "licence text");
        // The encrypted text is taken from additionalParams.licenseRequest and fed straight back
        // in, so the printed decrypt result can be compared with the original text.
        call(module, "decryptLicenseRequest", "licenseStr", encrypted.getMap("additionalParams").getString("licenseRequest"));
        call(module, "setCurrentDRMLicense", "schoolId", 7, "studentId", 42, "lstLicenseEncryptedBase64", "AAAA");

        // contentId is 32 hex digits, 16 bytes, the key id size PsshUtils accepts; isCtr goes in
        // as a Boolean.
        call(module, "getWidevineLicense", "lstLicRequest", "req", "wvLicenseServerUrl", origin.getUrl(),
                "contentId", "0123456789abcdef0123456789abcdef", "isCtr", true, "lrtoken", "lr");
        call(module, "getWidevineLicense", "wvLicenseServerUrl", origin.getUrl());
        // Tried with an empty key set id first, then with a Base64 one.
        call(module, "isWidevineLicenseValid", "offlineKeySetIdStr", "");
        call(module, "isWidevineLicenseValid", "offlineKeySetIdStr", "a2V5c2V0");
        call(module, "getFpsCertUrl");
        // The origin is stopped last, after every call that used its URL.
        origin.stop();
    }
}
