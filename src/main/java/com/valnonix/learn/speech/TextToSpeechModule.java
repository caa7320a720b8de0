/*
 * Bridges React Native JavaScript to the Speech SDK's cloud text-to-speech. Each speak call turns
 * its request params into SSML and hands it to one shared SpeechSynthesizer, which is created
 * lazily from a subscription key and region. All synthesis work runs on one background thread, so
 * requests are spoken one after another in the order they were submitted. While a request is
 * spoken, the SDK's start, completion and word-boundary callbacks are forwarded to JavaScript as
 * device events that carry the text held in currentText. stopSpeaking interrupts from the calling
 * thread, while destroySynthesizer closes the synthesizer from the queue so that the next speak
 * call builds a fresh one.
 */
package com.valnonix.learn.speech;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The init and speak methods resolve a map holding code 1 on success and reject with an error code
 * and message on failure; destroySynthesizer resolves a plain message string instead.
 */
public class TextToSpeechModule extends ReactContextBaseJavaModule {
  /**
   * Fallbacks used only when a request omits subscriptionKey or region.
   */
  private static final String DEFAULT_SUBSCRIPTION_KEY = "";
  private static final String DEFAULT_REGION = "";
  /**
   * Null until the first init or speak call, and null again after destroySynthesizer. The queued
   * tasks read and write it on the executor thread, while stopSpeaking reads it directly on the
   * calling thread.
   */
  private SpeechSynthesizer synthesizer;
  private SpeechSynthesizer listenedSynthesizer; // the synthesizer that has the event listeners
  /**
   * With a single thread, tasks run one at a time in submission order. Each speak task blocks
   * until its audio finishes, so a second call waits in the queue behind the first.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  private String currentText; // 保存当前文本
  /**
   * Kept so that sendEventToReactNative can reach the JS event emitter from SDK callback threads.
   */
  private ReactApplicationContext reactContext; 

  public TextToSpeechModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void initSpeechSynthesizer(ReadableMap params, Promise promise) {
    // Key and region are read from params when this Runnable is constructed, on the calling
    // thread, not when it later runs on the executor.
    executorService.submit(new Runnable() {
      final String subscriptionKey = params.hasKey("subscriptionKey") ? params.getString("subscriptionKey")
          : DEFAULT_SUBSCRIPTION_KEY;
      final String region = params.hasKey("region") ? params.getString("region") : DEFAULT_REGION;

      @Override
      public void run() {

        try {
          WritableMap response = Arguments.createMap();
          response.putInt("code", 1);
          // If a synthesizer already exists it is kept, even when this call passes a different key
          // or region.
          if (synthesizer == null) {
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
            // Asks the service for word-boundary data, which feeds the onWordBoundary events.
            speechConfig.setProperty(PropertyId.SpeechServiceResponse_RequestWordBoundary, "true");
            // No audio config is passed, so the SDK plays the synthesized audio through the
            // device's default speaker.
            synthesizer = new SpeechSynthesizer(speechConfig);

          }

          // Resolves with code 1 whether it built a synthesizer or found one already there.
          // Listeners are not attached here; the first speak call attaches them.
          promise.resolve(response);
        } catch (Exception e) {

          promise.reject("synthesis_error", "Speech synthesis failed: " + e.getMessage());
        }
      }
    });
  }

