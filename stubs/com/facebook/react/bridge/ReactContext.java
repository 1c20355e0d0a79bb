// Stand-in for React Native's ReactContext: it holds the native modules by name and keeps each event
// emitted through RCTDeviceEventEmitter for the JS side to read.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
  private final List<Pair<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> mEmittedEvents.add(new Pair<>(eventName, data));
    // Only RCTDeviceEventEmitter can be given: any other interface fails this cast, unlike React
    // Native, which serves every JS module.
    return jsInterface.cast(emitter);
  }

  public List<Pair<String, Object>> getEmittedEvents() {
    return mEmittedEvents;
  }
}
