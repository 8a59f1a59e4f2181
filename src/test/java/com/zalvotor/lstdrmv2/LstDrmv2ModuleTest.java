/*
 * Robolectric tests of the LstDrmv2 React Native module, created through LstDrmv2Package and
 * called by method name with name-value argument pairs. Answers are ReadableMaps holding a result
 * code and additionalParams. Events sent to JS are captured as text, and the clock is fixed so the
 * time stamps can be checked. The tests cover the watcher's security events, pinning and Do Not
 * Disturb access, the local proxy with byte ranges, the native requests with their error codes,
 * and Widevine licence download and validation.
 */
package com.zalvotor.lstdrmv2;

import static com.zalvotor.lstdrmv2.LstDrmv2Example.call;
import static com.zalvotor.lstdrmv2.LstDrmv2Example.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.zalvotor.stubs.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LstDrmv2ModuleTest {
    /**
     * A fixed wall-clock value in milliseconds, so the module's start stamp is known: NOW / 1000
     * seconds.
     */
    private static final long NOW = 1_797_000_000_000L;
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private NativeModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(NOW);
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Each event is recorded as its name followed by its data, which awaitEvent matches by
        // substring.
        context.addEventListener((name, data) -> events.add(name + " " + data));
        module = new LstDrmv2Package().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() throws Exception {
        // stopServer succeeds even with no server running, so every test can end with it and no
        // proxy is left over for the next test.
        call(module, "stopServer");
    }

    private static int result(Object answer) {
        return ((ReadableMap) answer).getInt("result");
    }

    private static String param(Object answer, String name) {
        return ((ReadableMap) answer).getMap("additionalParams").getString(name);
    }

    /** The watcher thread checks every 3 seconds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, which covers three watcher checks. It
        // returns false instead of throwing, so the caller's assert reports the failure.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private boolean awaitEvent(String text) throws InterruptedException {
        return await(() -> events.stream().anyMatch(e -> e.contains(text)));
    }

    @Test
    public void packageRegistersModuleAndTimeStamps() throws Exception {
        assertEquals("LstDrmv2", module.getName());
        // Both stamps come back as strings of whole seconds. The device start is the module's
        // second count minus whole uptime seconds, so an uptime of 12345 ms gives NOW / 1000 - 12.
        long deviceStart = Long.parseLong((String) call(module, "getDeviceStartTimeStampInSec"));
        long moduleStart = Long.parseLong((String) call(module, "getDrmModuleStartTimeStampInSec"));
        assertEquals(NOW / 1000, moduleStart);
        assertEquals(NOW / 1000 - SystemClock.elapsedRealtime() / 1000, deviceStart);
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "purgeLicenses")));
    }

    @Test
    public void watcherReportsAdbAndUnpinnedApp() throws Exception {
        // With ADB on, the watcher started by these calls must report usbDebugEnabled and, since
        // nothing is pinned, AppNotPinned. It also sets the ringer to silent, and no apkInvalid
        // event may appear.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        call(module, "startScreenCaptureDetection");
        call(module, "startSecureTestModeDetection");
        assertTrue(awaitEvent("lstSecurityError {errorType=usbDebugEnabled}"));
        assertTrue(awaitEvent("lstSecureTestModeError {errorType=AppNotPinned}"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertTrue(await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT));
        assertFalse(events.toString().contains("apkInvalid"));
    }

    @Test
    public void pinningAndDndAccess() throws Exception {
        // The pin holds until secure test mode detection is stopped, which unpins the app.
        assertEquals(false, call(module, "isAppPinnned"));
        call(module, "pinApp");
        assertEquals(true, call(module, "isAppPinnned"));
        call(module, "stopSecureTestModeDetection");
        assertEquals(false, call(module, "isAppPinnned"));

        // requestDndAccess opens the notification-policy settings screen, and hasDndAccess follows
        // the NotificationManager grant set here through its shadow.
        call(module, "requestDndAccess");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(false, call(module, "hasDndAccess"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertEquals(true, call(module, "hasDndAccess"));
    }

    @Test
    public void proxyServesLocalFileWithRanges() throws Exception {
        // A 16-byte file makes each range easy to check. get answers with the status, then the
        // body.
        File video = new File(Files.createTempDirectory("sth").toFile(), "clip.mp4");
        Files.write(video.toPath(), "0123456789abcdef".getBytes());
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "startServer")));
        String url = param(call(module, "startPlay", "url", "file://" + video.getPath(), "mtype", 1, "sthHtml", "<p>sth</p>"), "proxyUrl");
        assertEquals("200 0123456789abcdef", get(url, null));
        // Ranges are inclusive, so 4-7 gives four bytes, and an open end runs to the last byte,
        // 12-15. A start past byte 15 or a reversed range gets 412, and an unknown file gets 404.
        assertEquals("206 4567", get(url, "bytes=4-7"));
        assertEquals("206 cdef", get(url, "bytes=12-"));
        assertTrue(get(url, "bytes=40-70").startsWith("412"));
        assertTrue(get(url, "bytes=7-4").startsWith("412"));
        assertTrue(get(url.replace("clip.mp4", "missing.mp4"), null).startsWith("404"));
        // The player page path under sthPlayer is served from the sthHtml passed to startPlay, not
        // from disk.
        assertEquals("200 <p>sth</p>", get(url.replace("clip.mp4", "sthPlayer/sthPlayer.html"), null));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "stopPlay")));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "stopServer")));
        assertEquals("stops answer with no server running", LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "stopPlay")));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(call(module, "stopServer")));
        // A startPlay given only a url is refused with the programming-error code.
        assertEquals(LstDrmv2Module.ERR_PROGRAMMING_ERROR, result(call(module, "startPlay", "url", "file:///x.mp4")));
    }

    @Test
    public void proxyFetchesHttpOrigin() throws Exception {
        LicenseServer origin = new LicenseServer();
        // startPlay works here without startServer. The origin's refusal reaches the client as
        // 403, and once the origin has stopped the proxy answers 500.
        String url = param(call(module, "startPlay", "url", origin.getUrl(), "mtype", 1, "sthHtml", ""), "proxyUrl");
        try {
            assertTrue(get(url, null).startsWith("403"));
        } finally {
            origin.stop();
        }
        assertTrue("an origin that can't be reached ends the request", get(url, null).startsWith("500"));
    }

    @Test
    public void nativeRequestsAndTheirErrorCodes() throws Exception {
        Object token = call(module, "getSignedUrlTokenRequest", "schoolId", 7, "studentId", 42, "courseId", 3,
                "lessonId", 5, "questionId", 9, "deviceType", 1, "appVersion", "2.4.0", "apkSignature", "abc");
        // With every field given the token is non-empty. With only schoolId the call fails with
        // its own code.
        assertFalse(param(token, "token").isEmpty());
        assertEquals(LstDrmv2Module.ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, result(call(module, "getSignedUrlTokenRequest", "schoolId", 7)));

        Object[] drmRequest = {"schoolId", 7, "studentId", 42, "courseId", 3, "mockTestId", 0, "contentId", "c1",
                "isPaid", 1, "messageType", "license-request", "lrToken", "lr", "qrToken", "qr", "appType", "app",
                "encMode", "ctr", "licId", 1, "token", "t", "isPersistentLicense", 0};
        assertFalse(param(call(module, "getDRMLicenseRequest", drmRequest), "licenseRequest").isEmpty());
        assertEquals(LstDrmv2Module.ERR_GEN_LIC_REQUEST_FAILED, result(call(module, "getDRMLicenseRequest", "schoolId", 7)));
        // A second display makes the full request, which succeeded just before, fail with
        // ERR_MULTIPLE_SCREENS.
        ShadowDisplayManager.addDisplay("w480dp-h800dp");
        assertEquals(LstDrmv2Module.ERR_MULTIPLE_SCREENS, result(call(module, "getDRMLicenseRequest", drmRequest)));

        // Encryption round-trips, and a missing licenseStr gives each direction its own error
        // code.
        String encrypted = param(call(module, "encryptLicenseRequest", "licenseStr", "licence text"), "licenseRequest");
        assertEquals("licence text", param(call(module, "decryptLicenseRequest", "licenseStr", encrypted), "licenseRequest"));
        assertEquals(LstDrmv2Module.ERR_ENC_LIC_REQUEST_FAILED, result(call(module, "encryptLicenseRequest")));
        assertEquals(LstDrmv2Module.ERR_DEC_LIC_REQUEST_FAILED, result(call(module, "decryptLicenseRequest")));

        assertEquals(LstDrmv2Module.ERR_SET_LICENSE_FAILED, result(call(module, "setCurrentDRMLicense", "schoolId", 7,
                "studentId", 42, "lstLicenseEncryptedBase64", "AAAA")));
        // getFpsCertUrl is not supported and answers the programming-error code, with the
        // exception text in exceptionTrace.
        Object fps = call(module, "getFpsCertUrl");
        assertEquals(LstDrmv2Module.ERR_PROGRAMMING_ERROR, result(fps));
        assertTrue(((ReadableMap) fps).getString("exceptionTrace").contains("Not supported"));
    }

    @Test
    public void widevineLicenceIsRefusedAndValidated() throws Exception {
        LicenseServer server = new LicenseServer();
        try {
            ReadableMap answer = (ReadableMap) call(module, "getWidevineLicense", "lstLicRequest", "req",
                    "wvLicenseServerUrl", server.getUrl(), "contentId", "0123456789abcdef0123456789abcdef", "isCtr", true, "lrtoken", "lr");
            // The server refuses, so the download reports ERR_DOWNLOAD_LICENSE_EXCEPTION with the
            // HTTP status in the trace. Missing parameters give the same code.
            assertEquals(LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION, answer.getInt("result"));
            assertTrue(answer.getString("exceptionTrace").contains("403"));
            assertEquals(LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION, result(call(module, "getWidevineLicense", "wvLicenseServerUrl", server.getUrl())));
            // Calls WidevineLicense directly with a PSSH built by PsshUtils, on its own thread,
            // and polls until the trace is set.
            String pssh = PsshUtils.createWidevinePsshBox("0123456789abcdef0123456789abcdef", true);
            AtomicReference<String> trace = new AtomicReference<>();
            new Thread(() -> trace.set(new WidevineLicense().downloadWidevineLicense(server.getUrl(), pssh, null, "video/mp4", true).exceptionTrace)).start();
            assertTrue(await(() -> { SystemClock.sleep(50); return trace.get() != null; }));
            assertTrue("a PSSH alone reaches the server", trace.get().contains("403"));
        } finally {
            server.stop();
        }
        // An empty key set id is rejected as invalid input, and a non-empty one that can't be
        // checked ends in a validation exception.
        assertEquals(LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS, result(call(module, "isWidevineLicenseValid", "offlineKeySetIdStr", "")));
        assertEquals(LstDrmv2Module.ERR_VALIDATE_LICENSE_EXCEPTION, result(call(module, "isWidevineLicenseValid", "offlineKeySetIdStr", "a2V5c2V0")));
        assertTrue("licence helpers are released", await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().equals("ExoPlayer:OfflineLicenseHelper"))));
    }
}
