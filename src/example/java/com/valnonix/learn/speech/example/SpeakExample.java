package com.valnonix.learn.speech.example;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.valnonix.learn.speech.TextToSpeechModule;
import com.valnonix.learn.speech.TextToSpeechPackage;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Does React Native's part for TextToSpeechModule and prints what JavaScript would get.
 * Arguments: text subscriptionKey region [phoneme ...]
 */
public class SpeakExample {
  public static void main(String[] args) throws InterruptedException {
    // Off a device there is no Android Context to give.
    ReactApplicationContext reactContext = new ReactApplicationContext(null);
    reactContext.setDeviceEventEmitter((eventName, data) -> System.out.println(eventName + ": " + data));
    TextToSpeechModule module =
        (TextToSpeechModule) new TextToSpeechPackage().createNativeModules(reactContext).get(0);

    JavaOnlyMap params = JavaOnlyMap.of("text", args[0], "subscriptionKey", args[1], "region", args[2],
        "type", "wordAndPh", "phonemes", JavaOnlyArray.of((Object[]) Arrays.copyOfRange(args, 3, args.length)));
    settle("textToSpeech", promise -> module.textToSpeech(params, promise));
    if (args.length > 3) {
      settle("textToSpeechTextAndPh", promise -> module.textToSpeechTextAndPh(params, promise));
    }
    settle("destroySynthesizer", module::destroySynthesizer);
    // The module's executor thread never ends by itself.
    System.exit(0);
  }

  /** Makes the call with a promise that prints how it settles, and waits for that. */
  private static void settle(String method, Consumer<Promise> call) throws InterruptedException {
    CountDownLatch settled = new CountDownLatch(1);
    call.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        System.out.println(method + " resolved: " + value);
        settled.countDown();
      }

      @Override
      public void reject(String code, String message) {
        System.out.println(method + " rejected: " + code + ": " + message);
        settled.countDown();
      }
    });
    settled.await();
  }
}
