package com.talvonix.android;

import org.json.JSONObject;

/**Listener for a server response.*/
public interface ResponseListener {
    /**Invokes the response.
     *
     * @param statusCode status code of the request
     * @param result parsed response body*/
    public void onResponse(int statusCode, JSONObject result);


}
