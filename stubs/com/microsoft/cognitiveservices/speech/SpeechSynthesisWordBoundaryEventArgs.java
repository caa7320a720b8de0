// Stand-in for Azure's Speech SDK: one spoken word; audio offset and duration in 100-nanosecond ticks, text offset in the SSML.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisWordBoundaryEventArgs {
  private final SpeechSynthesisBoundaryType boundaryType;
  private final String text;
  private final long audioOffset;
  private final long duration;
  private final long textOffset;
  private final long wordLength;

  SpeechSynthesisWordBoundaryEventArgs(SpeechSynthesisBoundaryType boundaryType, String text, long audioOffset,
      long duration, long textOffset, long wordLength) {
    this.boundaryType = boundaryType;
    this.text = text;
    this.audioOffset = audioOffset;
    this.duration = duration;
    this.textOffset = textOffset;
    this.wordLength = wordLength;
  }

  public SpeechSynthesisBoundaryType getBoundaryType() {
    return boundaryType;
  }

  public String getText() {
    return text;
  }

  public long getAudioOffset() {
    return audioOffset;
  }

  public long getDuration() {
    return duration;
  }

  public long getTextOffset() {
    return textOffset;
  }

  public long getWordLength() {
    return wordLength;
  }
}
