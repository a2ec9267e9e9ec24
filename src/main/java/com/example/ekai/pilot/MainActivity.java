package com.example.ekai.pilot;

import android.app.Activity;
import android.os.Bundle;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.http.Api;

public class MainActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.activity_main);
        Api.setContext(this);
    }
}
