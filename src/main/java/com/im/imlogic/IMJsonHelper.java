package com.im.imlogic;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON helpers. Both return null on any failure instead of throwing.
 */
public final class IMJsonHelper {
    // Top-level keys of a JSON object; nested objects and arrays are kept as their JSON text.
    public static Map<String, String> toStringKVMap(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(json);
            Map<String, String> kvs = new HashMap<String, String>();
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String key = it.next();
                kvs.put(key, String.valueOf(jo.get(key)));
            }
            return kvs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T modelFromJson(String json, Class<T> cls) {
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
