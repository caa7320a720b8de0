// Stand-in for React Native's ReactApplicationContext: keeps the JavaScript side that the host hands it.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactApplicationContext {
  private RCTDeviceEventEmitter deviceEventEmitter;

  public ReactApplicationContext(Context context) {
  }

  /** The host calls this once JavaScript runs; until then there is no active instance. */
  public void setDeviceEventEmitter(RCTDeviceEventEmitter deviceEventEmitter) {
    this.deviceEventEmitter = deviceEventEmitter;
  }

  public boolean hasActiveCatalystInstance() {
    return deviceEventEmitter != null;
  }

  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(deviceEventEmitter);
  }
}
