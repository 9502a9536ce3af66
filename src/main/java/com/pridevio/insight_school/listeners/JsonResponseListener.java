/*
 * Callback for a JSON request's raw reply text; JsonPostTask passes null when the request failed.
 */
package com.pridevio.insight_school.listeners;

public interface JsonResponseListener {

    void onResponse(String response);
}
