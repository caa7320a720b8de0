/*
 * Runs TextToSpeechModule under Robolectric against the stubbed speech SDK and checks what
 * JavaScript would see: the code of each resolved map, the code of each rejection, and the events
 * in the order they arrive. setUp builds a module whose context emitter appends every event to the
 * shared events list, and boundaries and eventNames read that list back. Every module call goes
 * through call, which turns the module's Promise into a CompletableFuture. await then waits at
 * most 20 seconds for it, so a promise that never settles fails the test instead of hanging it.
 */
package com.valnonix.learn.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric supplies the Application for the context, and the shadowed MediaPlayer and main
 * Looper that the last test drives.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechModuleTest {
  /** The events that reached JavaScript, as name and data. */
  private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
  /**
   * setUp replaces this before every test; a test may also replace it when it needs a module on
   * another context.
   */
  private TextToSpeechModule module;

  @Before
  public void setUp() {
    ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Events may be emitted from threads other than the test thread, which is why the list is
    // synchronized.
    reactContext.setDeviceEventEmitter((eventName, data) -> events.add(new Object[] {eventName, data}));
    module = (TextToSpeechModule) new TextToSpeechPackage().createNativeModules(reactContext).get(0);
  }

  /**
   * Always puts a subscription key and region first, so every call passes the config step. A later
   * key of the same name overwrites them, because JavaOnlyMap.of puts the pairs in order. For
   * example, params("text", "Hi") gives subscriptionKey=key, region=westus, text=Hi.
   */
  private static JavaOnlyMap params(Object... keysAndValues) {
    List<Object> all = new ArrayList<>(Arrays.asList("subscriptionKey", "key", "region", "westus"));
    all.addAll(Arrays.asList(keysAndValues));
    return JavaOnlyMap.of(all.toArray());
  }

  /** Makes the call and returns what its promise settles with; a rejection throws "code: message". */
  private static CompletableFuture<Object> call(Consumer<Promise> method) {
    CompletableFuture<Object> settled = new CompletableFuture<>();
    // The promise may be settled on another thread; the CompletableFuture carries the value across
    // to the waiting test thread.
    method.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        settled.complete(value);
      }

      @Override
      public void reject(String code, String message) {
        // Code and message are folded into one exception message, which rejection hands back, so
        // tests match the code with startsWith.
        settled.completeExceptionally(new Exception(code + ": " + message));
      }
    });
    return settled;
  }

  private static Object await(CompletableFuture<Object> settled) throws Exception {
    // After 20 seconds a promise that has not settled turns into a TimeoutException, which fails
    // the test.
    return settled.get(20, TimeUnit.SECONDS);
  }

  private static String rejection(CompletableFuture<Object> settled) throws Exception {
    try {
      Object value = await(settled);
      // A resolution counts as a failure. This AssertionError is not an ExecutionException, so it
      // escapes the catch below.
      throw new AssertionError("resolved with " + value);
    } catch (ExecutionException e) {
      // Unwraps the Exception built in call, giving its "code: message" text.
      return e.getCause().getMessage();
    }
  }

  /**
   * Each successful speaking or init call checked here resolves to a map that holds an int code.
   */
  private static int code(Object response) {
    return ((ReadableMap) response).getInt("code");
  }

  private List<ReadableMap> boundaries() {
    // The lock is held for the whole stream, because iterating a synchronized list is not guarded
    // by the list's own methods.
    synchronized (events) {
      return events.stream().filter(e -> e[0].equals("onWordBoundary")).map(e -> (ReadableMap) e[1])
          .collect(Collectors.toList());
    }
  }

  private List<String> eventNames() {
    synchronized (events) {
      return events.stream().map(e -> (String) e[0]).collect(Collectors.toList());
    }
  }

  @Test
  public void initSpeechSynthesizerBuildsOneThatSpeaksWithEvents() throws Exception {
    // Only textToSpeech emits events. One word gives exactly started, one boundary and ended.
    assertEquals(1, code(await(call(p -> module.initSpeechSynthesizer(params(), p)))));
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "Hello"), p)))));
    assertEquals(Arrays.asList("onAudioPlayStarted", "onWordBoundary", "onAudioPlayEnded"), eventNames());

    // This makes a new module on a new context. The events list keeps its earlier entries, which
    // this half does not read.
    setUp();
    // Without params() the map lacks subscriptionKey, and the call must reject with the
    // synthesis_error code.
    String message = rejection(call(p -> module.initSpeechSynthesizer(JavaOnlyMap.of("region", "westus"), p)));
    assertTrue(message, message.startsWith("synthesis_error: "));
  }

  @Test
  public void textToSpeechEmitsPlaybackAndWordBoundaries() throws Exception {
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "Hello world"), p)))));

    // Two words give two boundaries, between the play start event and the play end event.
    assertEquals(Arrays.asList("onAudioPlayStarted", "onWordBoundary", "onWordBoundary", "onAudioPlayEnded"), eventNames());
    assertEquals("Hello world", events.get(0)[1]);
    // This is the SSML prefix the module is expected to build. The stub reports textOffset into
    // the tag-blanked SSML, so "Hello" sits at before.length() and "world" sits 6 further on (5
    // letters plus the space).
    String before = "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis'"
        + " xmlns:mstts='https://www.w3.org/2001/mstts' xml:lang='en-US'>"
        + "<voice name='en-US-AvaMultilingualNeural'><lang xml:lang='en-US'><prosody rate='1'>";
    List<ReadableMap> boundaries = boundaries();
    ReadableMap hello = boundaries.get(0);
    ReadableMap world = boundaries.get(1);
    assertEquals("Hello", hello.getString("wordText"));
    assertEquals("world", world.getString("wordText"));
    assertEquals(before.length(), hello.getDouble("textOffset"), 0);
    assertEquals(before.length() + 6, world.getDouble("textOffset"), 0);
    assertEquals(5, world.getDouble("wordLength"), 0);
    assertEquals(0, hello.getDouble("audioOffsetMs"), 0);
    // Audio offsets run back to back: world starts where hello's duration ends, because the stub
    // adds each word's ticks before the next word.
    assertEquals(hello.getDouble("durationMs"), world.getDouble("audioOffsetMs"), 0);
    ReadableMap ended = (ReadableMap) events.get(3)[1];
    assertEquals("Hello world", ended.getString("text"));
    // The end event's duration is the sum of both words, since plain text gets no breaks.
    assertEquals(hello.getDouble("durationMs") + world.getDouble("durationMs"), ended.getDouble("durationMs"), 0);
    // Style and role must still give SSML that the stub can parse; only the resolved code is
    // checked.
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "Hi", "style", "cheerful", "role", "Boy"), p)))));
    // The ampersand and angle brackets must reach the SSML escaped. Otherwise the stub's XML parse
    // cancels the speech and no code 1 comes back.
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "Tom & <Jerry>"), p)))));

    // Before the host hands over JavaScript's side, events are dropped and speaking still resolves.
    module = (TextToSpeechModule) new TextToSpeechPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    // No emitter was set on this context, so the stub's hasActiveCatalystInstance stays false.
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "Hello"), p)))));
  }

  @Test
  public void textToSpeechTextAndPhSpeaksWordAndPhonemesWithBreaks() throws Exception {
    JavaOnlyArray phonemes = JavaOnlyArray.of("k", "æ", "t");
    assertEquals(1, code(await(call(p ->
        module.textToSpeechTextAndPh(params("text", "cat", "type", "wordAndPh", "phonemes", phonemes), p)))));

    List<ReadableMap> boundaries = boundaries();
    // wordAndPh speaks the word, then each phoneme, then the word again, and each one is its own
    // boundary.
    assertEquals(Arrays.asList("cat", "k", "æ", "t", "cat"),
        boundaries.stream().map(b -> b.getString("wordText")).collect(Collectors.toList()));
    double[] breaks = new double[4];
    for (int i = 0; i < breaks.length; i++) {
      ReadableMap word = boundaries.get(i);
      // The gap is the next offset minus this offset minus this duration, which is the break the
      // module inserted. For example, cat lasts 3 × 20 ms = 60 ms, so if k starts at 560 ms the
      // gap is 500.
      breaks[i] = boundaries.get(i + 1).getDouble("audioOffsetMs") - word.getDouble("audioOffsetMs")
          - word.getDouble("durationMs");
    }
    // There are 500 ms after the word, 300 ms between phonemes, and 500 ms before the word is
    // repeated.
    assertArrayEquals(new double[] {500, 300, 300, 500}, breaks, 0);
    assertEquals(1, code(await(call(p ->
        module.textToSpeechTextAndPh(params("text", "R & D", "type", "phAndWord", "phonemes", phonemes), p)))));

    // An unknown type such as spelling must reject.
    String message = rejection(call(p ->
        module.textToSpeechTextAndPh(params("text", "cat", "type", "spelling", "phonemes", phonemes), p)));
    assertTrue(message, message.startsWith("synthesis_error: "));
  }

  @Test
  public void stopSpeakingEndsTheTextThatPlays() throws Exception {
    // 200 words of 8 characters at the stub's 20 ms a character play for about 32 seconds. That is
    // far longer than the stop takes.
    String text = String.join(" ", Collections.nCopies(200, "speaking"));
    CompletableFuture<Object> speaking = call(p -> module.textToSpeech(params("text", text), p));
    // Waits for the first boundary before stopping. The stub clears any stop request when a speak
    // begins, so a stop sent earlier would be lost.
    while (boundaries().isEmpty()) {
      Thread.sleep(10);
    }

    assertEquals(1, code(await(call(module::stopSpeaking))));
    // The interrupted speak rejects instead of resolving.
    assertTrue(rejection(speaking).startsWith("synthesis_error: "));
    assertTrue(boundaries().size() < 200);
    // Fewer than 200 boundaries and no end event show that playback ended early.
    assertFalse(eventNames().contains("onAudioPlayEnded"));
  }

  @Test
  public void destroySynthesizerLetsTheNextCallBuildANewOne() throws Exception {
    await(call(p -> module.initSpeechSynthesizer(params(), p)));

    assertEquals("SpeechSynthesizer destroyed.", await(call(module::destroySynthesizer)));
    // A second destroy finds no synthesizer and resolves with the other message instead of
    // rejecting.
    assertEquals("SpeechSynthesizer not initialized.", await(call(module::destroySynthesizer)));
    // After destroy, textToSpeech builds a new synthesizer on demand.
    assertEquals(1, code(await(call(p -> module.textToSpeech(params("text", "again"), p)))));
    assertEquals(Arrays.asList("onAudioPlayStarted", "onWordBoundary", "onAudioPlayEnded"), eventNames());
  }

  @Test
  public void playAudioPlaysTheBytesAndReleasesThePlayerWhenDone() throws Exception {
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    // A snapshot of the temp files, so that the file playAudio writes can be told apart.
    List<File> before = Arrays.asList(tempDir.listFiles());
    // Every source reports 1000 ms of media with no preparation delay, so playback finishes once
    // the main looper advances that far.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Collects each shadow player as it is created; the module's player is expected to be the
    // first.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    byte[] audio = {1, 2, 3, 4};

    module.playAudio(audio);

    File written = Arrays.stream(tempDir.listFiles())
        .filter(f -> !before.contains(f) && f.getName().startsWith("speech") && f.getName().endsWith(".mp3"))
        .findFirst().orElseThrow();
    assertArrayEquals(audio, Files.readAllBytes(written.toPath()));
    ShadowMediaPlayer player = players.get(0);
    // The player must read the very file that was just written.
    assertEquals(DataSource.toDataSource(written.getAbsolutePath()), player.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    // Idling the main looper for 2 s, past the 1000 ms duration, fires completion. The END state
    // shows the player was released.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
  }
}
