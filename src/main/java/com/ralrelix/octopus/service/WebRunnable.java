/*
 * Runs one prepared request: it sends the request to base plus url, then hands the JSON response
 * to the WebHandler method that matches the listener's runtime type. The setters must be called
 * before run, as WebBinder.newWebRunnable does, because run reads url, script and key. The request
 * happens on whichever thread executes run, and listener callbacks come later on the handler's
 * thread.
 */
package com.ralrelix.octopus.service;

import android.util.Log;

import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.pdm.net.WebRequest;

import org.json.JSONObject;

public class WebRunnable implements Runnable {
    private String base, url, key;
    private WebRequest request;
    private WebHandler handler;
    private Script script;
    /**
     * Fixed at construction; when true, run uses SpecialHandle instead of handle.
     */
    private boolean isSpecial;

    public WebRunnable(String base, WebRequest request, WebHandler handler) {
        this.base = base;
        this.request = request;
        this.handler = handler;
    }

    public WebRunnable(String base, WebRequest request, WebHandler handler, boolean isSpecial) {
        this.base = base;
        this.request = request;
        this.handler = handler;
        this.isSpecial = isSpecial;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Runnable.run method: performs the request and dispatches the result
     */
    public void run() {
        if (isSpecial) {
            JSONObject obj = request.postObject(base + url);
            SpecialHandle(obj);
        } else {
            JSONObject obj = request.postObject(base + url);
            handle(obj);
        }

    }

    /**
     * handle result
     */

    private void handle(JSONObject obj) {
        // The first matching check wins, so a listener of more than one kind is treated as the
        // earlier kind. A null script matches no branch, and the response is dropped.
        if (script instanceof PageScript) {
            handler.postPage(obj, (PageScript) script, key);

        } else if (script instanceof ArrayScript) {
            handler.postArray(obj, (ArrayScript) script, key);

        } else if (script instanceof ObjectScript) {
            handler.postObject(obj, (ObjectScript) script);

        } else if (script instanceof Script) {
            handler.postNormal(obj, script);
        }
    }

    private void SpecialHandle(JSONObject obj) {
        if (obj != null) {
            // The response is logged only when one came back.
            Log.i("WebRunnable", obj.toString());
        }
        if (script instanceof PageScript) {
            // Only page listeners are treated differently on the special path; every other kind is
            // dispatched as in handle.
            handler.postSpecialPage(obj, (PageScript) script, key);

        } else if (script instanceof ArrayScript) {
            handler.postArray(obj, (ArrayScript) script, key);

        } else if (script instanceof ObjectScript) {
            handler.postObject(obj, (ObjectScript) script);

        } else if (script instanceof Script) {
            handler.postNormal(obj, script);
        }
    }
}
