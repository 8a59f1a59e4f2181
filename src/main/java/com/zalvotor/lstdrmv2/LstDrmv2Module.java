/*
 * Bridges a React Native app to a native proxy library for protected media playback, license
 * handling and device checks. Each JavaScript call runs on a new thread, turns its map argument
 * into JSON, calls a native function and resolves the promise with a map holding a result code.
 * The promise is resolved, not rejected, on failure as well as success. A static fetch path
 * answers the native proxy's data requests, either from a local file or by an OkHttp request. It
 * streams each reply back through handleFetchResponse as one header message, then data chunks,
 * then a closing message with isLastSegment set to 1. Server state is tracked in one flag that the
 * synchronized start and stop methods share.
 */
package com.zalvotor.lstdrmv2;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to JavaScript under the name returned by getName. Its bridged methods return codes from
 * the constants below rather than throwing, so callers must check the "result" field of each
 * resolved map.
 */
public class LstDrmv2Module extends ReactContextBaseJavaModule {

    /**
     * The only value DrmResult treats as success; any other result code makes it add an
     * exceptionTrace entry.
     */
    public static int DRM_SUCCESS_CODE                              = 1_000_000;

    /**
     * Codes in the 4_000_xxx range are produced by this module's own checks and native calls, for
     * example ERR_START_PROXY_FAILED when startProxyServer returns anything other than
     * PROXY_RET_SUCCESS.
     */
    public static int ERR_PROGRAMMING_ERROR                         = 4_000_001;
    public static int ERR_START_PROXY_FAILED                        = 4_000_002;
    public static int ERR_UNSECURE_DEVICE                           = 4_000_003;
    public static int ERR_MULTIPLE_SCREENS                          = 4_000_004;
    public static int ERR_INVALID_INPUT_PARAMS                      = 4_000_005;
    public static int ERR_COURSE_MOCK_ID_INVALID                    = 4_000_006;
    public static int ERR_SET_LICENSE_FAILED                        = 4_000_008;
    public static int ERR_START_PROXY_PLAY_FAILED                   = 4_000_009;
    public static int ERR_GEN_LIC_REQUEST_FAILED                    = 4_000_010;
    public static int ERR_USB_DEBUG_ENABLED                         = 4_000_011;
    public static int ERR_FLAG_SECURE_NOT_ENABLED                   = 4_000_012;
    public static int ERR_ENC_LIC_REQUEST_FAILED                    = 4_000_013;
    public static int ERR_DEC_LIC_REQUEST_FAILED                    = 4_000_014;

    /**
     * Codes in the 5_000_xxx range are declared public alongside the license and content errors;
     * the Widevine methods pass an errorCode from their result objects straight into DrmResult, so
     * codes from that class can also reach JavaScript.
     */
    public static int ERR_INVALID_INPUT_PARAMETERS                  = 5_000_001;
    public static int ERR_NO_SCHEMEDATA_IN_MANIFEST                 = 5_000_002;
    public static int ERR_NO_WIDEVINE_SCHEME_IN_MANIFEST            = 5_000_003;
    public static int ERR_INVALID_OFFLINE_LIC_KEYSET_ID             = 5_000_004;
    public static int ERR_DOWNLOAD_LICENSE_EXCEPTION                = 5_000_006;
    public static int ERR_CONTENTID_MISMATCH                        = 5_000_007;
    public static int ERR_CONTENTID_EXTRACT_FAIL                    = 5_000_008;
    public static int ERR_PSSH_CREATE_FAIL                          = 5_000_009;
    public static int ERR_VALIDATE_LICENSE_EXCEPTION                = 5_000_010;
    public static int ERR_LICENSE_EXPIRED                           = 5_000_011;
    public static int ERR_GETTING_FPS_CERT_FAILED                   = 5_000_012;
    public static int ERR_LIC_PERSISTENT_NOT_SUPPORTED              = 5_000_013;
    public static int ERR_PERSIST_LIC_NOT_PRESENT                   = 5_000_014;
    public static int ERR_SIGNED_URL_TOKEN_REQUEST_FAILED           = 5_000_015;
    public static int ERR_GENERATE_SINGLE_USE_TOKEN_FAILED          = 5_000_016;

    private static String LOGTAG = "LstDrmV2";

    /**
     * Return values of the native getBufferState. Only BUFFER_NOT_FULL lets a chunk be sent;
     * BUFFER_FULL makes the fetch loops wait and poll again, and BUFFER_ERROR, or any other value,
     * ends the loop at once.
     */
    private static int BUFFER_NOT_FULL                              = 1;
    private static int BUFFER_FULL                                  = 0;
    private static int BUFFER_ERROR                                 = 2;

    /**
     * Created and started once in the constructor; the detection, pinning and Do Not Disturb
     * bridge methods all forward to this single instance.
     */
    private SecureDetectTask secureDetectTask                       = null;
    /**
     * Compared against the int returned by startProxyServer and setCurrentLicense, where 0 means
     * the native call succeeded.
     */
    private int PROXY_RET_SUCCESS                                   = 0;
    private int PROXY_RET_FAILED                                    = 1;
    /**
     * Shared by the synchronized start and stop methods so that the native proxy server is started
     * once and stopped only when it is running; it is read and written only inside those methods,
     * under the module's monitor.
     */
    private boolean isServerStarted                                 = false;

    /**
     * lstGetSignedUrlTokenRequest and lstGetDrmRequest declare locals with the same names, so
     * those methods take these values from their JSON input and never read or update these fields.
     */
    private int schoolId                                            = 0;
    private int courseId                                            = 0;
    private int mocktestId                                          = 0;
    private int studentId                                           = 0;
    private int isTrialUser                                         = 1;
    private String lrToken                                          = null;

    private boolean isAudioVideo                                    = false;
    /**
     * Whole seconds since the epoch, captured once when the module is built and returned as text
     * by getDrmModuleStartTimeStampInSec.
     */
    private long moduleStartTimeInSec                               = 0;
    /**
     * Player page markup stored by lstStartPlay and served from memory by fetchLocalFileData when
     * the player page file is absent on disk. It is static, so the last startPlay call on any
     * instance decides what gets served.
     */
    static String sthHtml = null;

    /**
     * One client shared by every HTTP fetch so connections can be reused; reads that stall for
     * more than 30 seconds fail into onFailure, while the other timeouts keep OkHttp's defaults.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    static {
        // Loads the native library when the class is first initialized; every native method
        // declared at the end of this class depends on it.
        System.loadLibrary("lstsec");
    }

    private final ReactApplicationContext reactContext;

    /**
     * Starts the detection task before any bridge call can arrive, so the forwarding methods
     * always find a running task.
     */
    public LstDrmv2Module(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        secureDetectTask = new SecureDetectTask("SecureDetectTask", this.reactContext);
        secureDetectTask.start();
        // Integer division by 1000 already gives whole seconds, so the value is the wall-clock
        // second in which the module was created.
        moduleStartTimeInSec = (long) Math.ceil( System.currentTimeMillis() / 1000 );
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.LstDrmv2.
        return "LstDrmv2";
    }

