// Stand-in for Azure's Speech SDK: the subscription that a synthesizer speaks for.
package com.microsoft.cognitiveservices.speech;

public final class SpeechConfig {
  private SpeechConfig() {
  }

  public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
    if (subscriptionKey.isEmpty()) {
      throw new IllegalArgumentException("subscriptionKey");
    }
    if (region.isEmpty()) {
      throw new IllegalArgumentException("region");
    }
    return new SpeechConfig();
  }

  /** Word boundaries are always sent here, so the setting changes nothing. */
  public void setProperty(PropertyId id, String value) {
  }
}
