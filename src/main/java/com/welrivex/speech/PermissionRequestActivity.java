/*
 * Blank screen that asks for the microphone and foreground-service permissions. When a request
 * result grants everything, it broadcasts the action AudioRecordService listens for, then closes.
 * The service's receiver re-checks the permission itself before starting the parked evaluation.
 */
package com.welrivex.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class PermissionRequestActivity extends Activity {
    private static final int CODE_PERMISSION_REQUEST = 1001;
    /**
     * Only RECORD_AUDIO is checked by the service. FOREGROUND_SERVICE is requested alongside it.
     */
    private static final List<String> ASR_PERMISSIONS = Arrays.asList(
            Manifest.permission.RECORD_AUDIO
            ,Manifest.permission.FOREGROUND_SERVICE
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.white);  // Set to white
        setContentView(new View(this)); // Set an empty layout
        requestPermissions(ASR_PERMISSIONS); // Request permissions
    }

    /**
     * Each missing permission gets its own request, all with CODE_PERMISSION_REQUEST. If every
     * permission is already granted, no request is made, so onRequestPermissionsResult never runs
     * and the screen neither broadcasts nor finishes.
     */
    private void requestPermissions(List<String> permissionsList) {
        for (String permission : permissionsList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        CODE_PERMISSION_REQUEST);
            } else {
                Toast.makeText(this, permission + " permission already granted.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored, and the screen stays open.
        if (requestCode == CODE_PERMISSION_REQUEST) {
            // An interrupted request returns empty arrays, which grants nothing.
            boolean allPermissionsGranted = grantResults.length > 0;
            // The first denied entry shows the toast and ends the scan. Example: results [GRANTED,
            // DENIED] make the flag false, so nothing is broadcast.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    Toast.makeText(this, "Permissions denied. Cannot start recording.", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            if (allPermissionsGranted) {
                sendPermissionGrantedBroadcast();  // Send broadcast to notify permissions granted
            }
            // The screen closes whether or not the broadcast was sent.
            finish(); // Close the Activity
        }
    }

    // Send broadcast when permissions are granted
    private void sendPermissionGrantedBroadcast() {
        Intent intent = new Intent("com.welrivex.speech.PERMISSION_GRANTED");
        sendBroadcast(intent);
    }
}
