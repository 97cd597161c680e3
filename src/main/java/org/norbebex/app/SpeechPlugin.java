/*
 * Gives the page Android text-to-speech through one engine that is created on the first call.
 * Calls wait in whenReady until the engine reports its init status. Each spoken text is then
 * tracked in speaking under a random utterance id until the progress listener resolves or rejects
 * the call. A failed init is remembered, so later calls run at once and get no_voice or available
 * false.
 */
package org.norbebex.app;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "Speech")
public class SpeechPlugin extends Plugin {

  private TextToSpeech engine;
  /**
   * ready and failed are guarded by this object's lock; both being false means init has not
   * finished.
   */
  private boolean ready = false;
  private boolean failed = false;
  private final List<Runnable> waiting = new ArrayList<>();
  /**
   * Listener callbacks may arrive on another thread while plugin methods add entries, hence the
   * concurrent map.
   */
  private final Map<String, PluginCall> speaking = new ConcurrentHashMap<>();

  private final UtteranceProgressListener progress = new UtteranceProgressListener() {
    @Override public void onStart(String id) {}
    // onDone and onStop both resolve, and remove makes sure each call settles only once.
    @Override public void onDone(String id) { finish(id); }
    @Override @SuppressWarnings("deprecation")
    public void onError(String id) {
      PluginCall call = speaking.remove(id);
      if (call != null) call.reject("speech_failed");
    }
    @Override public void onStop(String id, boolean interrupted) { finish(id); }
  };

  // Runs the task once the TTS engine has initialised, creating the engine
  // on first use; tasks queued meanwhile run when initialisation finishes.
  private synchronized void whenReady(Runnable task) {
    // Once init has settled either way, tasks run inline; each task checks ready itself.
    if (ready || failed) { task.run();
      return;
    }
    waiting.add(task);
    // A non-null engine means init is already in progress, so the task just waits in the queue.
    if (engine != null) return;
    engine = new TextToSpeech(getContext().getApplicationContext(), status -> {
      // Taking the same lock also makes sure engine has been assigned before the callback uses it.
      synchronized (this) {
        ready = status == TextToSpeech.SUCCESS;
        failed = !ready;
        if (ready) engine.setOnUtteranceProgressListener(progress);
        for (Runnable t : waiting) t.run();
        waiting.clear();
      }
    });
  }

  private void finish(String id) {
    PluginCall call = speaking.remove(id);
    if (call != null) call.resolve();
  }

  private boolean hasVoice(String tag) {
    // Any availability level other than the two failure codes counts as an installed voice.
    int r = engine.isLanguageAvailable(Locale.forLanguageTag(tag));
    return r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    String lang = call.getString("lang", "en-US");
    whenReady(() -> {
      JSObject out = new JSObject();
      out.put("available", ready && hasVoice(lang));
      call.resolve(out);
    });
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = call.getString("text", "");
    String lang = call.getString("lang", "en-US");
    float rate = call.getFloat("rate", 1.0f);
    whenReady(() -> {
      if (!ready || !hasVoice(lang)) {
        call.reject("no_voice");
        return;
      }
      engine.setLanguage(Locale.forLanguageTag(lang));
      engine.setSpeechRate(rate);
      String id = UUID.randomUUID().toString();
      speaking.put(id, call);
      Bundle params = new Bundle();
      // Queue after any speech already in progress.
      int queued = engine.speak(text, TextToSpeech.QUEUE_ADD, params, id);
      // On failure to queue, the call is taken out of speaking and rejected at once.
      if (queued != TextToSpeech.SUCCESS) {
        speaking.remove(id);
        call.reject("speech_failed");
      }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (engine != null && ready) engine.stop();
    // The key set is copied because finish removes entries while the loop runs. Calls still
    // pending are resolved, not rejected.
    for (String id : new ArrayList<>(speaking.keySet())) finish(id);
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    if (engine != null) {
      engine.stop();
      // shutdown releases the engine; a plugin call made after this would use the released engine.
      engine.shutdown();
    }
    super.handleOnDestroy();
  }
}
