// Stand-in for Azure's Speech SDK: what SynthesisStarted and SynthesisCompleted carry.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisEventArgs {
  private final SpeechSynthesisResult result;

  SpeechSynthesisEventArgs(SpeechSynthesisResult result) {
    this.result = result;
  }

  public SpeechSynthesisResult getResult() {
    return result;
  }
}
