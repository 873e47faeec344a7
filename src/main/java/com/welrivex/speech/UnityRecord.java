package com.welrivex.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Wrapper for callers that cannot bind themselves. It binds on construction and holds back one
 * start until the service connects.
 */
public class UnityRecord {
    private AudioRecordService.AudioRecordBinder mBinder;
    private boolean isBound = false;
    private final AudioRecordService.AudioRecordCallback callback;
    /**
     * Holds at most one text. A later call before connection replaces the earlier one.
     */
    private String pendingEvaText = null;  // Used to store the pending evaText

    private int _appId = 0;
    private String _secretID = "YOUR_SECRET_ID";
    private String _secretKey = "YOUR_SECRET_KEY";

    public UnityRecord(Context context, AudioRecordService.AudioRecordCallback callback, int appId,String secretID,String secretKey) {
        Log.e("UnityRecord", "UnityRecord: constructor ，_appId："+appId+",_secretID:"+secretID);
        this._appId = appId;
        this._secretID = secretID;
        this._secretKey =secretKey;
        this.callback = callback;
        Intent intent = new Intent(context, AudioRecordService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (AudioRecordService.AudioRecordBinder) service;
            isBound = true;
            if(mBinder!=null){
                mBinder.getService().setCallback(callback);
                Log.e("UnityRecord", "serviceConnection setRecordPara ，_appId："+_appId+",_secretID:"+_secretID);
                // Credentials are pushed on every connect, before the pending start, because
                // setParams reads them when recording starts.
                mBinder.getService().setRecordPara(_appId,_secretID,_secretKey);
            }
            if (pendingEvaText != null) {
                // Replayed once, then cleared.
                mBinder.getService().startRecording(pendingEvaText);  // If there is a pending evaText, execute immediately
                pendingEvaText = null;  // Clear the pending data
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
            isBound = false;
            // A text stored after the disconnect is still started when the service reconnects.
            pendingEvaText = null;  // Clear the pending data when disconnected
        }
    };

    // Start the recording service
    public void startRecording(String evaText) {
        Log.e("UnityRecord", "startRecording ，evaText："+evaText);
        if (isBound && mBinder != null) {
            mBinder.getService().startRecording(evaText);
        } else {
            // If the service is not connected, store the evaText
            pendingEvaText = evaText;
        }
    }

    // Stop the recording service
    public void stopRecording() {
        Log.e("UnityRecord", "stopRecording");
        // A stop before binding drops the pending start, so nothing runs after connection.
        if (isBound && mBinder != null) {
            mBinder.getService().stopRecording();
        } else {
            pendingEvaText = null;
        }
    }

    // Pause the recording service
    public void pauseRecording() {
        // The service holds the running evaluation until resume.
        if (isBound && mBinder != null) {
            mBinder.getService().pauseRecording();
        }
    }

    // Resume the recording service
    public void resumeRecording() {
        if (isBound && mBinder != null) {
            mBinder.getService().resumeRecording();
        }
    }
}
