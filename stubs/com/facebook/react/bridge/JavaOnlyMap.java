// Stand-in for React Native's JavaOnlyMap: a plain Java map that JS numbers arrive in as doubles.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Getters cast the raw stored value, so getInt, getDouble or getBoolean on an absent key throws
 * NullPointerException.
 */
public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  @Override
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) get(name);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }
}
