/*
 * Fetches the server's clock on a new thread for each request and hands the result to a single
 * listener. The caller sets the listener first, since the thread reads the field when it finishes.
 */
package com.tencent.cloud.soe.task.net.networktime;

import com.tencent.cloud.soe.entity.AAIImpl;
import com.tencent.cloud.soe.log.AAILogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the evaluation server for its clock, in seconds, on a thread of its own.
 */
public class QCloudServiceTimeClient {

  private static final String TAG = QCloudServiceTimeClient.class.getSimpleName();
  private QCloudServiceTimeListener serviceTimeListener;

  public void setServiceTimeListener(QCloudServiceTimeListener serviceTimeListener) {
    this.serviceTimeListener = serviceTimeListener;
  }

  public void requestServiceTime() {
    new Thread(() -> {
      // Stays 0 when any step fails, and the listener is still told.
      long serviceTime = 0;
      try {
        // The address is read from the soe.server property at call time, the same server the
        // evaluations use.
        HttpURLConnection connection =
            (HttpURLConnection) new URL(AAIImpl.serverAddress() + "/time").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
          // Only the first line is read, trimmed and parsed as a decimal count of seconds.
          serviceTime = Long.parseLong(in.readLine().trim());
        } finally {
          connection.disconnect();
        }
      } catch (IOException | NumberFormatException e) {
        AAILogger.warn(TAG, "no server time: " + e.getMessage());
      }
      // Called on the request thread; with no listener set, the result is dropped.
      if (serviceTimeListener != null) {
        serviceTimeListener.onServiceTime(serviceTime);
      }
    }, "soe-service-time").start();
  }
}
