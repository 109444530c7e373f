/*
 * Keeps every finished call record in memory and mirrors the whole list to call_history.json in
 * the app's files directory. init builds the single instance and reads the file once; getInstance
 * returns null until init has run. Each add or delete rewrites the complete file from the
 * in-memory list, and the public methods synchronize on the instance so a change and its rewrite
 * do not interleave with another call. Reads filter by account and sort newest first without
 * touching the file.
 */
package me.freecall.callindia.history;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Call history of all accounts, kept as a JSON array in the app's files directory.
 */
public class CallHistory {
    /**
     * Set by the first init; later init calls keep it and ignore their context.
     */
    protected static CallHistory instance;
    protected File file;
    protected List<CallRecord> records = new ArrayList<>();

    protected CallHistory(Context context) {
        file = new File(context.getFilesDir(), "call_history.json");
        load();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CallHistory(context);
        }
    }

    public static CallHistory getInstance() {
        return instance;
    }

    /**
     * Records are stored and saved in insertion order; sorting happens only when they are read.
     */
    public synchronized void add(CallRecord record) {
        records.add(record);
        save();
    }

    /**
     * The records of one account, newest first.
     */
    public synchronized List<CallRecord> getRecords(String uid) {
        // uid must not be null, since equals is called on it.
        List<CallRecord> list = new ArrayList<>();
        for (CallRecord r : records) {
            if (uid.equals(r.uid)) {
                list.add(r);
            }
        }
        Collections.sort(list, new Comparator<CallRecord>() {
            @Override
            public int compare(CallRecord a, CallRecord b) {
                // b is compared before a, giving newest first: start times 100 and 200 come out as
                // 200, 100.
                return Long.compare(b.startTime, a.startTime);
            }
        });
        return list;
    }

    /**
     * Matches on number and country code only, so the records of every account for that number are
     * removed; TextUtils.equals treats two null codes as equal.
     */
    public synchronized void deleteRecords(String number, String countryCode) {
        List<CallRecord> kept = new ArrayList<>();
        for (CallRecord r : records) {
            if (!(number.equals(r.phoneNumber) && TextUtils.equals(countryCode, r.countryCode))) {
                kept.add(r);
            }
        }
        records = kept;
        save();
    }

    /**
     * A missing file leaves the list empty.
     */
    protected void load() {
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                // read may return fewer bytes than asked, so the loop keeps reading until the
                // buffer is full or the stream ends.
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            in.close();
            // Only the n bytes actually read are decoded.
            JSONArray array = new JSONArray(new String(data, 0, n, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                CallRecord r = new CallRecord();
                // Missing keys read back as "" for strings and 0 for numbers.
                r.uid = obj.optString("uid");
                r.phoneNumber = obj.optString("phone_number");
                r.endState = obj.optInt("end_state");
                r.endCode = obj.optInt("end_code");
                r.callTime = obj.optInt("call_time");
                r.startTime = obj.optLong("start_time");
                r.countryCode = obj.optString("country_code");
                r.countryName = obj.optString("country_name");
                records.add(r);
            }
        } catch (IOException | JSONException e) {
            // A bad file leaves whatever records were added before the error.
            e.printStackTrace();
        }
    }

    /**
     * On failure the in-memory list keeps the change while the file may still hold the previous
     * state.
     */
    protected void save() {
        try {
            JSONArray array = new JSONArray();
            for (CallRecord r : records) {
                JSONObject obj = new JSONObject();
                // With org.json, putting a null value removes the key, so null fields are left out
                // of the file and read back as "".
                obj.put("uid", r.uid);
                obj.put("phone_number", r.phoneNumber);
                obj.put("end_state", r.endState);
                obj.put("end_code", r.endCode);
                obj.put("call_time", r.callTime);
                obj.put("start_time", r.startTime);
                obj.put("country_code", r.countryCode);
                obj.put("country_name", r.countryName);
                array.put(obj);
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
