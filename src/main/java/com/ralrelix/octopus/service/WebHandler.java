/*
 * Turns a finished JSON response into listener callbacks on the handler's looper thread, with one
 * post method per listener kind. Each posted task first reports result and message through
 * onResult. A null response is reported as result "-1" with a null message and a null object, and
 * nothing else is called. For list responses, the boolean returned by onResult decides whether
 * items are delivered. The key selects the array: "data" reads the top-level data array, and any
 * other key reads that field inside the data object.
 */
package com.ralrelix.octopus.service;

import android.os.Handler;
import android.util.Log;

import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.pdm.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No looper is passed to the Handler constructor, so the handler binds to the looper of the
 * constructing thread, which must have one.
 */
public class WebHandler extends Handler {
    /**
     * post pageScript with ui process
     */
    public void postPage(final JSONObject obj, final PageScript script, final String key) {
        // Posting moves the callbacks onto the handler's thread; the arguments are final so the
        // task can read them when it runs later.
        post(new Runnable() {
            public void run() {
                if (obj == null) {
                    script.onResult("-1", null, obj);
                } else {
                    String result = Util.getString(obj, "result");
                    String message = Util.getString(obj, "message");
                    boolean r = script.onResult(result, message, obj);
                    // Paging fields are reported whatever onResult returned, and always before any
                    // items.
                    script.onPage(Util.getInt(obj, "current"), Util.getInt(obj, "pagesize"), Util.getInt(obj, "count"), Util.getInt(obj, "pageNum"));
                    // Items are delivered only when onResult returns true.
                    if (r) {
                        JSONArray array = null;
                        if (key.equals("data")) {
                            array = Util.getJsonArray(obj, "data");
                        } else {
                            // For key "channel_brief_infos" this reads data.channel_brief_infos.
                            array = Util.getJsonArray(Util.getJsonObject(obj, "data"), key);
                        }
                        // A missing or empty array produces no onItem call. Otherwise each call
                        // gets the index and the total, for example 0 of 10 through 9 of 10.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject item = Util.getJsonObject(array, i);
                                script.onItem(i, array.length(), item);
                            }
                        }
                    }
                }
            }
        });
    }

    public void postSpecialPage(final JSONObject obj, final PageScript script, final String key) {
        post(new Runnable() {
            public void run() {
                if (obj == null) {
                    script.onResult("-1", null, obj);
                } else {
                    // Logs the whole raw response at info level.
                    Log.i("WebHandler", obj.toString());
                    String result = Util.getString(obj, "result");
                    String message = Util.getString(obj, "message");
                    boolean r = script.onResult(result, message, obj);
                    script.onPage(Util.getInt(obj, "current"), Util.getInt(obj, "pagesize"), Util.getInt(obj, "count"), Util.getInt(obj, "pageNum"));
                    if (r) {
                        // The special object is tagged with isSpecial true and delivered first as
                        // onItem(0, 0, o). When the list is non-empty, listeners therefore see
                        // index 0 twice and must tell the two apart by the flag or by the total of
                        // 0.
                        JSONObject o = Util.getJsonObject(obj, "special");
                        if (o != null) {
                            Util.putBoolean(o, "isSpecial", true);
                            script.onItem(0, 0, o);
                        }
                        JSONArray array = null;
                        if (key.equals("data")) {
                            array = Util.getJsonArray(obj, "data");
                        } else {
                            array = Util.getJsonArray(Util.getJsonObject(obj, "data"), key);
                        }
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject item = Util.getJsonObject(array, i);
                                script.onItem(i, array.length(), item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * post objectScript with ui process
     */
    public void postObject(final JSONObject obj, final ObjectScript script) {
        post(new Runnable() {
            public void run() {
                if (obj == null) {
                    script.onResult("-1", null, obj);
                } else {
                    String result = Util.getString(obj, "result");
                    String message = Util.getString(obj, "message");
                    boolean r = script.onResult(result, message, obj);
                    // Only the data object is delivered, once, and only when onResult returns
                    // true.
                    if (r) {
                        script.onItem(Util.getJsonObject(obj, "data"));
                    }
                }
            }
        });
    }

    /**
     * post script with ui process, result only
     */
    public void postNormal(final JSONObject obj, final Script script) {
        post(new Runnable() {
            public void run() {
                if (obj == null) {
                    script.onResult("-1", null, obj);
                } else {
                    String result = Util.getString(obj, "result");
                    String message = Util.getString(obj, "message");
                    // The return value of onResult is ignored, since there is nothing further to
                    // deliver.
                    script.onResult(result, message, obj);
                }
            }
        });
    }

    /**
     * post listScript with ui process
     */
    public void postArray(final JSONObject obj, final ArrayScript script, final String key) {
        post(new Runnable() {
            public void run() {
                if (obj == null) {
                    script.onResult("-1", null, obj);
                } else {
                    String result = Util.getString(obj, "result");
                    String message = Util.getString(obj, "message");
                    boolean r = script.onResult(result, message, obj);
                    if (r) {
                        JSONArray array = null;
                        if (key.equals("data")) {
                            array = Util.getJsonArray(obj, "data");
                        } else {
                            array = Util.getJsonArray(Util.getJsonObject(obj, "data"), key);
                        }
                        // Unlike postPage, there is no length check, but an empty array still
                        // yields no onItem calls because the loop body never runs.
                        if (array != null) {
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject item = Util.getJsonObject(array, i);
                                script.onItem(i, array.length(), item);
                            }
                        }
                    }
                }
            }
        });
    }
}
