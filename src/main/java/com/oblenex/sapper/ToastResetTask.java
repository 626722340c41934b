package com.oblenex.sapper;

import android.content.Context;

final class ToastResetTask implements Runnable {
	
	//задача, которая запускается после показа Toast
	//сбрасывает признак показа и показывает следующее сообщение из очереди, если оно есть
	
	private final Context context;

	ToastResetTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// The flag must be cleared first, or speak would return early and the queue would wait.
		SpeechController.toastShowing = false;
		SpeechController.speak(context, null);
	}
	
}
