/*
 * Wraps Android's SpeechRecognizer in one shared object and hands its results and errors to native
 * methods. getInstance builds it from an Activity context, and the constructor, Start, Stop and
 * dispose each post their work to that Activity's UI thread. Because of that posting, the
 * recognizer and listener fields are set only after the constructor's task has run. The inner
 * listener turns result bundles into string arrays for the native callbacks.
 */
package com.norrino.speechrecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechRecognitionPlugin {

	protected static final String LogTag = "SpeechRecognition_Plugin";

	public static boolean Available( Context context ) {
		return SpeechRecognizer.isRecognitionAvailable(context);
	}

	private static SpeechRecognitionPlugin mInstance;

	/**
	 * The context from the first call is kept until dispose; contexts passed later are ignored.
	 */
	public static SpeechRecognitionPlugin getInstance( Context context ) {
		// A null instance, which dispose also leaves behind, leads to a fresh object built from
		// the current context.
		if ( mInstance == null ) {
			mInstance = new SpeechRecognitionPlugin( context );
		}
		return mInstance;
	}

	private Context mContext;

	private SpeechRecognizer recognizer;
	private PluginRecognitionListener listener;

	public SpeechRecognitionPlugin(final Context context ) {
		mContext = context;

		// SpeechRecognizer must be created and used on the main thread
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override public void run() {
				recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
				listener = new PluginRecognitionListener();
				recognizer.setRecognitionListener(listener);
			}
		});
	}

	public void dispose() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override public void run() {
				recognizer.destroy();
			}
		});
		// The instance is cleared at once while destroy may still be queued, so a following
		// getInstance can create a second recognizer before the first is destroyed.
		mInstance = null;
	}

	public class PluginRecognitionListener implements RecognitionListener {

		@Override public void onReadyForSpeech(Bundle params) {
		}

		@Override public void onBeginningOfSpeech() {
		}

		@Override public void onRmsChanged(float rmsdB) {
		}

		@Override public void onBufferReceived(byte[] buffer) {
		}

		@Override public void onEndOfSpeech() {
		}

		@Override public void onError(int error) {
			// The platform error code is passed through unchanged, while the message is the same
			// fixed text for every error.
			OnRecognitionError(error, "some error");
		}

		@Override public void onResults(Bundle results) {
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// A missing result list is sent as an empty array, so the native side never receives
			// null.
			if ( matches == null ) {
				OnRecognitionResult(new String[0]);
			} else {
				OnRecognitionResult(matches.toArray(new String[0]));
			}
		}

		@Override public void onPartialResults(Bundle results) {
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if ( matches == null ) {
				OnPartialRecognitionResult( new String[0] );
			} else {
				OnPartialRecognitionResult( matches.toArray(new String[0] ) );
			}
		}

		@Override public void onEvent(int eventType, Bundle params) {
		}

	}

	void Start( final String localeId ) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override public void run() {
				Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// localeId is passed as the language tag, for example "en-US".
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeId);

				try {
					// Exceptions are printed and swallowed here, so a failed start reports nothing
					// to native code.
					recognizer.startListening(speechIntent);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		});
	}

	void Stop() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					recognizer.stopListening();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		});
	}

	native void OnRecognitionResult( String[] text );
	native void OnPartialRecognitionResult( String[] text );
	native void OnRecognitionError( int what, String message );
	native void OnRecognitionStarted( boolean success );

}
