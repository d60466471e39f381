/*
 * Orders map entries by their Integer values, largest first, by subtracting the first entry's
 * value from the second's.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class CountDescComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Map.Entry firstEntry = (Map.Entry) first;
        Map.Entry secondEntry = (Map.Entry) second;
        return (Integer) secondEntry.getValue() - (Integer) firstEntry.getValue();
    }
}
