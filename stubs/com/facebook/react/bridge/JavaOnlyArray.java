// Stand-in for React Native's JavaOnlyArray: a plain Java list that JS numbers arrive in as doubles.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override
  public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }

  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }
}
