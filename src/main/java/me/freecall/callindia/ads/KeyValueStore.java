/*
 * Holds one process-wide map that passes objects between components, for example a native ad and
 * its close listener. Reads and writes are synchronized. peekInstance returns null until
 * getInstance creates the store.
 */
package me.freecall.callindia.ads;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {

    protected static KeyValueStore instance;

    protected Map<String, Object> store;

    protected KeyValueStore()
    {
        store = new HashMap<>();
    }

    public static KeyValueStore getInstance()
    {
        if(instance == null)
        {
            instance = new KeyValueStore();
        }
        return instance;
    }

    public static KeyValueStore peekInstance()
    {
        return instance;
    }

    public synchronized void put(String key, Object value)
    {
        store.put(key, value);
    }

    public synchronized Object get(String key)
    {
        return store.get(key);
    }

}
