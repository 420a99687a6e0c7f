package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Returns null for null text or text that is not a JSON object.
	 */
	public static JSONObject parse(String json) {
		if (json == null)
			return null;
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
