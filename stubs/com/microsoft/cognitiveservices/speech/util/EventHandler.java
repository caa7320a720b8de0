// Stand-in for Azure's Speech SDK: a listener of one event.
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
  void onEvent(Object sender, T e);
}
