/*
 * Holds five free-form custom strings and converts them into a JSON object keyed custom_one
 * through custom_five.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

public class MiscCustomData {

    /**
     * Fields default to empty strings, so unset values still appear in the JSON as "".
     */
    String customOne = "";
    String customTwo = "";
    String customThree = "";
    String customFour = "";
    String customFive = "";

    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("custom_one",customOne);
            obj.put("custom_two",customTwo);
            obj.put("custom_three",customThree);
            obj.put("custom_four",customFour);
            obj.put("custom_five",customFive);
        } catch (JSONException e) {
            Logger.logException("fail to create miscust json",e);
        }
        return obj;
    }
}
