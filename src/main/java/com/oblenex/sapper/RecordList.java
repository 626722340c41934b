package com.oblenex.sapper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Best times for one level, together with its board size. records holds Record objects, re-sorted
 * by RecordComparator after each add.
 */
public final class RecordList {
    ArrayList records = new ArrayList();                    // записи
    int rows = 0;                                                                  // количество рядов
    int columns = 0;                                                               // количество ячеек в ряду
    String levelName;                                                              // имя уровня
    int mineCount = 0;                                                             // количество минных ячеек
    int highlightIndex = -1;                                                       // позиция полосы подсветки
    boolean recordAdded = false;                                                   // указывает, была ли добавлена запись


    public RecordList(String name, int rows, int columns, int mines) {
        levelName = name;
        this.rows = rows;
        this.columns = columns;
        mineCount = mines;
    }

    // добавляет запись и возвращает её позицию после сортировки
    public final int addRecord(Record record) {
        // A null record returns -1 and leaves the list unchanged.
        if (record == null) {
            return -1;
        }
        else {
            records.add(record);
            // сортировка
            Collections.sort(records, new RecordComparator());
            // The loop has no bound; it always ends because the record just added is in the list
            // and equals itself.
            for (int index = 0; ; index++) {
                if (!((Record) records.get(index)).equals(record)) {
                    continue;
                }
                return index;
            }
        }
    }

    // обрезает список до index записей и возвращает первую удалённую
    public final Record takeRecordAt(int index) {
        // An index at or past the size returns null and removes nothing. Example: with 11 entries
        // and index 10, the first 10 are kept and the 11th is returned.
        if (records.size() <= index) {
            return null;
        }
        Record record = (Record) records.get(index);
        while (records.size() > index) {
            records.remove(records.size() - 1);
        }
        return record;
    }

}
