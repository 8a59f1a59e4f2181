/*
 * Stand-in for the device's DRM, android.media.MediaDrm, which Robolectric does not shadow: a
 * Robolectric shadow registered in robolectric.properties. It speaks Widevine only, opens sessions
 * and makes a key request that carries the init data (a licence request with none is refused, as
 * a device refuses it); it holds no licence, so no key set restores and there is no offline
 * licence to list.
 */
package com.zalvotor.stubs;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaDrm.class)
public class DeviceMediaDrm {
    private static final AtomicLong nextSessionId = new AtomicLong();

    @Implementation
    protected byte[] openSession() {
        return ByteBuffer.allocate(8).putLong(nextSessionId.incrementAndGet()).array();
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) throws Exception {
        if (init == null && keyType != MediaDrm.KEY_TYPE_RELEASE) {
            throw new IllegalArgumentException("No init data for the key request");
        }
        Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        MediaDrm.KeyRequest request = constructor.newInstance();
        set(request, "mData", init == null ? new byte[0] : init);
        set(request, "mDefaultUrl", "");
        set(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalArgumentException("No licence stored for this key set id");
    }

    @Implementation
    protected List<byte[]> getOfflineLicenseKeySetIds() {
        return new ArrayList<>();
    }

    @Implementation
    protected void release() {
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