    private static String getContentType(String url) {
        // The query is cut at the last '?' so that dots inside query values cannot be taken as the
        // extension; a '?' at index 0 is left in place.
        int temp_pos = url.lastIndexOf("?");
        if (temp_pos > 0) {
            url = url.substring(0, temp_pos);
        }

        temp_pos = url.lastIndexOf(".");
        if (temp_pos > 0) {
            String fileType = url.substring(temp_pos + 1, url.length());

            if (fileType.trim().length() > 0) {
                fileType = fileType.toLowerCase().trim();

                if (fileType.equals("jpeg") || fileType.equals("jpg") || fileType.equals("jpe"))
                    return "image/jpeg";
                else if (fileType.equals("bmp"))
                    return "image/bmp";
                else if (fileType.equals("png"))
                    return "image/png";
                else if (fileType.equals("gif"))
                    return "image/gif";
                else if (fileType.equals("svg"))
                    return "image/svg+xml";
                else if (fileType.equals("tiff") || fileType.equals("tif"))
                    return "image/tiff";
                else if (fileType.equals("ico"))
                    return "image/x-icon";
                else if (fileType.equals("pdf") || fileType.equals("epdf"))
                    return "application/pdf";
                else if (fileType.equals("js"))
                    return "application/x-javascript";
                else if (fileType.equals("zip"))
                    return "application/zip";
                else if (fileType.equals("mp3"))
                    return "audio/mpeg";
                else if (fileType.equals("wav"))
                    return "audio/x-wav";
                else if (fileType.equals("mht"))
                    return "message/rfc822";
                else if (fileType.equals("mhtml"))
                    return "message/rfc822";
                else if (fileType.equals("css"))
                    return "text/css";
                else if (fileType.equals("htm") || fileType.equals("html") || fileType.equals("stm"))
                    return "text/html";
                else if (fileType.equals("txt"))
                    return "text/plain";
                else if (fileType.equals("rtx"))
                    return "text/richtext";
                else if (fileType.equals("mpeg") || fileType.equals("mpg"))
                    return "video/mpeg";
                else if (fileType.equals("mp4"))
                    return "video/mp4";
                else if (fileType.equals("mov"))
                    return "video/quicktime";
                else
                    return "application/octet-stream";
            }
        }

        // Reached when there is no dot after index 0 or the extension is blank, as with a URL
        // ending in a dot.
        return "application/octet-stream";
    }

