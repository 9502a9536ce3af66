/*
 * Supplies the portal base URL, letting a stored setting override the built-in resource address.
 */
package com.pridevio.insight_school;

import android.content.Context;

public class AppConfig {

    private final Context context;

    public AppConfig(Context context) {
        this.context = context;
    }

    // The school portal's base URL: the "base_url" setting, else the built-in address
    public String getBaseUrl() {
        // Read again on each call, so a value committed later takes effect at once.
        return context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE)
                .getString("base_url", context.getString(R.string.base_url));
    }
}