  @ReactMethod
  public void textToSpeech(ReadableMap params, Promise promise) {
    String text = params.getString("text");
    String subscriptionKey = params.hasKey("subscriptionKey") ? params.getString("subscriptionKey") : DEFAULT_SUBSCRIPTION_KEY;
    String region = params.hasKey("region") ? params.getString("region") : DEFAULT_REGION;
    // The double is turned into text for the prosody rate attribute, for example 0.8 becomes "0.8"
    // and 1 becomes "1.0". Without a rate key the string "1" is used.
    String rate = params.hasKey("rate") ? String.valueOf(params.getDouble("rate")) : "1";
    String style = params.hasKey("style") ? params.getString("style") : null; // style 参数
    String role = params.hasKey("role") ? params.getString("role") : null;   
    String voiceName = params.hasKey("voiceName") ? params.getString("voiceName")
        : "en-US-AvaMultilingualNeural";
    String lang = params.hasKey("lang") ? params.getString("lang") : "en-US";

    executorService.submit(new Runnable() {
      @Override
      public void run() {
        // This field is set when the task runs. The listeners read it when they fire, so they see
        // the text of the call that is being spoken.
        currentText = text; // 保存当前文本以供事件回调使用
        try {
          // Listeners are attached once to each synthesizer, whether this call or
          // initSpeechSynthesizer built it; after destroySynthesizer the next one gets them again.
          if (synthesizer == null) {
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
            speechConfig.setProperty(PropertyId.SpeechServiceResponse_RequestWordBoundary, "true");

            synthesizer = new SpeechSynthesizer(speechConfig);
          }
          // This compares references, so a synthesizer rebuilt after destroySynthesizer is a
          // different object and gets its own set of listeners.
          if (listenedSynthesizer != synthesizer) {
            listenedSynthesizer = synthesizer;

            // 添加事件监听器
            synthesizer.SynthesisStarted.addEventListener((s, e) -> {
             // Sends the current request's text as a plain string, not as a map.
             sendEventToReactNative("onAudioPlayStarted", currentText);
            });

            synthesizer.SynthesisCompleted.addEventListener((s, e) -> {
  // The SDK reports audio time in ticks of 100 ns, so dividing by 10,000 gives milliseconds; for
  // example, 25,000,000 ticks become 2,500 ms.
  long durationMs = e.getResult().getAudioDuration() / 10000;

  // 创建 WritableMap 来封装 text 和 duration
  WritableMap eventData = Arguments.createMap();
  eventData.putString("text", currentText); // 假设 currentText 是当前文本
  eventData.putDouble("durationMs", durationMs); // 音频时长（毫秒）

  // 将 WritableMap 发送到 React Native 事件系统
  sendEventToReactNative("onAudioPlayEnded", eventData);
});

            synthesizer.WordBoundary.addEventListener((s, e) -> {
              String boundaryType = e.getBoundaryType().toString();
              String wordText = e.getText();
              // Integer division truncates: a duration of 14,999 ticks becomes 1 ms.
              long durationMs = e.getDuration() / 10000;
              // Adding half a millisecond (5,000 ticks) before dividing rounds to the nearest ms:
              // 14,999 ticks give 1 ms, and 15,000 ticks give 2 ms.
              long audioOffsetMs = (e.getAudioOffset() + 5000) / 10000;
              long textOffset = e.getTextOffset();
              long wordLength = e.getWordLength();
              WritableMap eventData = Arguments.createMap();
              eventData.putString("boundaryType", boundaryType);
              eventData.putString("wordText", wordText);
              eventData.putDouble("durationMs", durationMs);
              eventData.putDouble("audioOffsetMs", audioOffsetMs); // 音频偏移（毫秒）
              eventData.putDouble("textOffset", textOffset); // 文本偏移
              eventData.putDouble("wordLength", wordLength); // 文本偏移长度
              sendEventToReactNative("onWordBoundary", eventData);
            });
          }

          // The mstts namespace is declared so the voice element can carry style and role, and
          // each attribute is added only when its param was given. htmlEncode turns characters
          // such as < and & into entities, so the text stays character data inside prosody.
          String ssml = "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis'" +
              " xmlns:mstts='https://www.w3.org/2001/mstts' xml:lang='" + lang + "'>" +
              "<voice name='" + voiceName + "'" +
              (style != null ? " mstts:style='" + style + "'" : "") + // 添加 mstts:style
              (role != null ? " mstts:role='" + role + "'" : "") +
              ">" +
              "<lang xml:lang='" + lang + "'>" +
              "<prosody rate='" + rate + "'>" + TextUtils.htmlEncode(text) + "</prosody>" +
              "</lang>" +
              "</voice>" +
              "</speak>";

          // get() blocks this executor thread until the whole utterance has been synthesized and
          // played, which is what keeps the queued requests in order.
          SpeechSynthesisResult result = synthesizer.SpeakSsmlAsync(ssml).get();

          if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
            WritableMap response = Arguments.createMap();
            response.putInt("code", 1);
            promise.resolve(response);
          } else {

            // Covers outcomes such as cancellation, including one caused by stopSpeaking. The
            // rejection message carries the result's toString().
            promise.reject("synthesis_error", "Speech synthesis failed: " + result.toString());
          }
          // The result is closed after the promise is settled. If get() throws, the catch below
          // rejects instead and no result exists to close.
          result.close();
        } catch (Exception e) {

          promise.reject("synthesis_error", "Speech synthesis failed: " + e.getMessage());
        }
      }
    });
  }

