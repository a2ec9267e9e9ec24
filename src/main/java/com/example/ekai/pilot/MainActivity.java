/*
 * Shows the activity_main layout with no title bar and passes this Activity to Api.setContext when
 * it is created.
 */
package com.example.ekai.pilot;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.http.Api;

public class MainActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        Api.setContext(this);
    }
}
