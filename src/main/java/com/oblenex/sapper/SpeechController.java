package com.oblenex.sapper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * All state is static and shared by every caller. The Handler binds to the Looper of the thread
 * that loads the class, so the class must first be used on a thread that has one.
 */
public final class SpeechController {
	
	//отображаемый в данный момент Toast (информационное сообщение)
	//нужен каждый раз, когда происходит изменение сообщения, чтобы иметь доступ к старому
	private static Toast toast = null;
	//массив сообщений для отображения
	private static ArrayList pendingMessages = new ArrayList();
	//прямой обработчик операций
	private static Handler handler = new Handler();
	//показывается ли сейчас сообщение
	static boolean toastShowing = false;
	//разрешено ли ставить сообщения в очередь или заменять?
	private static int queueMode = 1; //(0 == QUEUE_OVERWRITE) || (1 == QUEUE_ADD)
	//следует ли обходить ограничение очереди
	private static boolean forced = false;

	//toast-сообщение об отсутствии почтового приложения
	public static void showEmailNotFoundToast(Context context) {
		Toast toast = Toast.makeText(context, context.getString(R.string.email_app_not_found), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	
	//показывает сообщение по идентификатору ресурса
	public static void speakResource(Context context, int resourceId) {
		speak(context, context.getString(resourceId));
	}
	
	//показывает Toast-сообщение
	public static void speak(Context context, String message) {
		// While a toast is showing, the message is dropped rather than queued, unless forced is
		// set.
		if(!forced && isToastShowing())
			//аналог покидания функции
			return;
		if(queueMode == 0) {
			//можно отобразить только одно сообщение за раз, очередь не используется
			if(!pendingMessages.isEmpty())
				//просто очищаем очередь
				pendingMessages.clear();
			
			//сбросим обработчик, очистим его и отменим текущее сообщение
			if(message != null) {
				if(isToastShowing()) {
					// Removes every pending reset task, so the old toast's timer cannot clear the
					// flag for the new toast.
					handler.removeCallbacksAndMessages(null);
					toast.cancel();
					toastShowing = false;
				}
				//теперь покажем сообщение
				showToast(context, message);
			}
		}
		else if(queueMode == 1) {
			//в текущем режиме сообщение добавляется в очередь
			if(message != null)
				pendingMessages.add(message);
			// A null message only drains the queue. ToastResetTask relies on this to show the next
			// message.
			if(!isToastShowing() && !pendingMessages.isEmpty())
				//удалим первое сообщение из очереди и покажем его
				showToast(context, (String)pendingMessages.remove(0));
		}
		
	}

	//показывает Toast-сообщение и через две секунды запускает показ следующего из очереди
	private static void showToast(Context context, String message) {
		// toastShowing stays true for 2000 ms, however long the system actually displays the
		// toast.
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		//по центру и по верхней границе экрана
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
		toastShowing = true;
		//запускаем задачу сброса сообщения через две секунды
		ToastResetTask task = new ToastResetTask(context);
		handler.postDelayed(task, 2000L);
	}

	//отправляет сервису команду ACTION_STOP
	public static boolean stopSpeaking(Context context) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		service.setAction(TtsService.ACTION_STOP);
		context.startService(service);
		return true;
	}
	
	//останавливает сервис
	public static boolean stopTts(Context context) {
		if(context == null)
			return false;
		context.stopService(new Intent(context, TtsService.class));
		return true;
	}
	
	//передаем все настройки в целом
	public static boolean sendSettings(Context context, TtsSettings settings) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		service.setAction(TtsService.ACTION_PREFERENCES);
		// Settings travel as a Parcelable extra under the key "TtsService.PREFERENCES".
		service.putExtra("TtsService.PREFERENCES", settings);
		context.startService(service);
		return true;
	}
	
	public static boolean speakWithId(Context context, String text, String utteranceId) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		//фраза и ее utteranceId (уникальный идентификатор сообщения)
		service.setAction(TtsService.ACTION_SPEAK);
		//передали данные
		service.putExtra("TtsService.TEXT", text);
		service.putExtra("TtsService.UTTERANCE_ID", utteranceId);
		//отправили сообщение серверу
		context.startService(service);
		return true;
	}
	
	public static boolean sendIntExtra(Context context, String fieldName, int value) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		// fieldName is used directly as the extra key.
		service.setAction(TtsService.ACTION_PREFERENCES);
		//передали данные
		service.putExtra(fieldName, value);
		//отправили сообщение серверу
		context.startService(service);
		return true;
	}

	public static boolean sendStringExtra(Context context, String fieldName, String value) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		service.setAction(TtsService.ACTION_PREFERENCES);
		service.putExtra(fieldName, value);
		context.startService(service);
		return true;
	}
	
	//отправляет флаг fieldName с командой ACTION_GET
	public static boolean sendGetFlag(Context context, String fieldName) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		service.setAction(TtsService.ACTION_GET);
		// The value is always true; only the key carries information.
		service.putExtra(fieldName, true);
		//отправили сообщение серверу
		context.startService(service);
		return true;
	}
	
	//отправляет флаг fieldName с командой ACTION_CHECK
	public static boolean sendCheckFlag(Context context, String fieldName) {
		if(context == null)
			return false;
		Intent service = new Intent(context, TtsService.class);
		service.setAction(TtsService.ACTION_CHECK);
		service.putExtra(fieldName, true);
		//отправили сообщение серверу
		context.startService(service);
		return true;
	}
	
	private static boolean isToastShowing() {
		// toast is null until the first showToast, so the flag alone is not enough.
		return toast != null && toastShowing;
	}
	
}
