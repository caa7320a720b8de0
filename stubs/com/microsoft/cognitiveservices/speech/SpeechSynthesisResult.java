// Stand-in for Azure's Speech SDK: the outcome of one synthesis, its audio duration in 100-nanosecond ticks.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult {
  private final ResultReason reason;
  private final long audioDuration;
  private final String details;

  SpeechSynthesisResult(ResultReason reason, long audioDuration, String details) {
    this.reason = reason;
    this.audioDuration = audioDuration;
    this.details = details;
  }

  public ResultReason getReason() {
    return reason;
  }

  public long getAudioDuration() {
    return audioDuration;
  }

  public void close() {
  }

  @Override
  public String toString() {
    return "SpeechSynthesisResult(reason: " + reason + ", audioDuration: " + audioDuration
        + (details == null ? "" : ", details: " + details) + ")";
  }
}
