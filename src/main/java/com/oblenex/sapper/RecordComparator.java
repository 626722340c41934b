/*
 * Orders records by elapsed time ascending, puts later timestamps first on ties, and returns 0
 * only when both fields match.
 */
package com.oblenex.sapper;

import java.util.Comparator;

// по возрастанию времени игры, при равенстве - более поздние записи первыми
public final class RecordComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        Record record1 = (Record) obj1;
        Record record2 = (Record) obj2;
        // Starts at 1, meaning record1 sorts after record2. For example, with both times at 5000
        // and timestamps 10 and 20, the result stays 1, so the newer record comes first.
        int result = 1;
        if (record1.elapsedTime <= record2.elapsedTime) {
            if (record1.elapsedTime < record2.elapsedTime) {
                result = -1;
            }
            else if (record1.timestamp >= record2.timestamp) {
                result = (record1.timestamp > record2.timestamp) ? -1 : 0;
            }
        }
        return result;
    }
}
