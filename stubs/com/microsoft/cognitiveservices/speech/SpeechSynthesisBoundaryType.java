// Stand-in for Azure's Speech SDK: what a boundary marks.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisBoundaryType {
  Word
}
