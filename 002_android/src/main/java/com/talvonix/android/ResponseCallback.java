/*
 * Receives the status code and the JSON reply of a server request.
 */
package com.talvonix.android;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(int statusCode, JSONObject response);
}