@ReactMethod
public void textToSpeechTextAndPh(ReadableMap params, Promise promise) {
    String text = params.getString("text");
    // type selects the layout of the SSML: "ph", "phAndWord" or "wordAndPh". Without a type key,
    // "ph" is used.
    String type = params.hasKey("type") ? params.getString("type") : "ph";
    String subscriptionKey = params.hasKey("subscriptionKey") ? params.getString("subscriptionKey") : DEFAULT_SUBSCRIPTION_KEY;
    String region = params.hasKey("region") ? params.getString("region") : DEFAULT_REGION;
    String rate = params.hasKey("rate") ? String.valueOf(params.getDouble("rate")) : "1";
    String voiceName = params.hasKey("voiceName") ? params.getString("voiceName") : "en-US-AvaMultilingualNeural";
    String lang = params.hasKey("lang") ? params.getString("lang") : "en-US";
    ReadableArray phonemes = params.getArray("phonemes"); // 获取音素列表
    // Both pauses are in milliseconds. phBreakTime separates the phonemes from each other, and
    // wordBreakTime separates the phoneme run from the whole word.
    int phBreakTime = params.hasKey("phBreakTime") ? params.getInt("phBreakTime") : 300;
    int wordBreakTime = params.hasKey("wordBreakTime") ? params.getInt("wordBreakTime") : 500;
    

    executorService.submit(new Runnable() {
        @Override
        public void run() {
            // Unlike textToSpeech, this builds plain SSML with no mstts namespace, no style or
            // role, and no inner lang element.
            currentText = text; // 保存当前文本以供事件回调使用
            try {
                if (synthesizer == null) {
                    SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
                    speechConfig.setProperty(PropertyId.SpeechServiceResponse_RequestWordBoundary, "true");

                    synthesizer = new SpeechSynthesizer(speechConfig);
                }
                if (listenedSynthesizer != synthesizer) {
                    listenedSynthesizer = synthesizer;

                    // 添加事件监听器
                    synthesizer.SynthesisStarted.addEventListener((s, e) -> {
                       sendEventToReactNative("onAudioPlayStarted", currentText);
                    });

                    synthesizer.SynthesisCompleted.addEventListener((s, e) -> {
  long durationMs = e.getResult().getAudioDuration() / 10000;

  // 创建 WritableMap 来封装 text 和 duration
  WritableMap eventData = Arguments.createMap();
  eventData.putString("text", currentText); // 假设 currentText 是当前文本
  eventData.putDouble("durationMs", durationMs); // 音频时长（毫秒）

  // 将 WritableMap 发送到 React Native 事件系统
  sendEventToReactNative("onAudioPlayEnded", eventData);
});

                    synthesizer.WordBoundary.addEventListener((s, e) -> {
                        String boundaryType = e.getBoundaryType().toString();
                        String wordText = e.getText();
                        long durationMs = e.getDuration() / 10000;
                        long audioOffsetMs = (e.getAudioOffset() + 5000) / 10000;
                        long textOffset = e.getTextOffset();
                        long wordLength = e.getWordLength();
                        WritableMap eventData = Arguments.createMap();
                        eventData.putString("boundaryType", boundaryType);
                        eventData.putString("wordText", wordText);
                        eventData.putDouble("durationMs", durationMs);
                        eventData.putDouble("audioOffsetMs", audioOffsetMs); // 音频偏移（毫秒）
                        eventData.putDouble("textOffset", textOffset); // 文本偏移
                        eventData.putDouble("wordLength", wordLength); // 文本偏移长度
                        sendEventToReactNative("onWordBoundary", eventData);
                    });
                }

                // 拼接音素部分的 SSML 标签
                 String ssml = "";
                 String phonemeSSML = "";
                // Each phoneme is spoken as IPA, with the same string used as both ph and the
                // element text. A break follows every phoneme except the last. For example,
                // ["a","b"] with a 300 ms break gives a, then break 300ms, then b. An empty array
                // leaves phonemeSSML empty.
                for (int i = 0; i < phonemes.size(); i++) {
                    String phoneme = phonemes.getString(i);
                    if (i == phonemes.size() - 1) {
                        phonemeSSML += String.format("<phoneme alphabet=\"ipa\" ph=\"%s\">%s</phoneme>", phoneme, phoneme);
                    } else {
                        phonemeSSML += String.format("<phoneme alphabet=\"ipa\" ph=\"%s\">%s</phoneme><break time=\"%dms\"/>", phoneme, phoneme, phBreakTime);
                    }
                }

                // 根据 type 生成不同的 SSML
                if ("wordAndPh".equals(type)) {
                    ssml = String.format(
                        "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"%s\">" +
                        "<voice name=\"%s\">" +
                        "<prosody rate=\"%s\">" +
                        "%s<break time=\"%dms\"/>" +
                        "%s<break time=\"%dms\"/>" +
                        "%s" +
                        "</prosody>" +
                        "</voice>" +
                        "</speak>", 
                        lang, 
                        voiceName, 
                        rate, 
                        TextUtils.htmlEncode(text), wordBreakTime, 
                        phonemeSSML, 
                        wordBreakTime, 
                        TextUtils.htmlEncode(text)
                    );
                }

                 // Layout: phonemes, then a wordBreakTime pause, then the word.
                 if ("phAndWord".equals(type)) {
                    ssml = String.format(
                        "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"%s\">" +
                        "<voice name=\"%s\">" +
                        "<prosody rate=\"%s\">" +
                        "%s<break time=\"%dms\"/>" +
                        "%s" +
                        "</prosody>" +
                        "</voice>" +
                        "</speak>", 
                        lang, 
                        voiceName, 
                        rate, 
                        phonemeSSML,
                        wordBreakTime, 
                        TextUtils.htmlEncode(text)
                    );
                }

                // Layout: phonemes only. A type matching none of the three strings leaves ssml as
                // initialized, and it is passed on unchanged.
                if ("ph".equals(type)) {
                    ssml = String.format(
                        "<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"%s\">" +
                        "<voice name=\"%s\">" +
                        "<prosody rate=\"%s\">" +
                        "%s" +
                        "</prosody>" +
                        "</voice>" +
                        "</speak>", 
                        lang, 
                        voiceName, 
                        rate, 
                        phonemeSSML
                    );
                }

              System.out.println("ssml: " + ssml);
                
                SpeechSynthesisResult result = synthesizer.SpeakSsmlAsync(ssml).get();

                if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                    WritableMap response = Arguments.createMap();
                    response.putInt("code", 1);
                    promise.resolve(response);
                } else {
                    promise.reject("synthesis_error", "Speech synthesis failed: " + result.toString());
                }
                result.close();
            } catch (Exception e) {
                promise.reject("synthesis_error", "Speech synthesis failed: " + e.getMessage());
            }
        }
    });
}

  /**
   * Runs directly on the calling thread rather than on the executor. That lets it reach a
   * synthesizer while a speak task is blocked in get(), which a queued task could not do.
   */
  @ReactMethod
  public void stopSpeaking(Promise promise) {
    try {
      WritableMap response = Arguments.createMap();
      response.putInt("code", 1);
      if (synthesizer != null) {
        // The returned future is not awaited, so the promise resolves right after the stop request
        // is issued, not after playback has actually halted.
        synthesizer.StopSpeakingAsync();
        promise.resolve(response);
      } else {
        // With no synthesizer there is nothing to stop, and the call still reports success.
        promise.resolve(response);
      }
    } catch (Exception e) {
      promise.reject("stop_audio_error", "Error while stopping audio streams: " + e.getMessage());
    }
  }  

  @ReactMethod
  public void destroySynthesizer(Promise promise) {
    // Runs on the synthesis thread, so no queued call is using the synthesizer as it closes.
    executorService.submit(() -> {
      try {
          if (synthesizer != null) {
              synthesizer.close();
              // listenedSynthesizer still points at the closed object. The next speak call
              // therefore sees a mismatch and attaches listeners to the new synthesizer.
              synthesizer = null;
              promise.resolve("SpeechSynthesizer destroyed.");
          } else {
              promise.resolve("SpeechSynthesizer not initialized.");
          }
      } catch (Exception e) {
          promise.reject("destruction_error", "Failed to destroy SpeechSynthesizer: " + e.getMessage());
      }
    });
  }


  // 通用方法，支持字符串和 WritableMap 类型数据
  private void sendEventToReactNative(String eventName, Object data) {
        
        // Without an active catalyst instance, the event is dropped without notice.
        if (reactContext.hasActiveCatalystInstance()) {
          // Both branches emit the same way; the type checks only limit data to a WritableMap or a
          // String.
          if (data instanceof WritableMap) {
              reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit(eventName, data);
          } else if (data instanceof String) {
              reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit(eventName, data);
          } else {
              // This is thrown on whatever thread invoked the callback, which for the listeners
              // above is an SDK event thread.
              throw new IllegalArgumentException("sendEventToReactNative: Unsupported data type");
          }
        }
    }

  // 播放音频，播放结束后释放资源
  public void playAudio(byte[] audioData) {
    // Unlike the speak methods, this has no @ReactMethod annotation, so JavaScript cannot call it
    // through the bridge.
    try {
      // 将音频数据保存为临时文件
      File tempFile = File.createTempFile("speech", ".mp3");
      // The bytes go to a temp file named speech*.mp3 because the player is given a file path, not
      // a byte stream.
      try (FileOutputStream fos = new FileOutputStream(tempFile)) {
        fos.write(audioData);
      }

      // 使用 MediaPlayer 播放音频
      MediaPlayer mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(tempFile.getAbsolutePath());
      try {
        // prepare() is synchronous, so it blocks the caller until the file is ready to play.
        mediaPlayer.prepare();

        mediaPlayer.start();
      } catch (Exception e) {
        // On a failed prepare or start, the player and the temp file are freed here before the
        // exception is rethrown to the outer catch.
        mediaPlayer.release();
        tempFile.delete();
        throw e;
      }


      // 播放结束事件监听
      mediaPlayer.setOnCompletionListener(mp -> {

        // Once started, the player is released only when playback completes. If it never completes,
        // it is not released.
        mediaPlayer.release(); // 释放 MediaPlayer 资源
        // The temp file is removed only after playback completes.
        tempFile.delete();
      });

    } catch (Exception e) {
      // Errors from file writing or playback are printed and not passed on; the caller gets no
      // signal that playback failed.
      e.printStackTrace();

    }
  }

  @Override
  public String getName() {
    // This name is how JavaScript reaches the module, as NativeModules.TextToSpeechModule.
    return "TextToSpeechModule";

  }
}
