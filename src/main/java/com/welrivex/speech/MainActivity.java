/*
 * Demo screen that binds to AudioRecordService and drives it from two buttons: start scores a
 * fixed word list and cancel stops the evaluation. Binding is asynchronous, so onClick ignores
 * taps until the connection callback has stored the binder and registered a callback. That
 * callback only logs the service's events.
 */
package com.welrivex.speech;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jalralin.soe.R;
import com.tencent.cloud.soe.log.AAILogger;

public class MainActivity extends Activity implements View.OnClickListener {
    private Button start;
    private Button cancel;
    private AudioRecordService.AudioRecordBinder mBinder;
    /**
     * Set true only in onServiceConnected and false on disconnect, so onClick does nothing before
     * the service is connected.
     */
    private boolean isBound = false;

    // 评测文本
    private String testText = "apple|banana|book|car|cat|chair|cup|dog|door|egg|fish|flower|hat|house|key|milk|phone|pen|shoes|shirt|sun|table|tree|tv|water|bag|bed|bike|box|clock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AAILogger.enableDebug(); // enable debug log

        // Set your main interface
        setContentView(R.layout.activity_oral);

        start = findViewById(R.id.startBtn);
        cancel = findViewById(R.id.cancelBtn);

        start.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Bind to service
        Intent intent = new Intent(this, AudioRecordService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
        // serviceConnection, not from this call.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the binding in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public void onClick(View view) {
        if (!isBound) return;

        int id = view.getId();
        if (id == R.id.startBtn) {
            mBinder.getService().startRecording(testText);
        } else if (id == R.id.cancelBtn) {
            mBinder.getService().stopRecording();
        }
    }

    // ServiceConnection for service binding
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (AudioRecordService.AudioRecordBinder) service;
            isBound = true;
            // Registering on every connection replaces any callback the service held, so only this
            // screen receives events after this point.
            mBinder.getService().setCallback(callback);
            Log.d("MainActivity", "Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbindService. The service can
            // then no longer be reached until it reconnects.
            mBinder = null;
            isBound = false;
            Log.d("MainActivity", "Service Disconnected");
        }
    };

    // Callback implementation
    private final AudioRecordService.AudioRecordCallback callback = new AudioRecordService.AudioRecordCallback() {
        @Override
        public void onRecordingStarted() {
            Log.e("MainActivity", "Recording Started");
        }

        @Override
        public void onRecordingStopped() {
            Log.e("MainActivity", "Recording Stopped");
        }

        @Override
        public void onRecordingResult(String result) {
            Log.e("MainActivity", result);
        }
    };
}
