/*
 * Stand-in for the native library "lstsec" that LstDrmv2Module loads: a Robolectric shadow of the
 * module's native methods (registered in robolectric.properties). Its proxy is an HTTP server on
 * 127.0.0.1 that hands each request to the module's fetchData and writes what comes back through
 * handleFetchResponse. It holds no key: licence requests and tokens are its given values in Base64
 * JSON, "encryption" is Base64, and it accepts no licence.
 */
package com.zalvotor.stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalvotor.lstdrmv2.LstDrmv2Module;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(LstDrmv2Module.class)
public class LstSecNative {
    private static final int BUFFER_FULL = 0;
    private static final int BUFFER_NOT_FULL = 1;
    private static final int BUFFER_ERROR = 2;
    private static final long BUFFER_LIMIT = 4 * 1024 * 1024;
    private static final String PLAY_PATH = "/play/";

    /** One request from the player, waiting for the module's answer. */
    private static class PendingRequest {
        final BlockingQueue<Object[]> segments = new LinkedBlockingQueue<>();
        final AtomicLong queuedBytes = new AtomicLong();
        volatile boolean failed;
    }

    private static HttpServer server;
    private static volatile String playUrl;
    private static final AtomicInteger nextRequestId = new AtomicInteger();
    private static final Map<Integer, PendingRequest> pending = new ConcurrentHashMap<>();

    @Implementation
    protected static synchronized int startProxyServer() {
        if (server != null) {
            return 0;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LstSecNative::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return 0;
        } catch (IOException e) {
            server = null;
            return 1;
        }
    }

    @Implementation
    protected static synchronized int stopProxyServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        playUrl = null;
        return 0;
    }

    /** The proxy URL keeps the file name and query of url; names beside it resolve against url. */
    @Implementation
    protected static synchronized String startProxyPlay(String url) {
        if (server == null) {
            return null;
        }
        playUrl = url;
        String path = url.split("\\?", 2)[0];
        return "http://127.0.0.1:" + server.getAddress().getPort() + PLAY_PATH
                + path.substring(path.lastIndexOf('/') + 1) + url.substring(path.length());
    }

    @Implementation
    protected static int stopProxyPlay() {
        playUrl = null;
        return 0;
    }

    @Implementation
    protected static String getDRMRequest(int schoolId, int studentId, int courseId, int mocktestId, String contentId, int isPaidContent,
                                          String messageType, String lrToken, String clientApp, String encMode, int licserver,
                                          String token, int isPersistLic, String qrToken) {
        return encode(new Object[][]{{"schoolId", schoolId}, {"studentId", studentId}, {"courseId", courseId}, {"mockTestId", mocktestId},
                {"contentId", contentId}, {"isPaid", isPaidContent}, {"messageType", messageType}, {"lrToken", lrToken},
                {"appType", clientApp}, {"encMode", encMode}, {"licId", licserver}, {"token", token},
                {"isPersistentLicense", isPersistLic}, {"qrToken", qrToken}});
    }

    @Implementation
    protected static String getSignedUrlToken(int schoolId, int studentId, int courseId, int lessonId, int questionId, int deviceType,
                                              String appVersion, String apkSignature) {
        return encode(new Object[][]{{"schoolId", schoolId}, {"studentId", studentId}, {"courseId", courseId}, {"lessonId", lessonId},
                {"questionId", questionId}, {"deviceType", deviceType}, {"appVersion", appVersion}, {"apkSignature", apkSignature}});
    }

    /** A licence check: no licence is accepted here. */
    @Implementation
    protected static int setCurrentLicense(int schoolId, int studentId, String lstLicenseEncryptedBase64) {
        return 1;
    }

    @Implementation
    protected static String encryptLicense(String licenseStr) {
        return Base64.encodeToString(licenseStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Implementation
    protected static String decryptLicense(String licenseStr) {
        try {
            return new String(Base64.decode(licenseStr, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Implementation
    protected static int handleFetchResponse(String responseJsonStr, byte[] responseData, int dataLen, int offset, int isMpdVideo) {
        try {
            PendingRequest request = pending.get(new JSONObject(responseJsonStr).getInt("requestId"));
            if (request == null || request.failed) {
                return 1;
            }
            byte[] data = new byte[responseData == null ? 0 : dataLen];
            if (data.length > 0) {
                System.arraycopy(responseData, 0, data, 0, dataLen);
            }
            request.queuedBytes.addAndGet(data.length);
            request.segments.add(new Object[]{new JSONObject(responseJsonStr), data});
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    @Implementation
    protected static int getBufferState(int requestId, int msgId) {
        PendingRequest request = pending.get(requestId);
        if (request == null || request.failed) {
            return BUFFER_ERROR;
        }
        return request.queuedBytes.get() > BUFFER_LIMIT ? BUFFER_FULL : BUFFER_NOT_FULL;
    }

    private static String encode(Object[][] values) {
        try {
            JSONObject json = new JSONObject();
            for (Object[] value : values) {
                json.put((String) value[0], value[1]);
            }
            return encryptLicense(json.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String url = playUrl;
        String path = exchange.getRequestURI().getRawPath();
        if (url == null || !path.startsWith(PLAY_PATH)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String base = url.split("\\?", 2)[0];
        String target = base.substring(0, base.lastIndexOf('/') + 1) + path.substring(PLAY_PATH.length()) + (query == null ? "" : "?" + query);

        int requestId = nextRequestId.incrementAndGet();
        PendingRequest request = new PendingRequest();
        pending.put(requestId, request);
        try {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
            JSONObject requestJson = new JSONObject();
            requestJson.put("url", target);
            requestJson.put("method", exchange.getRequestMethod());
            requestJson.put("headers", headers);
            requestJson.put("requestId", requestId);
            requestJson.put("messageId", 1);
            Method fetchData = LstDrmv2Module.class.getDeclaredMethod("fetchData", String.class);
            fetchData.setAccessible(true);
            fetchData.invoke(null, requestJson.toString());
            answer(exchange, request);
        } catch (Exception e) {
            request.failed = true;
        } finally {
            pending.remove(requestId);
            exchange.close();
        }
    }

    /** Writes the status and headers, then the data, until the last segment; 504 when none comes. */
    private static void answer(HttpExchange exchange, PendingRequest request) throws Exception {
        OutputStream body = null;
        while (true) {
            Object[] segment = request.segments.poll(35, TimeUnit.SECONDS);
            if (segment == null) {
                if (body == null) {
                    exchange.sendResponseHeaders(504, -1);
                }
                return;
            }
            JSONObject json = (JSONObject) segment[0];
            byte[] data = (byte[]) segment[1];
            boolean last = json.optInt("isLastSegment") == 1;
            if (body == null) {
                JSONObject headers = json.optJSONObject("headers");
                if (headers != null) {
                    for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                        String name = names.next();
                        if (!name.equalsIgnoreCase("content-length") && !name.equalsIgnoreCase("transfer-encoding")) {
                            exchange.getResponseHeaders().add(name, headers.getString(name));
                        }
                    }
                }
                long length = json.optLong("contentLength", 0);
                exchange.sendResponseHeaders(json.optInt("statuscode", 200), last && data.length == 0 ? -1 : length);
                body = exchange.getResponseBody();
            }
            body.write(data);
            request.queuedBytes.addAndGet(-data.length);
            if (last) {
                body.close();
                return;
            }
        }
    }
}
