/*
 * Tells the React Native host which native modules to create: one LstDrmv2Module bound to the
 * given context, made anew on each call.
 */
package com.zalvotor.lstdrmv2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class LstDrmv2Package implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LstDrmv2Module(reactContext));
        return modules;
    }
}
