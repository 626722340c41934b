package com.oblenex.sapper;

import android.speech.tts.TextToSpeech;

final class LegacyUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {
	
	//обработчик сообщения о завершении речи по старому интерфейсу
	
	final TtsService service;
	
	LegacyUtteranceListener(TtsService service) {
		this.service = service;
	}

	/**
	 * Uses the same code 7 as TtsProgressListener.onDone, so receivers cannot tell which interface
	 * reported it.
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		//7 - речь завершена
		TtsService.broadcastStatus(7, utteranceId);
	}
	
}
