// Stand-in for Azure's Speech SDK: reads the SSML and plays it out in time as a speaker would, with no
// service and no sound. Times are in 100-nanosecond ticks.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.StringReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SpeechSynthesizer {
  /** The pace at the normal rate: 20 ms of speech a character. */
  private static final long TICKS_PER_CHARACTER = 200_000;
  private static final long TICKS_PER_MILLISECOND = 10_000;
  private static final Pattern WORD = Pattern.compile("\\S+");
  private static final Pattern TAG = Pattern.compile("<[^>]*>");

  public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisStarted = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCompleted = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();

  private final ExecutorService player = Executors.newSingleThreadExecutor();
  private final Object clock = new Object();
  private boolean stopRequested;

  /**
   * The config is ignored here, whereas the SDK's synthesizer uses its key, region and voice
   * settings.
   */
  public SpeechSynthesizer(SpeechConfig speechConfig) {
  }

  public Future<SpeechSynthesisResult> SpeakSsmlAsync(String ssml) {
    return player.submit(() -> speak(ssml));
  }

  /** Ends the text that is playing now. */
  public Future<Void> StopSpeakingAsync() {
    synchronized (clock) {
      stopRequested = true;
      clock.notifyAll();
    }
    return CompletableFuture.completedFuture(null);
  }

  public void close() {
    player.shutdown();
  }

  private SpeechSynthesisResult speak(String ssml) throws InterruptedException {
    Element speak;
    try {
      // Namespace-aware, as the service is: a prefix such as mstts: must be declared.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      speak = factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(ssml))).getDocumentElement();
    } catch (Exception e) {
      return new SpeechSynthesisResult(ResultReason.Canceled, 0, "the SSML could not be read: " + e.getMessage());
    }
    if (!"speak".equals(speak.getTagName())) {
      return new SpeechSynthesisResult(ResultReason.Canceled, 0, "the SSML is <" + speak.getTagName() + ">, not <speak>");
    }
    synchronized (clock) {
      stopRequested = false;
    }
    SynthesisStarted.fireEvent(this,
        new SpeechSynthesisEventArgs(new SpeechSynthesisResult(ResultReason.SynthesizingAudioStarted, 0, null)));
    Playing playing = new Playing(ssml);
    if (!playing.play(speak, 1)) {
      return new SpeechSynthesisResult(ResultReason.Canceled, playing.audioTicks, "stopped by StopSpeakingAsync");
    }
    SpeechSynthesisResult result = new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, playing.audioTicks, null);
    SynthesisCompleted.fireEvent(this, new SpeechSynthesisEventArgs(result));
    return result;
  }

  /** One SSML document being played; each step returns false once it has been stopped. */
  private final class Playing {
    /** The SSML with its tags blanked out, so that a word's offset is found in the text alone. */
    private final String text;
    private int textCursor;
    private long audioTicks;

    Playing(String ssml) {
      text = TAG.matcher(ssml).replaceAll(tag -> " ".repeat(tag.group().length()));
    }

    boolean play(Node node, double rate) throws InterruptedException {
      if (node.getNodeType() == Node.TEXT_NODE) {
        Matcher word = WORD.matcher(node.getNodeValue());
        while (word.find()) {
          if (!say(word.group(), rate)) {
            return false;
          }
        }
        return true;
      }
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        return true;
      }
      Element element = (Element) node;
      switch (element.getTagName()) {
        case "phoneme":
          // Only the element's text is spoken, as one word; the service pronounces the ph
          // attribute's phonetic string instead.
          return say(element.getTextContent().trim(), rate);
        case "break":
          String time = element.getAttribute("time");
          // Only a time in ms is read here. SSML also allows seconds, such as 1s, and a strength
          // attribute, both of which the service accepts.
          return pause(Long.parseLong(time.substring(0, time.length() - "ms".length())) * TICKS_PER_MILLISECOND);
        case "prosody":
          if (element.hasAttribute("rate")) {
            // The rate must be a plain number here; the service also takes values such as +10% or
            // slow.
            rate = Double.parseDouble(element.getAttribute("rate"));
          }
          break;
        // Other elements, such as voice, lang or express-as, only pass their text through; the
        // service uses them to choose voice, language and style.
        default:
          break;
      }
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!play(child, rate)) {
          return false;
        }
      }
      return true;
    }

    private boolean say(String word, double rate) throws InterruptedException {
      int textOffset = text.indexOf(word, textCursor);
      textCursor = textOffset + word.length();
      long duration = Math.round(word.length() * TICKS_PER_CHARACTER / rate);
      WordBoundary.fireEvent(SpeechSynthesizer.this, new SpeechSynthesisWordBoundaryEventArgs(
          SpeechSynthesisBoundaryType.Word, word, audioTicks, duration, textOffset, word.length()));
      return pause(duration);
    }

    /** Waits the ticks out, or less once stopped. */
    private boolean pause(long ticks) throws InterruptedException {
      audioTicks += ticks;
      long end = System.nanoTime() + ticks * 100;
      synchronized (clock) {
        for (long left = ticks * 100; !stopRequested && left > 0; left = end - System.nanoTime()) {
          TimeUnit.NANOSECONDS.timedWait(clock, left);
        }
        return !stopRequested;
      }
    }
  }
}
