/*
 * Singleton wrapper around one shared TextToSpeech engine. getInstance creates the engine on
 * demand with the manager as its init listener, and onInit records in isTTSReady whether setup
 * succeeded. play stops any current speech, rejects text longer than the engine's maximum input,
 * speaks the rest with QUEUE_FLUSH and posts a tracking event. stopAndShutdown releases the
 * engine, so the next getInstance builds a new one.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.exceptions.TTSExceptions.TTSLanguageUnavilableException;
import com.landeto.ePubReader.android.utils.exceptions.TTSExceptions.TTSMaxUtteranceLengthExceeded;

import java.util.UUID;

public class TTSMgr implements TextToSpeech.OnInitListener{

	private static TTSMgr instance;
	private static TextToSpeech ttsEngine;
	private String currentUtterance;
	private static final String TAG = TTSMgr.class.getSimpleName();
	private boolean isTTSReady;
	
	private TTSMgr(){
		
	}
	
	public static TTSMgr getInstance() throws TTSLanguageUnavilableException{
		if (instance == null) {
			instance = new TTSMgr();
		}
		if (ttsEngine == null) {
			ttsEngine = new TextToSpeech(ReaderCore.getInstance().getApplicationContext(),
                    instance);
		}
		return instance;
	}
	
	
	public String getCurrentUtterance() {
		return currentUtterance;
	}


	public void setCurrentUtterance(String aCurrentUtterance) {
		this.currentUtterance = aCurrentUtterance;
	}

	/**
	 * The current speech is stopped and the utterance stored before the length check, so an
	 * overlong text still silences playback. The message gives the excess: 4100 characters against
	 * a limit of 4000 reports 100.
	 */
	public void play(String utterance) throws TTSMaxUtteranceLengthExceeded{
		this.setCurrentUtterance(utterance);
		if (ttsEngine.isSpeaking()) {
			ttsEngine.stop();
		}
		if (currentUtterance.length() > TextToSpeech.getMaxSpeechInputLength()){
			throw new TTSMaxUtteranceLengthExceeded("The utterance length exceeded by " + String.valueOf(currentUtterance.length() - TextToSpeech.getMaxSpeechInputLength()) + "characters");
		}
		int readStatus = read(); 
		Log.e(TAG, "TTSMgr: play() readStatus is " + readStatus);
		
		BusProvider.post(TrackedEvent.textToSpeechPlayEvent);
		
	}
	
	public void stopAndShutdown () {
		ttsEngine.stop();
		ttsEngine.shutdown();
		ttsEngine = null;
	}
	
	/**
	 * A fresh random utterance id is passed on API 21 and later; older versions use the overload
	 * without one. Returns the engine's SUCCESS or ERROR code.
	 */
	private int read(){
		int status;
		String speechIdentifier = UUID.randomUUID().toString();
		if (Build.VERSION.SDK_INT >= 21) {
			status = ttsEngine.speak(currentUtterance, TextToSpeech.QUEUE_FLUSH, null, speechIdentifier);
		} else{
			status = ttsEngine.speak(currentUtterance, TextToSpeech.QUEUE_FLUSH, null);
		}
		return status;
	}


	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
            setTTSReady(true);
		} else {
            setTTSReady(false);
		}
		
	}


	public boolean isTTSReady() {
		return isTTSReady;
	}


	public void setTTSReady(boolean aIsTTSReady) {
		this.isTTSReady = aIsTTSReady;
	}

}
