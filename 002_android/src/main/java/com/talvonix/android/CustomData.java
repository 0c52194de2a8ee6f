/*
 * Holds five custom string values and turns them into one JSON object with snake_case keys, for
 * example customOne under "custom_one".
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomData {

    /**
     * Each field starts empty, so an unset value is sent as "" rather than left out.
     */
    String customOne = "";
    String customTwo = "";
    String customThree = "";
    String customFour = "";
    String customFive = "";
    private String tag = CustomData.class.getName();

    JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("custom_one", customOne);
            jsonObj.put("custom_two", customTwo);
            jsonObj.put("custom_three", customThree);
            jsonObj.put("custom_four", customFour);
            jsonObj.put("custom_five", customFive);

        } catch (JSONException e) {
            TalvoNixLogger.logException(tag, "Fail to create Custom json", e);
        }
        return jsonObj;
    }

}
