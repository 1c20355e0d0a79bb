// Stand-in for React Native's DeviceEventManagerModule: only the emitter interface that modules use.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
