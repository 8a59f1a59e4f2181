/* Stand-in for the React Native host (com.facebook.react:react-android can not run on the JVM): only the members this project calls. */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
