package com.oblenex.sapper;

final class SpeakDoneTask implements Runnable {
	
	//задача, сообщающая об окончании речи
	
	final TtsService service;
	
	private final String utteranceId;
	
	SpeakDoneTask(TtsService service, String utteranceId) {
		this.service = service;
		this.utteranceId = utteranceId;
	}

	@Override
	public void run() {
		//шлем сигнал об окончании речи (7 - речь завершена)
		TtsService.broadcastStatus(7, utteranceId);
		// Runs only after the completion for utteranceId has been broadcast.
		TtsService.endSilence(service);
	}
	
}
