/*
 * Downloads and checks offline Widevine licenses with ExoPlayer's OfflineLicenseHelper, reporting
 * each outcome as a small result object with an error code instead of throwing.
 * downloadWidevineLicense builds init data from a key ID, using a PSSH string from PsshUtils, or
 * from a given Base64 PSSH, then fetches a license and returns its key set ID as Base64.
 * isWidevineLicenseValid decodes that same string and checks how much license and playback time
 * remain. Each call creates its own helper and releases it in finally, so no state is kept between
 * calls.
 */
package com.zalvotor.lstdrmv2;

import android.util.Base64;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class WidevineLicense {
    /**
     * Input is accepted when a PSSH is given, or when both keyId and mimeType are; if keyId and a
     * PSSH are both present, keyId wins. Each failing stage returns its own error code, with the
     * stack trace attached when an exception caused it.
     */
    public WidevineLicenseData downloadWidevineLicense(String drmLicenseServerURL,
                                                String pssh,
                                                String keyId, String mimeType, boolean legacy) {
        if ((keyId == null || mimeType == null) && pssh == null) {
            return new WidevineLicenseData(null, LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS, null);
        }

        byte[] initData;

        try {
            if (keyId != null) {
                String psshString = PsshUtils.createWidevinePsshBox(keyId, legacy);
                initData = Base64.decode(psshString, Base64.DEFAULT);
            } else {
                initData = Base64.decode(pssh, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new WidevineLicenseData(null, LstDrmv2Module.ERR_PSSH_CREATE_FAIL,
                    getStackTrace(e));
        }

        String userAgent = "Zalvotor Android App";

        byte[] offlineKeySetId = null;
        OfflineLicenseHelper offlineLicenseHelper = null;

        try {
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            httpDataSourceFactory.setUserAgent(userAgent);
            httpDataSourceFactory.createDataSource();

            // The scheme data carries the Widevine UUID, license URL, MIME type and init data, and
            // is wrapped as cenc DrmInitData on a Format, which downloadLicense uses to request an
            // offline key set.
            DrmInitData.SchemeData schemeData = new DrmInitData.SchemeData(C.WIDEVINE_UUID, drmLicenseServerURL, mimeType, initData);
            ArrayList<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
            schemeDatas.add(schemeData);
            DrmInitData drmInitData = new DrmInitData("cenc", schemeDatas);

            DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(drmLicenseServerURL, httpDataSourceFactory, eventDispatcher);

            Format format = new Format.Builder().setDrmInitData(drmInitData).build();
            offlineKeySetId = offlineLicenseHelper.downloadLicense(format);
        } catch (Exception e) {
            e.printStackTrace();
            return new WidevineLicenseData(null, LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION,
                    getStackTrace(e));
        } finally {
            // Released in finally so the helper's DRM resources are freed on success and on
            // failure alike.
            if (offlineLicenseHelper != null) {
                offlineLicenseHelper.release();
            }
        }

        // An empty key set ID counts as a failed download even though no exception was thrown.
        if (offlineKeySetId == null || offlineKeySetId.length <= 0 ) {
            return new WidevineLicenseData(null, LstDrmv2Module.ERR_INVALID_OFFLINE_LIC_KEYSET_ID,
                    null);
        }

        // Base64.DEFAULT output can contain line breaks; isWidevineLicenseValid decodes with the
        // same flags, so the string round-trips.
        String offlineKeySetIdStr = Base64.encodeToString(offlineKeySetId, Base64.DEFAULT);

        return new WidevineLicenseData(offlineKeySetIdStr, LstDrmv2Module.DRM_SUCCESS_CODE,  null);
    }

    /**
     * A null string and a string that decodes to no bytes are both rejected as invalid input
     * before any helper is created.
     */
    public WidevineLicenseValidationData isWidevineLicenseValid(String offlineKeysetIdStr) {
        if (offlineKeysetIdStr == null) {
            return new WidevineLicenseValidationData(LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS,
                    "offlineKeysetIdStr is null");
        }

        OfflineLicenseHelper offlineLicenseHelper = null;
        try {
            byte[] offlineKeysetId = Base64.decode(offlineKeysetIdStr, Base64.DEFAULT);
            if (offlineKeysetId == null || offlineKeysetId.length <= 0) {
                return new WidevineLicenseValidationData(LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS,
                        "Base64.decode of offlineKeysetIdStr failed");
            }

            DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
            DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance("https://unused", factory, eventDispatcher);

            // first holds the remaining license duration and second the remaining playback
            // duration, both in seconds.
            Pair<Long, Long> remainingSec = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineKeysetId);
            // A license is valid only with more than 86400 s (24 hours) of license time and more
            // than 3600 s of playback time left; for example, 90000 s and 3000 s is reported as
            // expired.
            if (remainingSec.first <= 1440*60 || remainingSec.second <= 60*60) {
                return new WidevineLicenseValidationData(LstDrmv2Module.ERR_LICENSE_EXPIRED,
                                "Widevine License expired");
            }

            System.out.println("Lst Widevine license valid for " + remainingSec.first + " seconds");
            System.out.println("Lst Widevine playback valid for " + remainingSec.second + " seconds");

            return new WidevineLicenseValidationData(LstDrmv2Module.DRM_SUCCESS_CODE, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new WidevineLicenseValidationData(LstDrmv2Module.ERR_VALIDATE_LICENSE_EXCEPTION,
                    getStackTrace(e));
        } finally {
            if (offlineLicenseHelper != null) {
                offlineLicenseHelper.release();
            }
        }
    }

    /**
     * Captures the full printed stack trace as text so it can travel back to the caller inside the
     * result object.
     */
    private String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * offlineKeySetIdStr is set only together with DRM_SUCCESS_CODE; exceptionTrace is set only
     * when an exception caused the failure.
     */
    static class WidevineLicenseData {
        int errorCode;
        String exceptionTrace;
        String offlineKeySetIdStr;

        WidevineLicenseData(String offlineKeySetIdStr, int errorCode, String exceptionTrace) {
            this.offlineKeySetIdStr = offlineKeySetIdStr;
            this.errorCode = errorCode;
            this.exceptionTrace = exceptionTrace;
        }
    }

    /**
     * exceptionTrace holds a stack trace for exceptions or a short message for input and expiry
     * errors, and is null on success.
     */
    static class WidevineLicenseValidationData {
        int errorCode;
        String exceptionTrace;

        WidevineLicenseValidationData(int errorCode, String exceptionTrace) {
            this.errorCode = errorCode;
            this.exceptionTrace = exceptionTrace;
        }
    }
}
