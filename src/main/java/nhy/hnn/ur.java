package nhy.hnn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small bounded cache of decoded strings, dropping the oldest entry past its size.
 */
public class ur {

    private final Map<Object, Object> map;

    public ur(final int size) {
        map = new LinkedHashMap<Object, Object>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > size;
            }
        };
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, value);
    }
}
