package com.oblenex.sapper;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the level list in memory. load replaces it from one of two files chosen by bdMode, and
 * save writes it back.
 */
public final class StatisticsManager {
	
	//класс статистики
	//отвечает за все чтения и записи статистики на диск

	//Context помогает получить данные из ресурса и т.д.
	Context context;
	//папка на карте памяти, в которую все пишет
	private File storageDir = null;
	/**
	 * Holds RecordList objects. load lowercases level names so that the exact comparison in
	 * findLevel matches them.
	 */
	private ArrayList levels = new ArrayList();
	int selectedIndex = -1;
	Record lastRecord = null;

	//просто сохраняет для дальнейшего использования объект Context,
	//открывает для себя папку на карте памяти (если не открывается, папка остается null)
	public StatisticsManager(Context context) {
		// If storage is not mounted or the folder cannot be created, storageDir stays null. Every
		// read and write below then does nothing and reports failure.
		this.context = context;
        selectedIndex = -1;
        lastRecord = null;
		//выясняет, смонтировано ли хранилище в каталоге, имеющем путь getExternalStorageDirectory()
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//получает папку на карте памяти
			storageDir = new File(Environment.getExternalStorageDirectory(), "BlindDroidMinesweeper");
			//такой папки еще не существует, поэтому создадим ее
			if(!storageDir.exists())
				if(!storageDir.mkdir())
					//не удалось создать папку, все сбросим
					storageDir = null;
		}
	}
	
	//записывает данные во внешний файл в папке приложения на карте памяти
	//возвращает, отработал ли метод полностью без проблем
	private boolean writeFile(String filename, String data) {
		// Returns false when storage is missing or any exception occurs. FileWriter truncates, so
		// the file is overwritten, not appended to.
		boolean res = false;
		if(storageDir != null)
			try {
				//создаем объект File с путем filename в папке storageDir (папка и т.д. уже готова вся)
				File file = new File(storageDir, filename);
				//с помощью BufferedWriter'а пишем в файл (закрывается и при ошибке записи)
				try(BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
					writer.write(data);
				}
				res = true;
			}
			catch(Exception e) { }
		return res;
	}
	
	//читает данные из внешнего файла в папке приложения на карте памяти
	//возвращает прочитанное содержимое файла (в случае ошибки - то, что успели прочитать)
	//или null, если папка недоступна
	private String readFile(String filename) {
		// Line breaks are dropped, so the text comes back joined into one line. A missing file
		// yields an empty string, not null.
		StringBuilder res = new StringBuilder();
		String line = null;
		if(storageDir == null)
			//папка недоступна
			return null;
		try {
			//создаем объект File с путем filename в папке storageDir
			File file = new File(storageDir, filename);
			//с помощью BufferedReader'а читаем файл
			try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
				while(true) {
					line = reader.readLine();
					if(line == null)
						//дошли до конца файла
						break;
					//просто записываем содержимое файла во внутренний String
					res.append(line);
				}
			}
		}
		catch(Exception e) { }
		return res.toString();
	}
	
	//поиск уровня
	final RecordList findLevel(String levelName) {
		//перебор всех уровней в списке в поисках именно этого
		if(levels.isEmpty() || levelName == null || levelName.isEmpty())
			return null;
		// The match is exact and case-sensitive. Names stored by load are already lowercase.
		Iterator iterator = levels.iterator();
		RecordList level;
		while(iterator.hasNext()) {
			level = (RecordList)iterator.next();
			if(level.levelName.equals(levelName))
				return level;
		}
		return null;
	}
	
	//добавление/замена уровня
	final void addLevel(RecordList levelData) {
		int levelIndex;
		String levelName = levelData.levelName;
		// Matching here ignores case. A level whose name differs only in case replaces the
		// existing entry at the same position, keeping the list order.
		if(!levels.isEmpty() && levelName != null && !levelName.isEmpty()) {
			//поиск уровня в списке
			for(levelIndex = 0; levelIndex < levels.size(); levelIndex++)
				if(((RecordList)levels.get(levelIndex)).levelName.equalsIgnoreCase(levelName))
					break;
			if(levelIndex == levels.size())
				levelIndex = -1;
		}
		else
			levelIndex = -1;
		if(levelIndex >= 0)
			//замена уровня в списке
			levels.set(levelIndex, levelData);
		else
			//добавление уровня в список
			levels.add(levelData);
	}
	
	//чтение данных из файла
	//возвращает true, если данные прочитаны до конца без ошибок
	@SuppressWarnings("null")
	final boolean load(boolean bdMode) {
		boolean finished = false;
		RecordList levelObject = null;
		Record recordObject = null;
		int eventType;
		String tagName = null;
		// The list is cleared before reading, so a missing or empty file leaves no levels in
		// memory.
		levels.clear();
		//попытка прочитать файл из папки приложения на карте памяти
		String data = readFile(bdMode? "statistics-bdmode.xml" : "statistics.xml");
		if(data == null || data.isEmpty())
			//файл не найден или пуст
			return false;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			//сразу читаем данные из памяти
			parser.setInput(new StringReader(data));
			//цикл обработки XML
			//будет работать до падения метода next() или до достижения конца данных
			//также к выходу принудительно привязана переменная finished
			while(!finished) {
				// next() is called only at the bottom of the loop, so the first pass sees
				// START_DOCUMENT. A parse error jumps to the catch and returns false, keeping the
				// levels added so far.
				eventType = parser.getEventType();
				switch(eventType) {
					//начало данных (не тег)
					case XmlPullParser.START_DOCUMENT:
						break;
					//конец данных (не тег)
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
						
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						if(tagName.equalsIgnoreCase("level")) {
							//получение параметров уровня
							String levelName = parser.getAttributeValue(null, "name");
							// Missing or non-numeric sizes become 0 and reject the level. Its
							// records are then skipped because levelObject is null.
							int rows = IntParser.parseIntOrDefault(parser.getAttributeValue(null, "rows"), 0);
							int cols = IntParser.parseIntOrDefault(parser.getAttributeValue(null, "cols"), 0);
							int mines = IntParser.parseIntOrDefault(parser.getAttributeValue(null, "mines"), 0);
							if(levelName != null && !levelName.isEmpty()
								&& rows > 0 && cols > 0 && mines > 0) {
								levelName = levelName.toLowerCase(Locale.ENGLISH);
								// The list was cleared at the start, so this only finds a level
								// repeated earlier in the same file. New records are appended to
								// that same object.
								levelObject = findLevel(levelName);
								if(levelObject == null)
									levelObject = new RecordList(levelName, rows, cols, mines);
							}
							else
								levelObject = null;
						}
						else if(tagName.equalsIgnoreCase("record") && levelObject != null) {
							long date = 0L;
							try {
								// A missing or non-numeric date gives 0, which drops the record.
								date = Long.parseLong(parser.getAttributeValue(null, "date"));
							}
							catch(Exception e) { }
							//время рекорда будет прочитано из текста тега
							if(date > 0L)
								recordObject = new Record(date, 0L);
							else
								recordObject = null;
						}
						break;
					case XmlPullParser.TEXT:
						// recordObject is set only by a valid record start tag, so text anywhere
						// else is ignored.
						if(recordObject != null) {
							long timeout = 0L;
							try {
								// Surrounding whitespace makes parseLong fail, so the text must be
								// the bare number, e.g. 42000. A zero, negative or unparsable
								// value drops the record.
								timeout = Long.parseLong(parser.getText());
							}
							catch(Exception e) { }
							if(timeout > 0L)
								recordObject.elapsedTime = timeout;
							else
								recordObject = null;
						}
						break;
					//конец тега
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						// A record is stored only when its end tag closes while a level is open
						// and its time was valid.
						if(tagName.equalsIgnoreCase("record")
							&& levelObject != null && recordObject != null) {
							//тег окончания рекорда
							levelObject.addRecord(recordObject);
							recordObject = null;
						}
						else if(tagName.equalsIgnoreCase("level") && levelObject != null) {
							//тег окончания уровня
							addLevel(levelObject);
							levelObject = null;
						}
						break;
					default:
						break;
				}
				//перенос на следующий тег
				parser.next();
			}
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}
	
	//запись данных в файл
	final boolean save(boolean bdMode) {
		String filename;
		//проверяет, есть ли список уровней
		if(this.levels == null)
			//нет
			return false;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			//пока все делаем в оперативной памяти
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// The whole document is built in a StringWriter. It is handed to writeFile in one call
			// only after the tree is complete.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "statistics");
			//сохраняет дату создания файла
			long currentTime = System.currentTimeMillis();
			// The root date is the save time. load does not read it.
			serializer.attribute(null, "date", String.valueOf(currentTime));
			Iterator levelsIterator = this.levels.iterator();
			RecordList level;
			Iterator recordsIterator;
			Record record;
			while(levelsIterator.hasNext()) {
				level = (RecordList)levelsIterator.next();
				serializer.startTag(null, "level");
				//сохранить имя уровня и его размерности
				serializer.attribute(null, "name", level.levelName);
				serializer.attribute(null, "rows", String.valueOf(level.rows));
				serializer.attribute(null, "cols", String.valueOf(level.columns));
				serializer.attribute(null, "mines", String.valueOf(level.mineCount));
				int index = 0;
				//перебор записей в уровне
				recordsIterator = level.records.iterator();
				while(recordsIterator.hasNext()) {
					record = (Record)recordsIterator.next();
					//сохранение рекорда
					serializer.startTag(null, "record");
					//просто время записи
					serializer.attribute(null, "date", String.valueOf(record.timestamp));
					//номер места рекорда
					index++;
					// load ignores the place attribute. Records are read back in file order.
					serializer.attribute(null, "place", String.valueOf(index));
					//сохраним также время, проведенное на уровне
					serializer.text(String.valueOf(record.elapsedTime));
					serializer.endTag(null, "record");
				}
				serializer.endTag(null, "level");
			}
			serializer.endTag(null, "statistics");
			serializer.endDocument();
			// Same file names as load, so bdMode must match between the two calls.
			filename = bdMode? "statistics-bdmode.xml" : "statistics.xml";
			//теперь пишем данные в файл
			if(!writeFile(filename, writer.toString()))
				return false;
		}
		catch(Exception e) { return false; }
		return true;
	}
	
}
