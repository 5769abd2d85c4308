/*
 * Parses JSON into the given class with Gson. Gson's parse errors are rethrown as org.json's
 * JSONException, so callers handle a single checked type.
 */
package com.mellemex.cloud.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;

public class JSONHelper {

	public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
		try {
			return new Gson().fromJson(json, clazz);
		} catch (JsonParseException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
