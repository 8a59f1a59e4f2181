/* Stand-in for the React Native host (com.facebook.react:react-android can not run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wraps the app's Context; events that the modules emit go to every listener the host adds. */
public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;
    private final List<DeviceEventManagerModule.RCTDeviceEventEmitter> listeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : listeners) {
            listener.emit(eventName, data);
        }
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host's activity came to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addEventListener(DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        listeners.add(listener);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(emitter);
    }
}
