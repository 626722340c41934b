package com.oblenex.sapper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

/**
 * A value of -1 means the system setting is used. Rate and pitch range over 0..300, volume over
 * 0..100.
 */
public final class TtsSettings implements Parcelable {
	
	//класс, содержащий все настройки голоса

	//context для получения системных настроек
	Context context = null;
	//двигло речи
	private String driver = TtsService.NO_DRIVER;
	//профиль голоса (имя голоса)
	String voice = TtsService.NO_VOICE;
	//громкость голоса
	private int volume = -1;
	//скорость речи
	int rate = -1;
	//интонация голоса
	int pitch = -1;
	//аудиопоток
	int stream = -1;
	
	//стандартное создание класса из Parcel'а
    public static final Creator CREATOR = new TtsSettingsCreator();
	
    //конструктор из контекста (для инициализации)
    public TtsSettings(Context context) {
    	this.context = context;
    }

    //конструктор из Parcel'а, используется для передачи данных
	public TtsSettings(Parcel parcel) {
		// Read order must match writeToParcel: driver, voice, rate, pitch, volume, stream. The
		// setters reapply clamping. context is not parceled and stays null, so getDriver returns
		// the stored driver.
		setDriver(parcel.readString());
		setVoice(parcel.readString());
		setRate(parcel.readInt());
		setPitch(parcel.readInt());
		setVolume(parcel.readInt());
		stream = parcel.readInt();
	}
	
	//задает двигло, с которым будет произношение
	//пустая строка заменяется значением NO_DRIVER
	public final boolean setDriver(String driver) {
		// NO_DRIVER is compared by reference, so only the constant itself counts. An empty string
		// is replaced by it.
		if(driver == TtsService.NO_DRIVER || !driver.isEmpty())
			this.driver = driver;
		else
			this.driver = TtsService.NO_DRIVER;
		return true;
	}
	
	//возвращает выбранное двигло речи
	//если двигло не задано, то берет "основное" из системных настроек
	public final String getDriver() {
		if(context != null && this.driver == TtsService.NO_DRIVER) {
			// Settings.Secure.getString returns null when the setting is absent, so this method
			// can return null.
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
		}
		return this.driver;
	}
	
	//задает голос (точнее, его название)
	public final boolean setVoice(String voice) {
		if(voice == TtsService.NO_VOICE || !voice.isEmpty())
			this.voice = voice;
		else
			this.voice = TtsService.NO_VOICE;
		return true;
	}
	
	//задает скорость речи
	public final boolean setRate(int newRate) {
		// Example: 450 becomes 300, and any negative value becomes -1.
		if(newRate >= 0)
			//выравниваем значение
			this.rate = Math.min(newRate, 300);
		else
			//просто устанавливаем признак того, что двигло будет использовать настройку системы
			rate = -1;
		return true;
	}
	
	//задает интонацию
	public final boolean setPitch(int newPitch) {
		if(newPitch >= 0)
			//выравниваем значение
			this.pitch = Math.min(newPitch, 300);
		else
			//просто устанавливаем признак того, что двигло будет использовать настройку системы
			this.pitch = -1;
		return true;
	}
	
	//меняет громкость
	public final boolean setVolume(int newVolume) {
		// Example: 150 becomes 100, and -5 becomes -1.
		if(newVolume >= 0)
			//выравниваем значение
			this.volume = Math.min(newVolume, 100);
		else
			//просто устанавливаем признак того, что двигло будет использовать настройку системы
			this.volume = -1;
		return true;
	}
	
	//возвращает громкость,
	//в случае, когда громкость не изменена, возвращает значение 100 (высшая громкость)
	public final int getVolume() {
		int defaultVolume = 100;
		// Only -1 maps to 100; 0 is returned as 0.
		return this.volume == -1? defaultVolume : this.volume;
	}
	
	//проверяет параметры класса на равенство
	@Override
	public boolean equals(Object obj) {
		//одинаковы ли данные классов?
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		TtsSettings tsObject = (TtsSettings)obj;
		// context is not compared. NO_DRIVER and NO_VOICE are matched by reference, so an equal
		// string held in a different object counts as a named value.
		if(!matchesDriver(tsObject.driver))
			return false;
		//дополним класс проверкой значений на NO_VOICE
		if(TtsService.NO_VOICE == voice && TtsService.NO_VOICE != tsObject.voice)
			return false;
		if(TtsService.NO_VOICE != voice && TtsService.NO_VOICE == tsObject.voice)
			return false;
		if(TtsService.NO_VOICE != voice && TtsService.NO_VOICE != tsObject.voice) {
			//все ок, все строки
			if(!voice.equals(tsObject.voice))
				return false;
		}
		// дальше уже дело техники
		if(rate != tsObject.rate)
			return false;
		if(pitch != tsObject.pitch)
			return false;
		if(volume != tsObject.volume)
			return false;
		if(stream != tsObject.stream)
			return false;
		return true;
	}
	
	//равные по equals настройки дают одинаковый хэш
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {driver, voice, rate, pitch, volume, stream});
	}
	
	//существует для удобства
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("Driver: ").append(driver).append(", ");
		res.append("Voice: ").append(voice).append(", ");
		res.append("Rate: ").append(rate).append(", ");
		res.append("Pitch: ").append(pitch).append(", ");
		res.append("Volume: ").append(volume).append(", ");
		res.append("Stream: ").append(stream);
		return res.toString();
	}
	
	//проверяет совпадение двигла с заданным
	//два NO_DRIVER считаются совпадающими, NO_DRIVER и заданное двигло - нет
	public final boolean matchesDriver(String checkDriver) {
		// Two NO_DRIVER constants match each other. Named drivers are compared by text.
		if(this.driver == TtsService.NO_DRIVER && checkDriver != TtsService.NO_DRIVER)
			return false;
		if(this.driver != TtsService.NO_DRIVER && checkDriver == TtsService.NO_DRIVER)
			return false;
		if(this.driver != TtsService.NO_DRIVER && checkDriver != TtsService.NO_DRIVER && !this.driver.equals(checkDriver))
			return false;
		return true;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(driver);
		dest.writeString(voice);
		dest.writeInt(rate);
		dest.writeInt(pitch);
		dest.writeInt(volume);
		dest.writeInt(stream);
	}
	//копирование настроек (аналог присвоения)
	public final boolean copyFrom(TtsSettings source) {
		if(source == null)
			return false;
		// Fields are copied directly, bypassing the setters, so no clamping is redone. This
		// object's context is kept.
		this.driver = source.driver;
		this.voice = source.voice;
		this.rate = source.rate;
		this.pitch = source.pitch;
		this.volume = source.volume;
		this.stream = source.stream;
		return true;
	}
	
}
