// Replacement for the app's missing JSON handler base class: turns a server reply into a bean.
package com.anjoyo.base;

import org.json.JSONObject;

public abstract class BaseJSONObjectHandler {
	public abstract Object parseJSON(JSONObject json);
}
