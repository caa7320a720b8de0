// Stand-in for React Native's ReadableArray: a JavaScript array as a module reads it.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);
}