    /**
     * Entry point for a proxy data request given as JSON with at least url, method, requestId,
     * messageId and headers. URLs beginning with "http", which covers https, go to the
     * asynchronous OkHttp path; all other URLs are read as local files on a timer thread.
     */
    private static void fetchData(final String requestJsonStr) {
        try {
            String url = new JSONObject(requestJsonStr).getString("url");

            if (url.startsWith("http")) {
                LstDrmv2Module.fetchHttpData(requestJsonStr);
            } else {
                // Each local request gets its own Timer, so the file is read 500 ms later on that
                // timer's background thread, never on the caller's thread.
                final Timer fetchTimer = new Timer();

                fetchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LstDrmv2Module.fetchLocalFileData(requestJsonStr);
                        // Cancelling the Timer from inside its only task lets its thread end once
                        // the file has been served, rather than leaving an idle Timer thread for
                        // every request.
                        fetchTimer.cancel();
                    }
                }, 500);
            }


        } catch (Exception ex) {
            // A bad JSON string or a missing url key ends here; nothing is sent to the native
            // side, so that request gets no reply.
            ex.printStackTrace();
            System.out.println("Exception in fetchData");
        }
    }

    /**
     * Serves one request from the local file system, honoring a single "bytes=start-end" Range
     * header. Replies follow the same message order as the HTTP path: a header message with status
     * and headers, then data chunks of up to 128 KiB with their file offsets, then an empty
     * message with isLastSegment 1. Errors send one message with isLastSegment already 1.
     */
    private static void fetchLocalFileData(String requestJsonStr) {
        int requestId = 0, messageId = 0;
        boolean isMpdRequest = false;
        FileInputStream fis = null;

        try {
            JSONObject requestJSON = new JSONObject(requestJsonStr);

            String url = requestJSON.getString("url");
            // The method value is not used, but getString throws when the key is missing, which
            // sends the request into the 500 reply in the outer catch.
            requestJSON.getString("method");
            requestId = requestJSON.getInt("requestId");
            messageId = requestJSON.getInt("messageId");

            boolean isRangeHeaderPresent = false;
            String rangeHeaderStr = null;

            try {
                // A missing or non-object headers entry is treated as a malformed request and
                // answered with 412 below; an empty headers object passes and means no range.
                JSONObject headersReceived = requestJSON.getJSONObject("headers");
                JSONArray headersNames = headersReceived.names();
                for (int i = 0; i < headersNames.length(); i++) {
                    if (true == headersNames.getString(i).equalsIgnoreCase("range")) {
                        isRangeHeaderPresent = true;
                        rangeHeaderStr = headersReceived.getString(headersNames.getString(i));

                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("fetchLocalFileData: Exception in fetching headers");

                // requestId and messageId are already parsed at this point, so the 412 reply can
                // be matched to its request by the native side.
                JSONObject resObj = new JSONObject();
                JSONObject mHeaderObj = new JSONObject();
                mHeaderObj.put("Server", "local");

                resObj.put("statuscode", 412);              // Precondition failed
                resObj.put("headers", mHeaderObj);
                resObj.put("requestId", requestId);
                resObj.put("messageId", messageId);
                resObj.put("isLastSegment", 1);

                // The .mpd check below has not yet run, so this error reply always carries an
                // isMpdVideo flag of 0.
                LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, 0);
                return;
            }

            // Any ".mpd" after index 0 marks the request as a manifest, and that flag is passed
            // with every message of the reply.
            if (url.indexOf(".mpd") > 0) {
                isMpdRequest = true;
            }

            // Without a Range header the whole file is sent: startRange stays 0 and endRange is
            // set to the last byte once the file length is known.
            long startRange = 0;
            long endRange = -1;

            if (isRangeHeaderPresent) {
                // Read range header start and end
                int equalsPos = rangeHeaderStr.indexOf("=");
                // For "bytes=100-199", equalsPos is 5 and dashPos is 9, so startRange becomes 100
                // and endRange 199; for "bytes=500-" the end text is empty and endRange stays -1
                // until it is set to the last byte.
                int dashPos = rangeHeaderStr.indexOf("-");

                // A header without '=' before '-' is ignored and the whole file is sent, yet the
                // range flag stays set, so the reply is still a 206 covering bytes 0 to the end.
                if (equalsPos > 0 && dashPos > 0 && dashPos > equalsPos) {
                    String startRangeStr = rangeHeaderStr.substring(equalsPos + 1, dashPos).trim();
                    if (startRangeStr.length() > 0) {
                        // A start that is not a number throws NumberFormatException, which reaches
                        // the outer catch and produces a 500 reply; an empty start, as in
                        // "bytes=-500", leaves startRange at 0.
                        startRange = Long.parseLong(startRangeStr);
                    }

                    if (dashPos + 1 < rangeHeaderStr.length()) {
                        String endRangeStr = rangeHeaderStr.substring(dashPos + 1, rangeHeaderStr.length()).trim();
                        if (endRangeStr.length() > 0) {
                            endRange = Long.parseLong(endRangeStr);
                        }
                    }
                }
            }

            String filePathName = url.substring(7, url.length());

            File file = new File(filePathName);

            // A missing file is a 404, except for the player page, which is served from sthHtml
            // instead of the disk.
            if (!file.exists()) {  // Status = FileNotFound
                JSONObject resObj = null;
                JSONObject mHeaderObj = null;

                // The player page branch needs the marker text after index 0 and needs sthHtml to
                // have been set by lstStartPlay; if sthHtml is null, the getBytes call throws and
                // the outer catch answers with 500.
                if(url.indexOf("sthPlayer/sthPlayer.html") <= 0) {
                    resObj = new JSONObject();
                    mHeaderObj = new JSONObject();
                    mHeaderObj.put("Server", "local");

                    resObj.put("statuscode", 404);
                    resObj.put("headers", mHeaderObj);
                    resObj.put("requestId", requestId);
                    resObj.put("messageId", messageId);
                    resObj.put("isLastSegment", 1);

                    LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (isMpdRequest ? 1 : 0));
                    return;
                } else {
                    // The player page is served from memory
                    JSONObject jsonObj = new JSONObject();
                    JSONObject headerLinkObj = new JSONObject();

                    // Content-Length counts the bytes of the page in the platform default charset,
                    // not its characters, so it matches the byte array sent below.
                    headerLinkObj.put("Content-Length", sthHtml.getBytes().length+"");
                    headerLinkObj.put("Accept-Ranges", "bytes");
                    headerLinkObj.put("Content-Type", getContentType(url));

                    jsonObj.put("headers", headerLinkObj);
                    jsonObj.put("statuscode", 200);
                    jsonObj.put("contentLength", sthHtml.getBytes().length);
                    jsonObj.put("requestId", requestId);
                    jsonObj.put("messageId", messageId);
                    jsonObj.put("isLastSegment", 0);
                    // The player page reply is sent as three messages: headers with status 200,
                    // the full page as one data message at offset 0, and an empty closing message.
                    // All three use an isMpdVideo flag of 1.
                    LstDrmv2Module.handleFetchResponse(jsonObj.toString(), null, 0 , 0, 1);

                    jsonObj = new JSONObject();
                    jsonObj.put("requestId", requestId);
                    jsonObj.put("messageId", messageId);
                    jsonObj.put("isLastSegment", 0);
                    // The whole page goes in one message, with no getBufferState check, unlike the
                    // chunked file loop.
                    LstDrmv2Module.handleFetchResponse(jsonObj.toString(), sthHtml.getBytes(), sthHtml.getBytes().length, 0, 1);

                    jsonObj = new JSONObject();
                    jsonObj.put("requestId", requestId);
                    jsonObj.put("messageId", messageId);
                    jsonObj.put("isLastSegment", 1);
                    LstDrmv2Module.handleFetchResponse(jsonObj.toString(), null, 0 , 0, 1);
                    return;
                }
            } else {
                // An empty file has length 0, so the range check fails and the request gets 412
                // rather than an empty 200.
                long filelen = file.length();

                // Filling in the open end here lets both the validity check and the chunk trimming
                // treat every request as a closed range.
                if (endRange == -1) {
                    endRange = filelen - 1;
                }

                // Valid Range check
                if (startRange < filelen && endRange < filelen && filelen > 0 && startRange <= endRange) {
                    // Create JSON Object
                    JSONObject jsonObj = new JSONObject();
                    JSONObject headerLinkObj = new JSONObject();

                    // Inside a valid range a Range request gets 206. With a 1000-byte file and
                    // "bytes=100-199", Content-Length is 100 and Content-Range is "bytes
                    // 100-199/1000"; without a Range header the reply is 200 with the full length.
                    if (isRangeHeaderPresent) {
                        headerLinkObj.put("Content-Length", "" + (endRange - startRange + 1));
                        headerLinkObj.put("Content-Range", "bytes " + startRange + "-" + endRange + "/" + filelen);
                        jsonObj.put("statuscode", 206);
                        jsonObj.put("contentLength", (endRange - startRange + 1));
                    } else {
                        headerLinkObj.put("Content-Length", "" + filelen);
                        jsonObj.put("statuscode", 200);
                        jsonObj.put("contentLength", filelen);
                    }

                    headerLinkObj.put("Accept-Ranges", "bytes");
                    headerLinkObj.put("Content-Type", getContentType(url));

                    jsonObj.put("headers", headerLinkObj);
                    jsonObj.put("requestId", requestId);
                    jsonObj.put("messageId", messageId);
                    // The header message is never the last one; the closing message after the data
                    // loop, or an error reply, ends the exchange.
                    jsonObj.put("isLastSegment", 0); // This is changed to 1 just before exiting the loop of data sent

                    LstDrmv2Module.handleFetchResponse(jsonObj.toString(), null, 0, 0, (isMpdRequest ? 1 : 0));
                } else {
                    // Starts or ends at or past the file length, or a start after the end, are
                    // answered with 412 and no data.
                    JSONObject resObj = new JSONObject();
                    JSONObject mHeaderObj = new JSONObject();
                    mHeaderObj.put("Server", "local");

                    resObj.put("statuscode", 412);              // Precondition failed
                    resObj.put("headers", mHeaderObj);
                    resObj.put("requestId", requestId);
                    resObj.put("messageId", messageId);
                    resObj.put("isLastSegment", 1);             // Changed to 1 since the request cannot be fulfilled

                    LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (isMpdRequest ? 1 : 0));
                    return;
                }
            }

            // The stream is opened only after the header message has gone out, so a failure to
            // open the file still yields a header followed by a 500 reply from the catch block.
            fis = new FileInputStream(filePathName);

            // Skips to the first requested byte so that the offsets passed to the native side
            // match positions in the file.
            if (startRange > 0) {
                fis.skip(startRange);
            }

            // Chunk size of 128 KiB, used for each read and thus the most data carried by one
            // handleFetchResponse call.
            final int LOCAL_DEFAULT_FETCH_LEN = 131072;
            byte[] responseBuffer = new byte[LOCAL_DEFAULT_FETCH_LEN];
            int totLen = 0;
            while (true) {
                // A read may return fewer bytes than asked for; the loop ends at end of file even
                // if the range end was never reached.
                int currLen = fis.read(responseBuffer, 0, LOCAL_DEFAULT_FETCH_LEN);
                if (currLen == -1) {
                    break;
                }

                // The native side is asked before every chunk whether it can take more data for
                // this request and message.
                int buffer_state = getBufferState(requestId, messageId);
                {
                    // While the buffer reports full, the thread sleeps one second and asks again.
                    // Counts 0 through 10 allow up to eleven waits, about eleven seconds, before
                    // giving up.
                    int buf_status_loop_count = 0;

                    // Wait for the native side to drain its buffer
                    while ((BUFFER_FULL == buffer_state) && (buf_status_loop_count <= 10)) {
                        Thread.sleep(1000);

                        buffer_state = getBufferState(requestId, messageId);
                        buf_status_loop_count++;
                    }
                }

                // After the wait, only BUFFER_NOT_FULL lets the chunk be sent; a buffer still full
                // or an error state stops sending, though the closing message below is still sent.
                if (BUFFER_NOT_FULL != buffer_state) {
                    System.out.println("Buffer full, no buffer empty, exiting!!!!!!!!!");
                    break;
                }

                if (currLen > 0) {
                    // Send response
                    JSONObject resObj = new JSONObject();
                    resObj.put("requestId", requestId);
                    resObj.put("messageId", messageId);
                    resObj.put("isLastSegment", 0); // Changed to 1, only at the end

                    // Trims the last chunk so no byte past endRange is sent. With startRange 100,
                    // endRange 199, totLen 0 and a read of 131072 bytes, the excess is 100 + 0 +
                    // 131072 - 1 - 199 = 130972, leaving currLen 100.
                    if ((startRange + totLen + currLen - 1) > endRange) {
                        currLen = (int) (currLen - (startRange + totLen + currLen - 1 - endRange));
                    }

                    // The offset passed is the file position of the chunk's first byte, startRange
                    // + totLen, cast to int, so positions past Integer.MAX_VALUE do not fit.
                    LstDrmv2Module.handleFetchResponse(resObj.toString(), responseBuffer, currLen, (int) (startRange + totLen), (isMpdRequest ? 1 : 0));
                    totLen += currLen;
                }

                // Stops once the last byte sent is endRange; in the example above, 100 + 100 - 1 =
                // 199 ends the loop.
                if ((startRange + totLen - 1) >= endRange) {
                    break;
                }
            }

            // Change isLastSegment to 1
            {
                // The closing message carries no data and sets isLastSegment to 1, telling the
                // native side that this request is done.
                JSONObject resObj = new JSONObject();
                resObj.put("requestId", requestId);
                resObj.put("messageId", messageId);
                resObj.put("isLastSegment", 1); // Changed to 1

                LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (isMpdRequest ? 1 : 0));
            }

            fis.close();
        } catch (Exception ex) {
            // Any failure after parsing, including a failed header or data send, sends a 500 reply
            // with isLastSegment 1 after whatever messages were already sent.
            ex.printStackTrace();
            System.out.println("fetchLocalFileData failed, Exception!");

            try {
                // The 500 reply has no headers entry, unlike the 404 and 412 replies.
                JSONObject resObj = new JSONObject();
                resObj.put("statuscode", 500);
                resObj.put("requestId", requestId);
                resObj.put("messageId", messageId);
                resObj.put("isLastSegment", 1);

                LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (isMpdRequest ? 1 : 0));
            } catch (Exception ex2) {
                System.out.println("fetchLocalFileData failed, Exception in sending err message!");
            }
        } finally {
            try {
                // Closes the stream on every path, including the early returns and exceptions.
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Forwards a proxy request to its URL via the shared OkHttp client and relays the reply to the
     * native side. It uses the same header, data and closing message order as the local path, with
     * offsets taken from the response's Content-Range.
     */
    private static void fetchHttpData(String requestJsonStr) {
        try {
            JSONObject requestJSON = new JSONObject(requestJsonStr);

            String url = requestJSON.getString("url");
            String method = requestJSON.getString("method");
            final int requestId = requestJSON.getInt("requestId");
            final int messageId = requestJSON.getInt("messageId");

            // No request body is ever attached, so only body-less methods such as GET or HEAD can
            // be built; OkHttp rejects a null body for POST or PUT, which lands in the outer
            // catch, and the native side then gets no reply.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .method(method, null);

            try {
                JSONObject headersReceived = requestJSON.getJSONObject("headers");
                JSONArray headersNames = headersReceived.names();
                for (int i = 0; i < headersNames.length(); i++) {
                    // Host is left out so that OkHttp sets it from the request URL; every other
                    // header is copied as given.
                    if( true == headersNames.getString(i).equalsIgnoreCase("host")) {
                        continue;
                    }

                    requestBuilder.addHeader(headersNames.getString(i), headersReceived.getString(headersNames.getString(i)));
                }
            } catch (Exception ex) {
                // Missing or broken headers do not stop the request; it is still sent with the
                // headers added before the failure.
                ex.printStackTrace();
                System.out.println("Exception in adding headers");
            }

            Request request = requestBuilder.build();
            // enqueue returns at once; the reply is handled on an OkHttp worker thread, so the
            // local file path's timer thread is not involved here.
            okHttpClient.newCall(request).enqueue(new Callback() {

                // Network failures, and any exception raised while relaying a response, end the
                // request with one 500 message that has isLastSegment set to 1.
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                    System.out.println("Fetch Data Failed");

                    try {
                        JSONObject resObj = new JSONObject();
                        resObj.put("statuscode", 500);
                        resObj.put("requestId", requestId);
                        resObj.put("messageId", messageId);
                        resObj.put("isLastSegment", 1);

                        // The HTTP path treats a request as a manifest only when "/stream.mpd"
                        // appears after index 0, a narrower test than the ".mpd" check on the
                        // local path.
                        LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (url.indexOf("/stream.mpd") > 0 ? 1 : 0));
                    } catch (Exception ex) {
                        System.out.println("Fetch Data Failed, Exception in sending err message!");
                    }
                }

                // Relays the response to the native side. The status code and every header are
                // sent first, followed by the body in 128 KiB chunks and then the closing message.
                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        InputStream responseBodyStream = null;

                        // Create JSON Object
                        final int statusCode = response.code();
                        final Headers responseHeaders = response.headers();
                        JSONObject jsonObj = new JSONObject();
                        JSONObject headerLinkObj = new JSONObject();

                        jsonObj.put("statuscode", statusCode);

                        // Stays 0 unless a Content-Range header is present, so data offsets count
                        // from the start of the body.
                        int expectedStartOffset = 0;

                        for (int i = 0; i < responseHeaders.size(); i++) {
                            // A JSONObject holds one value per name, so when a header name
                            // repeats, only its last value is passed on.
                            headerLinkObj.put(responseHeaders.name(i), responseHeaders.value(i));
                            if (responseHeaders.name(i).equalsIgnoreCase("content-length")) {
                                // A Content-Length that is not a number throws here, which reaches
                                // the catch block and ends the request with a 500 reply.
                                jsonObj.put("contentLength", Long.parseLong(responseHeaders.value(i)));
                            }
                            if (responseHeaders.name(i).equalsIgnoreCase("content-range")) {
                                String contentRangeHeader = responseHeaders.value(i);
                                if ((contentRangeHeader.indexOf("bytes") >= 0) && (contentRangeHeader.indexOf("-") >= 0)) {
                                    // For "bytes 200-299/1000" the first five characters are
                                    // dropped and the rest trimmed to "200-299/1000", the total is
                                    // cut at '/' to leave "200-299", and the text before '-' gives
                                    // 200.
                                    contentRangeHeader = contentRangeHeader.trim().substring(5).trim();
                                    int posa = contentRangeHeader.indexOf('/');
                                    if (posa > 0) {
                                        contentRangeHeader = contentRangeHeader.substring(0, posa);
                                    }

                                    posa = contentRangeHeader.indexOf('-');

                                    // The start must fit in an int; a larger value throws
                                    // NumberFormatException and the request ends with a 500 reply.
                                    expectedStartOffset = Integer.parseInt(contentRangeHeader.substring(0, posa).trim());
                                } else {
                                    Log.e(LOGTAG, "Invalid range Header " + contentRangeHeader);
                                }
                            }
                        }

                        jsonObj.put("headers", headerLinkObj);
                        jsonObj.put("requestId", requestId);
                        jsonObj.put("messageId", messageId);

                        ResponseBody body = response.body();

                        if (body != null) {
                            responseBodyStream = body.byteStream();
                        }

                        // With no body the header message is also the last one, and no closing
                        // message follows.
                        if (responseBodyStream != null) {
                            jsonObj.put("isLastSegment", 0);
                        } else {
                            jsonObj.put("isLastSegment", 1);
                        }

                        // Computed once so the header, data and closing messages all carry the
                        // same manifest flag.
                        int isMpdFile = 0;
                        if (url.indexOf("/stream.mpd") > 0) {
                            isMpdFile = 1;
                        }

                        // Headers received, sending it below
                        LstDrmv2Module.handleFetchResponse(jsonObj.toString(), null, 0, 0, isMpdFile);

                        // Unlike the local path there is no end range to trim against; chunks are
                        // sent until the stream ends or the buffer wait gives up.
                        if (responseBodyStream != null) {
                            final int LOCAL_DEFAULT_FETCH_LEN = 131072;
                            byte[] responseBuffer = new byte[LOCAL_DEFAULT_FETCH_LEN];

                            int totLen = 0;
                            while (true) {
                                // This blocking read runs on the OkHttp callback thread and is
                                // bounded by the client's 30 second read timeout.
                                int currLen = responseBodyStream.read(responseBuffer, 0, LOCAL_DEFAULT_FETCH_LEN);
                                if (currLen == -1) {
                                    break;
                                }

                                // Same backpressure wait as the local path: up to eleven
                                // one-second sleeps while the native buffer reports full.
                                int buffer_state = getBufferState(requestId, messageId);
                                int buf_status_loop_count = 0;
                                // Wait for the native side to drain its buffer
                                while ((BUFFER_FULL == buffer_state) && (10 >= buf_status_loop_count)) {
                                    Thread.sleep(1000);

                                    buffer_state = getBufferState(requestId, messageId);
                                    buf_status_loop_count++;
                                }

                                // When the native buffer does not drain, the loop stops reading
                                // without notice, and the closing message below still marks the
                                // reply complete.
                                if (BUFFER_NOT_FULL != buffer_state) {
                                    break;
                                }

                                if (currLen > 0) {
                                    // Send response
                                    JSONObject resObj = new JSONObject();
                                    resObj.put("requestId", requestId);
                                    resObj.put("messageId", messageId);
                                    resObj.put("isLastSegment", 0);

                                    // Data offsets start from the Content-Range start, so a reply
                                    // to "bytes 200-..." places its first byte at offset 200.
                                    LstDrmv2Module.handleFetchResponse(resObj.toString(), responseBuffer, currLen, expectedStartOffset + totLen, (isMpdFile));
                                    totLen += currLen;
                                }
                            }

                            {
                                // Sent after any loop exit, whether from end of stream or from a
                                // buffer wait that gave up.
                                JSONObject resObj = new JSONObject();
                                resObj.put("requestId", requestId);
                                resObj.put("messageId", messageId);
                                resObj.put("isLastSegment", 1);

                                LstDrmv2Module.handleFetchResponse(resObj.toString(), null, 0, 0, (isMpdFile));
                            }

                            responseBodyStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("Failed to create response to send to native");
                        // Reusing onFailure means a failure mid-stream follows the header message
                        // already sent with a 500 closing message.
                        onFailure(call, new IOException(ex));
                    } finally {
                        // Closing the response on every path releases its connection back to the
                        // shared client.
                        response.close();
                    }
                }
            });
        } catch (Exception ex) {
            // Reached when the request JSON cannot be parsed or OkHttp rejects the URL or method;
            // no reply is sent to the native side.
            ex.printStackTrace();
            System.out.println("fetchData failed, Failed to parse JSON");
        }
    }

    /**
     * Gives the boot time as epoch seconds: elapsedRealtime counts milliseconds since boot,
     * including deep sleep, so subtracting it from wall time yields the moment of boot. For
     * example, a wall time of 10,000 s and an uptime of 3,000 s give 7,000. The value is resolved
     * as a string.
     */
    @ReactMethod
    public void getDeviceStartTimeStampInSec(ReadableMap inputs, final Promise promise){
        // Both values are truncated to whole seconds before subtraction, so the result can differ
        // by one second between calls.
        long currentTimeInSec = (long) Math.ceil( SystemClock.elapsedRealtime() / 1000 );
        long systemTimeInSec = (long) Math.ceil( System.currentTimeMillis() / 1000 );
        promise.resolve( Long.toString( systemTimeInSec - currentTimeInSec ) );
    }

    /**
     * Reports the wall-clock second captured in the constructor, as a string.
     */
    @ReactMethod
    public void getDrmModuleStartTimeStampInSec(ReadableMap inputs, final Promise promise){
        promise.resolve( Long.toString( moduleStartTimeInSec ) );
    }

    /**
     * Deletes every offline Widevine license stored for this app. Any exception, including on
     * devices whose MediaDrm lacks the offline license API, resolves with ERR_PROGRAMMING_ERROR
     * and the stack trace.
     */
    @ReactMethod
    public void purgeLicenses(ReadableMap inputs, final Promise promise){
        try {
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            // Each key set id reported by MediaDrm is removed in turn; with none stored the loop
            // does nothing and the call still reports success.
            for (byte[] keySetId : mediaDrm.getOfflineLicenseKeySetIds()) {
                mediaDrm.removeOfflineLicense(keySetId);
            }
            mediaDrm.release();
            promise.resolve(DrmResult(DRM_SUCCESS_CODE, null, null));
        } catch (Exception ex) {
            promise.resolve(DrmResult(ERR_PROGRAMMING_ERROR, "purgeLicenses failed: " + getStackTrace(ex), null));
        }
    }

    /**
     * This method and the pinning and Do Not Disturb methods below forward to the detection task
     * on the bridge thread, with no result returned except where a promise is taken.
     */
    @ReactMethod
    public void startScreenCaptureDetection(ReadableMap inputs){
        secureDetectTask.startScreenCaptureDetection();
    }
    @ReactMethod
    public void startSecureTestModeDetection(ReadableMap inputs){
        System.out.println("Calling startSecureTestModeDetection in lstDrmv2");
        secureDetectTask.startSecureTestModeDetection();
    }
    @ReactMethod
    public void stopSecureTestModeDetection(ReadableMap inputs){
        secureDetectTask.stopSecureTestModeDetection();
    }

    @ReactMethod
    public void pinApp(ReadableMap inputs){
        secureDetectTask.pinApp();
    }

    /**
     * Resolves with whatever the detection task returns, without wrapping it in DrmResult.
     */
    @ReactMethod
    public void isAppPinnned(ReadableMap inputs, final Promise promise){
        promise.resolve(secureDetectTask.isAppPinnned());
    }

    @ReactMethod
    public void requestDndAccess(ReadableMap inputs){
        secureDetectTask.requestDndAccess();
    }

    @ReactMethod
    public void hasDndAccess(ReadableMap inputs, final Promise promise){
        promise.resolve(secureDetectTask.hasDndAccess());
    }

    /**
     * This and the following bridged methods share one pattern. A new thread converts the map to
     * JSON and calls the matching lst method, which resolves the promise itself. Only a conversion
     * JSONException is handled here, answered with ERR_PROGRAMMING_ERROR.
     */
    @ReactMethod
    public void startServer(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The map is converted on the new thread, so the bridge thread returns
                    // immediately, and numbers arrive in the JSON as doubles.
                    lstStartServer(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartServer:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Stops the native proxy server through the synchronized lstStopServer; it reports success
     * even if the server was not running.
     */
    @ReactMethod
    public void stopServer(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStopServer(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopServer:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Returns the proxy URL the player should load, starting the server first when needed.
     */
    @ReactMethod
    public void startPlay(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStartPlay(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartPlay:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Stops playback in the native proxy but leaves the server running.
     */
    @ReactMethod
    public void stopPlay(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStopPlay(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopPlay:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Gets a signed URL token from native code built from the ids and app details in the input
     * map.
     */
    @ReactMethod
    public void getSignedUrlTokenRequest(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstGetSignedUrlTokenRequest(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetSignedUrlTokenRequest:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Builds a license request in native code after the device and display checks in
     * lstGetDrmRequest.
     */
    @ReactMethod
    public void getDRMLicenseRequest(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstGetDrmRequest(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetDrmRequest:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Encrypts the licenseStr input in native code; the result comes back under
     * additionalParams.licenseRequest.
     */
    @ReactMethod
    public void encryptLicenseRequest(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstEncryptLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstEncryptLicense:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Decrypts the licenseStr input in native code; the result also comes back under
     * additionalParams.licenseRequest.
     */
    @ReactMethod
    public void decryptLicenseRequest(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstDecryptLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstDecryptLicense:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Hands an encrypted license to the native side for the given school and student ids.
     */
    @ReactMethod
    public void setCurrentDRMLicense(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstSetDrmLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in setCurrentDRMLicense:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Downloads a Widevine license via WidevineLicense and returns its offline key set id when
     * there is one.
     */
    @ReactMethod
    public void getWidevineLicense(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstDownloadWidevineLicense(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in getWidevineLicense:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Checks a stored offline license by the key set id that getWidevineLicense returned.
     */
    @ReactMethod
    public void isWidevineLicenseValid(final ReadableMap inputs, final Promise promise){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstIsWidevineLicenseValid(convertMapToJson(inputs), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstIsWidevineLicenseValid:: " + getStackTrace(e), null);
                    promise.resolve(resultMap);
                }
            }
        }).start();
    }

    /**
     * Always resolves with ERR_PROGRAMMING_ERROR, since no certificate URL is provided on Android.
     */
    @ReactMethod
    public void getFpsCertUrl(final ReadableMap inputs, final Promise promise){
        WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "getFpsCertUrl Not supported in android", null);
        promise.resolve(resultMap);
    }

    /**
     * Reports whether a display other than the built-in screen is attached. A display counts as
     * extra when its toString text contains neither "internal" nor "built_in", compared in
     * lowercase.
     */
    private boolean hasMultipleDisplays() {
        try {
            DisplayManager dm = (DisplayManager) reactContext.getSystemService(Context.DISPLAY_SERVICE);

            Display[] displays = dm.getDisplays();

            // A single display is never counted, so one display returns false without its
            // description being inspected.
            if (displays.length > 1) {
                int displayCount = 0;
                for (int i = 0; i < displays.length; i++) {
                    Display curDisplay = displays[i];
                    System.out.println("Display info for display " + i + " = " + curDisplay);
                    String curDisplayInfoStr = curDisplay.toString();

                    System.out.println("curDisplayInfoStr = " + curDisplayInfoStr);

                    if (null != curDisplayInfoStr) {
                        // Checks the lowercased text of each display's description; a null
                        // description is skipped and not counted as extra.
                        if ((curDisplayInfoStr.toLowerCase().trim().contains("internal")) || (curDisplayInfoStr.toLowerCase().trim().contains("built_in"))) {
                            System.out.println("Display is internal display. Ignoring");
                        } else {
                            displayCount++;
                        }
                    }
                }

                // One unmatched display is enough to report multiple screens; any exception, such
                // as a missing DisplayManager, falls through to false.
                if (displayCount > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;

    }

    /**
     * Idempotent: a second call while the server runs resolves with success and does not call
     * startProxyServer again. The jobj argument is not read.
     */
    private synchronized void lstStartServer( JSONObject jobj,  Promise promise){
        Log.d(LOGTAG, "lstStartServer");

        if( isServerStarted ){
            Log.d(LOGTAG, "Server already running");

            WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
            promise.resolve(resultMap);
            return;
        }

        // On failure the flag stays false, so a later lstStartServer or lstStartPlay tries to
        // start the server again.
        int returnVal = startProxyServer();
        if (PROXY_RET_SUCCESS != returnVal) {
            WritableMap resultMap = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed", null);
            promise.resolve(resultMap);
            return;
        }

        Log.d( LOGTAG, "Proxy server started successfully" );
        isServerStarted = true;
        WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(resultMap);
    }

    /**
     * Clears the flag after stopProxyServer without checking its return value, so the module
     * treats the server as stopped whatever the native call reports.
     */
    private synchronized void lstStopServer( JSONObject jobj,  Promise promise ){
        if(!isServerStarted){
            Log.d(LOGTAG, "lstStopServer, server not running");
            promise.resolve(DrmResult(DRM_SUCCESS_CODE, null, null));
            return;
        }

        Log.d( LOGTAG, "Proxy server stopped successfully" );
        stopProxyServer();
        isServerStarted = false;
        WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(resultMap);
    }

    /**
     * Starts the server if needed, passes the content URL to the native proxy and resolves with
     * the local proxyUrl that the player should load. The input must contain url, mtype and
     * sthHtml.
     */
    private synchronized void lstStartPlay( JSONObject jobj,  Promise promise ){
        Log.d(LOGTAG, "lstStartPlay ");

        // Sets the same flag as lstStartServer, so a later startServer call sees the server as
        // already running.
        if( !isServerStarted ){
            Log.d( LOGTAG, "lstStartPlay, server not running, starting server" );
            int returnVal = startProxyServer();
            if (PROXY_RET_SUCCESS != returnVal) {
                WritableMap resultMap = DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed(in startplay)", null);
                promise.resolve(resultMap);
                return;
            }
            isServerStarted = true;
        }

        String url;
        try {
            url = jobj.getString("url");
            // mtype is not used, but its absence throws and the call resolves with
            // ERR_PROGRAMMING_ERROR.
            jobj.getInt("mtype");
            // Saved before the proxy starts playing, so the player page can be served as soon as
            // the proxy asks for it.
            sthHtml = jobj.getString("sthHtml");
            try {
                // querypara is optional: when it is missing, getString throws, the empty catch
                // swallows it and the URL stays as given; when present it is joined with '?' even
                // if the URL already has a query.
                url = url + "?" + jobj.getString("querypara");
            } catch (Exception ex) {
            }


            // A null return from native code is reported as ERR_START_PROXY_PLAY_FAILED; otherwise
            // the returned string is the proxyUrl.
            url = startProxyPlay(url);

            if (url == null) {
                WritableMap resultMap = DrmResult(ERR_START_PROXY_PLAY_FAILED, "Starting proxy play failed", null);
                promise.resolve(resultMap);
            } else {
                WritableMap params = Arguments.createMap();
                params.putString("proxyUrl", url);

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, params);
                promise.resolve(resultMap);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_PROGRAMMING_ERROR, "Exception is starting proxy play: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Calls stopProxyPlay only when the server flag is set, ignores its return value and leaves
     * isServerStarted unchanged.
     */
    private synchronized void lstStopPlay( JSONObject jobj,  Promise promise ){
        if(!isServerStarted){
            Log.d(LOGTAG, "lstStopPlay, server not running");
            promise.resolve(DrmResult(DRM_SUCCESS_CODE, null, null));
            return;
        }

        Log.d( LOGTAG, "play stopped successfully" );
        stopProxyPlay();

        WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(resultMap);
    }

    private void lstGetSignedUrlTokenRequest( JSONObject jobj,  Promise promise){
        Log.d( LOGTAG, "lstGetSignedUrlTokenRequest ");

        if( !isDeviceSecure() ){
            WritableMap resultMap = DrmResult(ERR_UNSECURE_DEVICE, "Getting SignedUrl token request failed", null);
            promise.resolve(resultMap);
            return;
        }

        String token;

        try{
            // All eight keys are required; a missing one, or a non-numeric id, throws and resolves
            // with ERR_SIGNED_URL_TOKEN_REQUEST_FAILED and the stack trace. Numeric values come
            // from JavaScript as doubles and getInt truncates them to int.
            int schoolId = jobj.getInt("schoolId");
            int studentId= jobj.getInt("studentId");
            int courseId = jobj.getInt("courseId");
            int lessonId = jobj.getInt("lessonId");
            int questionId = jobj.getInt( "questionId" );
            int deviceType = jobj.getInt("deviceType");
            String appVersion=jobj.getString("appVersion");
            String apkSignature=jobj.getString("apkSignature");

            // A null token from native code means the request failed; a non-null one is returned
            // under additionalParams.token.
            token=getSignedUrlToken(schoolId, studentId, courseId, lessonId, questionId, deviceType, appVersion, apkSignature);

            if( token ==null ){
                WritableMap resultMap = DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed", null);
                promise.resolve(resultMap);
            }else{
                WritableMap params = Arguments.createMap();
                params.putString("token", token);

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, params);
                promise.resolve(resultMap);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Rejects the request when the device check fails or a second display is attached, before
     * reading any input, and otherwise asks native code for a license request string.
     */
    private void lstGetDrmRequest( JSONObject jobj,  Promise promise){
        Log.d( LOGTAG, "lstGetDrmRequest" );

        if( !isDeviceSecure() ){
            WritableMap resultMap = DrmResult(ERR_UNSECURE_DEVICE, "Getting license request failed", null);
            promise.resolve(resultMap);
            return;
        }

        // An external display makes the request fail with ERR_MULTIPLE_SCREENS before any input is
        // read.
        if( hasMultipleDisplays() ){
            WritableMap resultMap = DrmResult(ERR_MULTIPLE_SCREENS, "Getting license request failed", null);
            promise.resolve(resultMap);
            return;
        }

        String licRequest = null;

        try{
            int schoolId = jobj.getInt("schoolId");
            int studentId= jobj.getInt("studentId");
            int courseId = jobj.getInt("courseId");
            int mocktestId = jobj.getInt("mockTestId");
            String contentId = jobj.getString("contentId");
            int isPaidContent = jobj.getInt("isPaid");
            // messageType must be present even though its value is ignored; native code always
            // receives the literal "license-request".
            jobj.getString( "messageType" );
            String lrToken = jobj.getString( "lrToken" );
            String qrToken = jobj.getString( "qrToken" );
            String app = jobj.getString("appType");
            String encMode = jobj.getString("encMode");
            int licserver = jobj.getInt("licId");
            String token = jobj.getString("token");
            int isPersistLic = jobj.getInt("isPersistentLicense");

            // Argument order follows the native signature, with the message type in seventh place
            // and qrToken last.
            licRequest = getDRMRequest(schoolId, studentId, courseId, mocktestId, contentId, isPaidContent, "license-request", lrToken, app, encMode, licserver, token, isPersistLic, qrToken );
            if( licRequest ==null ){
                WritableMap resultMap = DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed", null);
                promise.resolve(resultMap);
            }else{
                WritableMap params = Arguments.createMap();
                params.putString("licenseRequest", licRequest);

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, params);
                promise.resolve(resultMap);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Wraps the native encryptLicense; a missing licenseStr key and a null native result both
     * resolve with ERR_ENC_LIC_REQUEST_FAILED.
     */
    private void lstEncryptLicense( JSONObject jobj,  Promise promise){
        Log.d(LOGTAG, "lstEncryptLicense ");

        String encLicense = null;

        try {
            encLicense = encryptLicense(jobj.getString("licenseStr"));
            if (encLicense == null) {
                WritableMap resultMap = DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed", null);
                promise.resolve(resultMap);
            } else {
                WritableMap params = Arguments.createMap();
                // The key reads licenseRequest even for an encrypted license, so JavaScript must
                // read that key for both encrypt and decrypt results.
                params.putString("licenseRequest", encLicense);

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, params);
                promise.resolve(resultMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed: " + getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Wraps the native decryptLicense with the same result shape and error handling as
     * lstEncryptLicense.
     */
    private void lstDecryptLicense( JSONObject jobj,  Promise promise){
        Log.d(LOGTAG, "lstDecryptLicense ");

        String decLicense = null;

        try {
            decLicense = decryptLicense(jobj.getString("licenseStr"));
            if (decLicense == null) {
                WritableMap resultMap = DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed", null);
                promise.resolve(resultMap);
            } else {
                WritableMap params = Arguments.createMap();
                params.putString("licenseRequest", decLicense);

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, params);
                promise.resolve(resultMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed: " + getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Installs the encrypted license in native code; any non-zero native return resolves with
     * ERR_SET_LICENSE_FAILED.
     */
    private void lstSetDrmLicense( JSONObject jobj,  Promise promise){
        Log.d( LOGTAG, "lstSetDrmLicense ");

        try{
            int schoolId = jobj.getInt("schoolId");
            int studentId= jobj.getInt("studentId");
            String lstLicenseEncryptedBase64 = jobj.getString("lstLicenseEncryptedBase64");

            // The license string is passed unchanged; decoding and decryption, if any, happen
            // inside the native function.
            int returnVal = setCurrentLicense(schoolId, studentId, lstLicenseEncryptedBase64);
            if(PROXY_RET_SUCCESS != returnVal){
                WritableMap resultMap = DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed", null);
                promise.resolve(resultMap);
            }else{
                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
                promise.resolve(resultMap);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            WritableMap resultMap = DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
            return;
        }
    }

    /**
     * Downloads a Widevine license for one content id from the given server. The result carries
     * WidevineLicense's own error code, or the offline key set id on success.
     */
    public void lstDownloadWidevineLicense(JSONObject jobj,  Promise promise){
        try{
            Log.e(LOGTAG, "Getting Widevine License");

            String licRequest = jobj.getString("lstLicRequest");
            String wvLicenseServerUrl = jobj.getString("wvLicenseServerUrl");
            String contentId = jobj.getString("contentId");
            String contentType = "video/mp4";
            boolean isCtrEncryption = jobj.getBoolean("isCtr");
            String lrToken = jobj.getString("lrtoken");

            WidevineLicense widevineLicense = new WidevineLicense();
            // The query values are joined as given with no URL encoding, so lstLicRequest and
            // lrtoken must already be URL-safe. The content type is fixed to video/mp4 and the
            // second argument is null.
            WidevineLicense.WidevineLicenseData licenseData =  widevineLicense.downloadWidevineLicense(wvLicenseServerUrl+"?isBodyRawRequest=1&licenseRequest="+licRequest+"&lrtoken="+lrToken, null, contentId, contentType, isCtrEncryption);

            // A non-success code from WidevineLicense is passed to JavaScript unchanged, together
            // with the code and trace in the message.
            int resultRet =licenseData.errorCode;
            if (resultRet != DRM_SUCCESS_CODE) {
                String errorMessage = "lstAcquireLicense error, download widevine license failed : " + licenseData.errorCode + ":" + licenseData.exceptionTrace;
                WritableMap resultMap = DrmResult(resultRet, errorMessage, null);
                promise.resolve(resultMap);
            }else{
                String offlineKeySetIdStr = licenseData.offlineKeySetIdStr;
                WritableMap licenseDataMap = Arguments.createMap();

                // Success without a key set id resolves with an empty additionalParams map rather
                // than none.
                if (offlineKeySetIdStr != null) {
                    licenseDataMap.putString("widevineOfflineKeySetIdStr", offlineKeySetIdStr);
                }

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, licenseDataMap);
                promise.resolve(resultMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            WritableMap resultMap = DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Download widevine license failed: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
        }
    }

    /**
     * Checks an offline license by the ASCII key set id stored from a previous download, passing
     * through WidevineLicense's error code the same way as the download path.
     */
    public void lstIsWidevineLicenseValid(JSONObject jobj,  Promise promise){
        try{
            String offlineKeySetIdAscii = jobj.getString("offlineKeySetIdStr");

            WidevineLicense widevineLicense = new WidevineLicense();
            WidevineLicense.WidevineLicenseValidationData validationData =  widevineLicense.isWidevineLicenseValid(offlineKeySetIdAscii);

            int resultRet =validationData.errorCode;
            if (resultRet != DRM_SUCCESS_CODE) {
                String errorMessage = "Validating widevine license failed : " + validationData.errorCode + ":" + validationData.exceptionTrace;
                WritableMap resultMap = DrmResult(resultRet, errorMessage, null);
                promise.resolve(resultMap);
            }else{

                WritableMap resultMap = DrmResult(DRM_SUCCESS_CODE, null, null);
                promise.resolve(resultMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // An exception while checking is reported with the download exception code, so
            // JavaScript cannot tell the two apart by code alone.
            WritableMap resultMap = DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Checking widevine license failed: "+getStackTrace(ex), null);
            promise.resolve(resultMap);
        }
    }

    /**
     * Recursively copies a bridge map into a JSONObject, keeping null values as JSONObject.NULL so
     * the keys survive.
     */
    private JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number becomes a double, so 5 arrives as 5.0; JSONObject.getInt later
                    // converts it back, truncating any fraction.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Recursively copies a bridge array into a JSONArray.
     */
    private JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    // Null elements are dropped rather than stored, so later elements shift down:
                    // [1, null, 2] becomes [1, 2].
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Renders the full stack trace as text so it can be returned to JavaScript in exceptionTrace.
     */
    private String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Builds every result map sent to JavaScript: "result" always, "exceptionTrace" for any
     * non-success code, and "additionalParams" when given.
     */
    private WritableMap DrmResult(int result, String exceptTrace, WritableMap additionalParams){
        WritableMap results = Arguments.createMap();
        results.putInt( "result",  result);

        // For a failure given a null trace, the key is still written, with a null value.
        if( result != DRM_SUCCESS_CODE)
            results.putString( "exceptionTrace",  exceptTrace);

        if(additionalParams!=null)
            results.putMap("additionalParams", additionalParams);

        return results;
    }

    private boolean isDeviceSecure() {
        return true;
    }

    /**
     * Native proxy lifecycle calls; the int results are compared with PROXY_RET_SUCCESS, 0, by
     * lstStartServer and lstStartPlay.
     */
    private static native int startProxyServer();

    private static native int stopProxyServer();

    /**
     * Returns the URL the player should use for the given content URL, or null on failure.
     */
    private static native String startProxyPlay( String url );

    private static native int stopProxyPlay();

    /**
     * Returns a license request string, or null on failure, which lstGetDrmRequest reports as
     * ERR_GEN_LIC_REQUEST_FAILED.
     */
    private static native String getDRMRequest( int schoolId, int studentId, int courseId, int mocktestId, String contentId, int isPaidContent, String messageType, String lrToken, String clientApp, String encMode, int licserver, String token, int isPersistLic, String qrToken );

    private static native int setCurrentLicense( int schoolId, int studentId, String lstLicenseEncryptedBase64 );

    private static native String getSignedUrlToken( int schoolId, int studentId, int courseId, int lessonId, int questionId, int deviceType, String appVersion, String apkSignature );

    /**
     * Receives one message of a fetch reply: the JSON metadata, an optional data buffer with its
     * valid length, the data's byte offset in the resource, and a 1 or 0 manifest flag. Header and
     * closing messages pass null data with length 0.
     */
    private static native int handleFetchResponse( String responseJsonStr, byte[] responseData, int dataLen, int offset, int isMpdVideo );

    /**
     * Polled before each data chunk for backpressure; its results are the BUFFER_* constants.
     */
    private static native int getBufferState( int requestId, int msgId );

    /**
     * Both license transforms return null on failure, which their wrappers report with their own
     * error codes.
     */
    private static native String encryptLicense( String licenseStr );

    private static native String decryptLicense( String licenseStr );
}
