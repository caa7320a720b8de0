// Stand-in for Azure's Speech SDK: how a synthesis went.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
  SynthesizingAudioStarted,
  SynthesizingAudioCompleted,
  Canceled
}
