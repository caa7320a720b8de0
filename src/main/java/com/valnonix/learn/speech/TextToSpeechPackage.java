/*
 * Gives React Native's host the natives of this library: one TextToSpeechModule built on the
 * host's context, and no view managers.
 */
package com.valnonix.learn.speech;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers TextToSpeechModule with React Native; an app adds it to its packages. */
public class TextToSpeechPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The example and the test both take element 0 of this list as the module, so it has to stay
    // first.
    return Collections.singletonList(new TextToSpeechModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
