// Stand-in for React Native's JavaOnlyArray: an array held in Java alone.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

/**
 * Lacks the push methods of React Native's JavaOnlyArray, so it cannot grow.
 */
public class JavaOnlyArray implements ReadableArray {
  private final List<Object> values;

  private JavaOnlyArray(Object... values) {
    this.values = Arrays.asList(values);
  }

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(values);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
