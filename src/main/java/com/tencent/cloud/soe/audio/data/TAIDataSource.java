/*
 * Keeps one AudioRecord at a time and guards all its state with this object's lock. start opens
 * the recorder and starts it, and read hands samples to one reader. pause and resume stop and
 * restart capture, and a paused reader waits on the lock. stop ends reading but doesn't free the
 * recorder. read takes its own reference to the recorder and reads outside the lock, so release
 * belongs after the last read, which is where AAIImpl's worker calls it.
 */
package com.tencent.cloud.soe.audio.data;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The microphone: 16 kHz mono 16-bit PCM through android.media.AudioRecord. It can be paused, and
 * no audio is captured while it is.
 */
public class TAIDataSource {

  public static final int SAMPLE_RATE = 16000;
  private final boolean voiceRecognition;
  private AudioRecord audioRecord;
  private boolean paused = false;
  private boolean stopped = false;

  /**
   * @param voiceRecognition true records from the source tuned for speech recognition, false from
   *     the plain microphone
   */
  public TAIDataSource(boolean voiceRecognition) {
    this.voiceRecognition = voiceRecognition;
  }

  /**
   * Opens the recorder and starts capturing.
   *
   * @return false when the recorder could not be initialised
   */
  public synchronized boolean start() {
    // The buffer is at least SAMPLE_RATE bytes, which is half a second of 16-bit mono audio (16000
    // of 32000 bytes per second). A negative error from getMinBufferSize also falls back to 16000.
    int bufferSize = Math.max(SAMPLE_RATE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    audioRecord = new AudioRecord(voiceRecognition ? MediaRecorder.AudioSource.VOICE_RECOGNITION
        : MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    // A recorder that fails to initialise is freed at once and audioRecord is set back to null, so
    // a later read returns 0.
    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      release();
      return false;
    }
    // Clears the flags left by an earlier session, so the same source can be started again after a
    // stop.
    paused = false;
    stopped = false;
    audioRecord.startRecording();
    return true;
  }

  /**
   * Reads up to buffer.length samples, waiting while paused.
   *
   * @return the count read, 0 once stopped, or a negative AudioRecord error
   */
  public int read(short[] buffer) {
    AudioRecord recorder;
    synchronized (this) {
      // This is a loop because notifyAll wakes the reader on any change; a stop during a pause
      // also ends the wait.
      while (paused && !stopped) {
        try {
          wait();
        } catch (InterruptedException e) {
          // Keeps the interrupt flag set and reports 0, as if the source had stopped.
          Thread.currentThread().interrupt();
          return 0;
        }
      }
      if (stopped || audioRecord == null) {
        return 0;
      }
      recorder = audioRecord;
    }
    // The read runs outside the lock so that pause, resume and stop can run while it blocks;
    // pause's audioRecord.stop is what cuts it short.
    int count = recorder.read(buffer, 0, buffer.length);
    // A read cut short by a pause is no end of the audio.
    return count <= 0 && isPaused() ? read(buffer) : count;
  }

  private synchronized boolean isPaused() {
    return paused;
  }

  public synchronized void pause() {
    // Only an open, running, unpaused source pauses, so repeated calls do nothing.
    if (audioRecord != null && !stopped && !paused) {
      paused = true;
      audioRecord.stop();
    }
  }

  public synchronized void resume() {
    if (paused) {
      paused = false;
      // After a stop, resume only wakes the reader, which then sees stopped and returns 0.
      if (!stopped) {
        audioRecord.startRecording();
      }
      notifyAll();
    }
  }

  /**
   * Ends reading: a waiting or later read returns 0.
   */
  public synchronized void stop() {
    // The recorder keeps running and stays allocated; release frees it.
    stopped = true;
    notifyAll();
  }

  public synchronized void release() {
    if (audioRecord != null) {
      audioRecord.release();
      audioRecord = null;
    }
  }
}
