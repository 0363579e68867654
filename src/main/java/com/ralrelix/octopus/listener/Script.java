/*
 * A callback that receives a service answer's result code, message and JSON object.
 */
package com.ralrelix.octopus.listener;

import org.json.JSONObject;

/**
 * Answer of a service call; result "-1" when the service could not be reached.
 */
public interface Script {
	boolean onResult(String result, String message, JSONObject obj);
}
