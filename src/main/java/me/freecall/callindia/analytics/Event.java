/*
 * Collects event fields in a map tagged with the event name under func, and send hands the whole
 * map to AccountManager.sendParams; subclasses must call init before any put, since it creates the
 * map.
 */
package me.freecall.callindia.analytics;

import java.util.HashMap;
import java.util.Map;

import me.freecall.callindia.core.AccountManager;

public class Event {
    protected String name;
    protected Map<String, Object> params;

    protected void init(String name){
        this.name = name;
        params = new HashMap<>();
        this.params.put("func", this.name);
    }

    protected void put(String key, int value){
        params.put(key, value);
    }

    protected void put(String key, String value){
        params.put(key, value);
    }

    /**
     * Booleans are stored as the ints 1 or 0, so true is sent as 1.
     */
    protected void put(String key, boolean value){
        int val = value ? 1 : 0;
        params.put(key, val);
    }

    public void send(){
        AccountManager.peekInstance().sendParams(params);
    }
}
