// Stand-in for React Native's Arguments: new JS objects and arrays as plain Java maps and lists.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
