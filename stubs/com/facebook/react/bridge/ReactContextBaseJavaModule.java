// Stand-in for React Native's ReactContextBaseJavaModule: a native module that keeps its context.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {
  }
}
