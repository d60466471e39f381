package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class CountDescComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Map.Entry entry = (Map.Entry) first;
        Map.Entry entry2 = (Map.Entry) second;
        // Orders map entries by Integer value, largest first.
        int n = (Integer) entry2.getValue();
        return n - (Integer) entry.getValue();
    }
}
