/*
 * Wraps the Android TextToSpeech engine in one lazily created shared instance. start creates the
 * engine asynchronously, and it becomes _tts only when initialisation succeeds and the default
 * locale's language is usable, so isStarted and speak stay false until then. Rate and pitch are
 * stored so they can be set at any time; they are applied on initialisation and by each setter.
 * Volume is sent with each speak call. stop releases the engine and also cancels a start still in
 * progress.
 */
package com.norrino.common;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class TextToSpeechPlugin {
    static TextToSpeechPlugin instance = null;

    public static TextToSpeechPlugin getInstance() {
        if (instance == null) {
            instance = new TextToSpeechPlugin();
        }
        return instance;
    }

    private TextToSpeech _tts;
    /**
     * True from start until the init callback ends. It blocks a second start and tells the
     * callback whether stop ran meanwhile.
     */
    private boolean _isStarting = false;

    /**
     * -1 means no rate has been chosen. The init callback applies only a rate above 0, so the
     * engine's default is kept.
     */
    private float _speechRate = -1;
    private float _pitch = 1;
    private float _volume = 1;
    private String _preferredEnginePackageName = null;

    private TextToSpeechPlugin (){}

    private void speakGE21(String text)
    {
        Bundle bundle = new Bundle();
        bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, _volume);
        // QUEUE_FLUSH drops anything queued or playing, so each speak replaces the previous
        // utterance.
        _tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, null);
    }

    private void speakLT21(String text)
    {
        HashMap<String, String> ttsParams = new HashMap<String, String>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(_volume));
        _tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
    }

    @Override
    protected void finalize()  throws Throwable {
        stop();
        super.finalize();
    }

    public float getPitch() {
        return _pitch;
    }
    public float getSpeechRate() {
        return _speechRate;
    }
    public float getVolume() { return _volume; }
    public boolean isStarted() {
        return _tts != null;
    }

    public void setPitch(float value){
        _pitch = value;
        if (_tts != null) {
            _tts.setPitch(_pitch);
        }
    }
    public void setPreferredEnginePackageName(String preferredEnginePackageName) {
        _preferredEnginePackageName = preferredEnginePackageName;
    }
    public void setSpeechRate(float value) {
        // Negative values clamp to 0, so -2 becomes 0. The init callback skips a stored 0 because
        // it needs a rate above 0.
        _speechRate = Math.max(0, value);
        if (_tts != null) {
            _tts.setSpeechRate(_speechRate);
        }
    }
    public void setVolume(float value) {
        // Clamped to 0..1, so 1.5 becomes 1. The value is not pushed to the engine; the next speak
        // reads it.
        _volume = Math.max(0, Math.min(1, value));
    }

    public boolean speak(String text) {
        if (_tts == null) {
            return false;
        }

        speakGE21(text);
        return true;
    }

    public boolean start(Context context) {
        if (_tts != null || _isStarting) {
            return false;
        }

        _isStarting = true;
        // A one-slot array lets the anonymous listener reach the engine that is constructed below.
        final TextToSpeech[] ttsHolder = new TextToSpeech[1];
        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status)
            {
                Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: status: " + (status == TextToSpeech.SUCCESS));
                TextToSpeech localTts = ttsHolder[0];
                if (status == TextToSpeech.SUCCESS) {
                    // A false value here means stop ran during initialisation, so the new engine
                    // is shut down in the else branch instead of kept.
                    if (_isStarting) {
                        try {
                            int result = localTts.setLanguage(Locale.getDefault());
                            Log.d("Vito", "TextToSpeechPlugin.TextToSpeech.OnInitListener.onInit: setLanguage: " + result);
                            // Missing data or an unsupported default language discards the engine,
                            // leaving _tts null.
                            if (result != TextToSpeech.LANG_MISSING_DATA
                                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                                _tts = localTts;
                                if (_speechRate > 0) {
                                    _tts.setSpeechRate(_speechRate);
                                }
                                _tts.setPitch(_pitch);
                            } else {
                                localTts.stop();
                                localTts.shutdown();
                            }
                        } catch(Exception ex) {
                            Log.e("Vito", ex.getStackTrace() + " " + ex.getMessage());
                        }
                    } else {
                        localTts.stop();
                        localTts.shutdown();
                    }
                } else if (localTts != null) {
                    // An error reported from inside the constructor comes before the slot is filled.
                    localTts.stop();
                    localTts.shutdown();
                }
                // Cleared on every path, so start can be tried again after a failure.
                _isStarting = false;
            }
        };

        if (_preferredEnginePackageName != null) {
            ttsHolder[0] = new TextToSpeech(context, listener, _preferredEnginePackageName);
        } else {
            ttsHolder[0] = new TextToSpeech(context, listener);
        }
        return true;
    }

    public void stop() {
        _isStarting = false;
        if (_tts != null) {
            _tts.stop();
            _tts.shutdown();
            _tts = null;
        }
    }
}
