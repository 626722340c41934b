/*
 * Forwards text-to-speech progress callbacks as numeric status codes through the static
 * TtsService.broadcastStatus, keeping the utterance id so receivers can match each event to its
 * phrase.
 */
package com.oblenex.sapper;

import android.speech.tts.UtteranceProgressListener;

final class TtsProgressListener extends UtteranceProgressListener {
	
	//обработчик сообщений о начале/завершении/отказе речи
	//коды состояния: 5 - начало, 6 - остановка, 7 - завершение, 8 - ошибка

	final TtsService service;
	
	TtsProgressListener(TtsService service) {
		this.service = service;
	}

	@Override
	public void onDone(String utteranceId) {
		TtsService.broadcastStatus(7, utteranceId);
	}

	@Override
	public void onError(String utteranceId) {
		TtsService.broadcastStatus(8, utteranceId);
	}

	/**
	 * Both onError overloads send the same code 8, so the engine's error code is dropped.
	 */
	@Override
	public void onError(String utteranceId, int errorCode) {
		TtsService.broadcastStatus(8, utteranceId);
	}

	@Override
	public void onStart(String utteranceId) {
		TtsService.broadcastStatus(5, utteranceId);
	}

	/**
	 * Code 6 is sent whether or not the utterance was interrupted.
	 */
	@Override
	public void onStop(String utteranceId, boolean interrupted) {
		TtsService.broadcastStatus(6, utteranceId);
	}

}
