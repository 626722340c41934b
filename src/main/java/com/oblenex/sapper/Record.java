/*
 * Holds one finished game's result: when it ended and how long it took. Two records are equal only
 * when both values match, which lets RecordList find a record again after sorting.
 */
package com.oblenex.sapper;

public final class Record {
    long timestamp = 0;                                                            // время окончания игры
    long elapsedTime = 0;                                                          // время, прошедшее с начала игры на уровне


    public Record(long time, long delta) {
        timestamp = time;
        elapsedTime = delta;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null) {
            if (this == obj) {
                return true;
            }
            else if (getClass().isAssignableFrom(obj.getClass())) {
                Record record = (Record) obj;
                return (elapsedTime == record.elapsedTime) && (timestamp == record.timestamp);
            }
        }
        return false;
    }

}
