// Stand-in for React Native's WritableMap: a JavaScript object that a module fills.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putString(String key, String value);
}
