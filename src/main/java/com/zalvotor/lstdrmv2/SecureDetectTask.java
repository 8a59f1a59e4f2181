/*
 * Runs a background thread for a React Native module that reports device and app security states
 * to JavaScript as events. When the thread starts, it checks the installed package once: it finds
 * the APK path with the package manager shell command, copies the APK into a temporary directory
 * with a random name, unzips it and looks for signing files under META-INF. If that check returns
 * false, it emits an apkInvalid error. It then polls every three seconds, checking lock-task
 * pinning and silencing the ringer while secure-mode detection is on, and checking the ADB setting
 * while capture detection is on.
 */
package com.zalvotor.lstdrmv2;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SecureDetectTask implements Runnable {
    /**
     * Set once by start; a non-null value keeps start from launching a second thread for this
     * instance.
     */
    private Thread thread;
    private String threadName;
    /**
     * Volatile because these flags are written by the public start and stop methods on caller
     * threads and read by the loop in run; both begin false, so the loop only sleeps until a start
     * method is called.
     */
    private volatile boolean startScreenCaptureDetect = false;
    private volatile boolean startSecureModeDetect = false;
    private ReactApplicationContext reactContext;

    SecureDetectTask(String name, ReactApplicationContext context) {
        threadName = name;
        reactContext = context;
    }

    /**
     * Sends the event name and map to JavaScript listeners through React Native's device event
     * emitter; every event this class sends goes through here.
     */
    private void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Runtime.exec with a single string splits the command on whitespace and runs no shell, so
     * pipes and redirects are not interpreted. Stdout is read to the end before stderr, with a
     * newline appended to each line. It returns null if exec or reading throws, or if stdout holds
     * only whitespace, so callers treat empty output and failure alike; stderr text is only
     * logged.
     */
    private String executeCommand(String command) {
        System.out.println("SDT: executeCommand " + command);
        Runtime runtime = Runtime.getRuntime();
        String stdInput = "";
        String stdError = "";

        String output = "";
        String errorOutput = "";
        Process proc = null;

        try {
            proc = runtime.exec(command);

            BufferedReader stdt_input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader stdt_error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            System.out.println("SDT: Here is the standard output of the command:\n");
            while ((stdInput = stdt_input.readLine()) != null) {
                output += stdInput + "\n";
            }

            System.out.println("SDT: Here is the standard error of the command (if any):\n");
            while ((stdError = stdt_error.readLine()) != null) {
                errorOutput += stdError + "\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Destroying the process in finally releases it whether the reads finished or threw.
            if (proc != null) {
                proc.destroy();
            }
        }

        if (errorOutput.trim().length() > 0) {
            System.out.println("SDT: executeCommand has error output = " + errorOutput);
        }

        if (output.trim().length() <= 0 ) {
            System.out.println("SDT: executeCommand has no output");
            return null;
        }
        return output;
    }

    /**
     * Expects a line found by getLineWithPrefix; the 8 characters cut off match the length of
     * "package:", so "package:/data/app/x/base.apk" gives "/data/app/x/base.apk". Returns null
     * when the line lacks the prefix or nothing but whitespace follows it.
     */
    private String removePrefix(String str, String prefix) {
        if (!str.trim().startsWith("package:")) {
            System.out.println("SDT: prefix not found");
            return null;
        }

        String result = str.substring(8, str.length());
        if (result == null || result.trim().length() <= 0) {
            return null;
        }

        return result.trim();
    }

    /**
     * Splits on the platform line separator and returns the first line whose trimmed text starts
     * with "package:", untrimmed, or null when no line matches; if several paths are listed, only
     * the first is kept.
     */
    private String getLineWithPrefix(String str, String prefix) {
        String result = null;

        String[] lines = str.split(System.getProperty("line.separator"));
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("package:")) {
                result = lines[i];
                break;
            }
        }

        return result;
    }

    /**
     * Turns pm path output into the path of the first listed APK, or null if no package line
     * exists or it carries no path.
     */
    private String parseApkPath(String data) {
        String prefix = "package:";

        String str = getLineWithPrefix(data, prefix);
        if (str == null) return null;

        String result = removePrefix(str, prefix);

        return result;
    }

    /**
     * Copies with the cp tool through executeCommand, whose return value is ignored here; success
     * is judged only by whether the destination exists afterwards.
     */
    private boolean copyFile(String sourcePath, String destinationPath) {
        executeCommand("cp " + sourcePath + " " + destinationPath );

        File destFile = new File(destinationPath);
        if (destFile.exists()) {
            return true;
        }

        return false;
    }

    private boolean createDir(String dirPath, String dirName) {
        // Joins the parent path and the name with one slash, so "/a/" and "/a" with "b" both give
        // "/a/b"; an empty name turns "/a" into "/a/", which creates the parent directory itself.
        dirPath = (dirPath.substring(dirPath.length()-1, dirPath.length()).equals("/")) ? (dirPath + dirName) : (dirPath + "/" + dirName);

        try {
            File directory = new File(dirPath);

            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Extracts each entry under tmpDirPath, creating the entry's parent directories first and
     * skipping entries with blank names. A directory that cannot be created, or any exception,
     * stops extraction and returns false; files already written are left for the caller to delete.
     */
    private boolean unzipFile(String filePath, String tmpDirPath) {
        try (FileInputStream fileInputStream = new FileInputStream(filePath);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            ZipEntry zipEntry = null;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().trim().length() <= 0) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    if (true != (createDir(tmpDirPath, zipEntry.getName()))) {
                        return false;
                    }
                } else {
                    String dirPath = "";
                    // For an entry such as "META-INF/CERT.RSA" the parent "META-INF" is created
                    // first; a top-level entry has no slash, so dirPath stays empty and only
                    // tmpDirPath itself is confirmed.
                    if (zipEntry.getName().lastIndexOf("/") > 0) {
                        dirPath = zipEntry.getName().substring(0, zipEntry.getName().lastIndexOf("/"));
                    }
                    if (true != createDir(tmpDirPath, dirPath)) {
                        return false;
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(tmpDirPath + "/" + zipEntry.getName());
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                        byte[] bufferData = new byte[1024];

                        int size = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies one entry in 1 KB chunks.
                        while ((size = zipInputStream.read(bufferData)) != -1 ) {
                            bufferedOutputStream.write(bufferData, 0, size);
                        }
                        bufferedOutputStream.close();
                        zipInputStream.closeEntry();
                        fileOutputStream.close();
                    }
                }
            }

            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Deletes depth first because File.delete only removes empty directories. Files that fail to
     * delete are logged and skipped, and the result is whether the top directory itself was
     * removed; a missing or unlistable directory gives false.
     */
    private boolean deleteDirectory(File dir) {
        try {
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files == null) {
                    return false;
                }

                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        if (!file.delete()) {
                            System.out.println("SDT: Deleted failed");
                        }
                    }
                }
            }

            return dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false only when none of the three signing files is found after extraction, when the
     * temporary directory cannot be prepared, or when an exception escapes. Failing to run the
     * command, parse the path, copy or unzip returns true, so only a finished inspection can mark
     * the package invalid.
     */
    private boolean isSignatureValid() {
        String command = "pm path in.learncodeonline.lco";
        String result = null;
        boolean isISV = false;
        String dirPath = null;

        try {
            result = executeCommand(command);
            if (result == null) {
                System.out.println("SDT: Failed to execute command");
                return true;
            }
            System.out.println("SDT: executeCommand output = " + result);

            String path = parseApkPath(result);
            if (path == null) {
                System.out.println("SDT: Failed to get the path");
                return true;
            }
            System.out.println("SDT: path = " + path);

            // nextInt(9999990) + 10 yields 10 to 9999999, giving the directory and the copied APK
            // names that are unlikely to clash with earlier runs.
            int randomInt = (new Random()).nextInt(9999990) + 10;
            int randomInt1 = (new Random()).nextInt(9999990) + 10;

            // Uses the parent of the first app-specific external files directory, and falls back
            // to internal files storage when no external directory is reported.
            File[] drrCont = reactContext.getExternalFilesDirs(null);
            if (drrCont != null && drrCont.length > 0) {
                dirPath = drrCont[0].getParentFile().getAbsolutePath() + "/tmpunzip" + randomInt;
            } else {
                dirPath = reactContext.getFilesDir().getAbsolutePath() + "/tmpunzip" + randomInt;
            }

            if (dirPath.trim().length() <= 0) {
                System.out.println("SDT: Failed to get dir path");
                return false;
            }

            // Clears any leftover directory with the same name, so extraction starts empty and old
            // files cannot satisfy the checks below.
            try {
                deleteDirectory(new File(dirPath));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (true != (createDir(dirPath, ""))) {
                System.out.println("SDT: Failed to create directory");
                return false;
            }

            if (true != (copyFile(path, dirPath + "/" + randomInt1 + ".apk"))) {
                System.out.println("SDT: Failed to copy file");
                return true;
            }
            System.out.println("SDT: Copy success to " + dirPath + "/" + randomInt1 + ".apk");

            if (true != (unzipFile(dirPath  + "/" + randomInt1 + ".apk", dirPath))) {
                System.out.println("SDT: Unzip failed");
                return true;
            }
            System.out.println("SDT: Unzip success");

            // Any one of these three files under META-INF marks the package as signed; all three
            // are checked, each only for logging once one has matched.
            if ((new File(dirPath + "/META-INF/CERT.RSA")).exists()) {
                System.out.println("SDT: Metainf cert.rsa exists");
                isISV = true;
            } else {
                System.out.println("SDT: Metainf cert.rsa not exists");
            }

            if ((new File(dirPath + "/META-INF/CERT.DSA")).exists()) {
                System.out.println("SDT: Metainf cert.dsa exists");
                isISV = true;
            } else {
                System.out.println("SDT: Metainf cert.dsa not exists");
            }

            if ((new File(dirPath + "/META-INF/BNDLTOOL.RSA")).exists()) {
                System.out.println("SDT: Metainf bndltool.rsa exists");
                isISV = true;
            } else {
                System.out.println("SDT: Metainf cert.dsa not exists");
            }

            // The copy and the extracted files are removed before returning; a directory left
            // behind is only logged and does not change the result.
            try {
                deleteDirectory(new File(dirPath));
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println("SDT: ISV = " + isISV);
            if ((new File(dirPath)).exists()) {
                System.out.println("SDT: Failed to delete dir contents completely");
            }

            return isISV;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the signature check once, then loops every three seconds for as long as the thread
     * lives; only InterruptedException is caught inside the loop, and it is logged before the loop
     * carries on.
     */
    @Override
    public void run() {
        System.out.println("Starting SDT.");
        try {
            if (true != isSignatureValid()) {
                WritableMap params = Arguments.createMap();
                params.putString("captureType", "apkInvalid");
                sendEvent("lstSecurityError", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (true) {
            System.out.println("Running SDT.");
            try {
                // While secure mode is on, each pass reports AppNotPinned if the app is not pinned
                // and sets the ringer to silent again, so sound that is turned back on is silenced
                // within about three seconds.
                if (true == startSecureModeDetect) {
                    String statusStr = checkSecureTestModeStatus();
                    if (statusStr.equals("AppSecure") != true) {
                        WritableMap params = Arguments.createMap();
                        params.putString("errorType", statusStr);
                        sendEvent("lstSecureTestModeError", params);
                        System.out.println("SDT: Sending lstSecureTestModeError event");
                    }
                    putMobileInSilentMode();
                }

                // The capture check uses only the global ADB setting; its event shares the
                // lstSecurityError name with the signature failure but uses an errorType key
                // instead of captureType.
                if (true == startScreenCaptureDetect) {
                    if (isUsbDebugEnabled()) {
                        WritableMap params = Arguments.createMap();
                        params.putString("errorType", "usbDebugEnabled");
                        sendEvent("lstSecurityError", params);
                        System.out.println("SDT: Sending usbDebugEnabled event");
                    }
                }
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("SDT: Error!!!!...." + "Thread " + threadName + " interrupted.");
            }
        }
    }

    /**
     * The result is sent as errorType; pinning is the only condition checked, so the value is
     * AppNotPinned or AppSecure.
     */
    private String checkSecureTestModeStatus() {
        if (isAppPinnned() != true) {
            return "AppNotPinned";
        }

        return "AppSecure";
    }

    /**
     * Reads Settings.Global.ADB_ENABLED and treats a missing value as 0, meaning disabled.
     */
    private boolean isUsbDebugEnabled() {
        return Settings.Global.getInt(reactContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * Starts lock task mode for the current activity, which isAppPinnned then reports as pinned or
     * locked.
     */
    public void pinApp() {
        reactContext.getCurrentActivity().startLockTask();
    }

    public void unPinApp() {
        reactContext.getCurrentActivity().stopLockTask();
    }

    /**
     * Screen pinning by the user and device-owner lock task mode both count as pinned;
     * LOCK_TASK_MODE_NONE is logged and gives false.
     */
    public boolean isAppPinnned() {
        int state = ((ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
        if (state == ActivityManager.LOCK_TASK_MODE_PINNED || state == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            return true;
        } else {
            System.out.println("SDT: APP is not pinned, state = " + state);
        }

        return false;
    }

    /**
     * The current ringer mode is read only for logging. Switching to silent can throw
     * SecurityException without do-not-disturb access, and catching it keeps the polling loop
     * running.
     */
    public void putMobileInSilentMode() {
        AudioManager audioManager = (AudioManager) reactContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        System.out.println("SDT: getRingerMode = " + ringerMode);
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification policy access exists only from API 23, so older versions report access as
     * granted.
     */
    public boolean hasDndAccess() {
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // Granted automatically
        }
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Opens the system screen where the user grants do-not-disturb access; FLAG_ACTIVITY_NEW_TASK
     * is needed because the start goes through an application context, not an activity.
     */
    public void requestDndAccess() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.getCurrentActivity().getApplicationContext().startActivity(intent);
    }

    public void startScreenCaptureDetection() {
        System.out.println("SDT: Starting startScreenCaptureDetection");
        startScreenCaptureDetect = true;
    }

    public void startSecureTestModeDetection() {
        System.out.println("SDT: Starting startSecureTestModeDetection");
        startSecureModeDetect = true;
    }

    /**
     * The flag is cleared before unpinning, so a later pass of the loop skips the pinned check
     * instead of reporting AppNotPinned.
     */
    public void stopSecureTestModeDetection() {
        startSecureModeDetect = false;
        unPinApp();
    }

    /**
     * Launches the loop at most once per instance; later calls do nothing.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this, threadName);
            thread.start();
        }
    }
}
