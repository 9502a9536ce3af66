/*
 * Common screen base that builds an AppConfig in onCreate, so subclasses can use appConfig only
 * after calling super.onCreate; before that it is null.
 */
package com.pridevio.insight_school;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected AppConfig appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = new AppConfig(this);
    }
}
