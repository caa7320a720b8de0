// Stand-in for Azure's Speech SDK: the settings that a SpeechConfig takes.
package com.microsoft.cognitiveservices.speech;

public enum PropertyId {
  SpeechServiceResponse_RequestWordBoundary
}
