// Stand-in for React Native's ViewManager: the native views that a ReactPackage may hand the host.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
