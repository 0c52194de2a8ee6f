/*
 * Records a flow's id, content and time, but turns only the flow id into JSON.
 */
package com.talvonix.android;

import org.json.JSONException;
import org.json.JSONObject;

class Flow {

    private String TAG = getClass().getName();

    int flowId = 0;
    String content = "";
    long time = 0;


    /**
     * content and time are not sent; the result holds the single key flowId.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("flowId", flowId);

        } catch (JSONException e) {
            LogUtils.e(TAG, "Fail to create jsonSession",e );
        }
        return obj;
    }
}
