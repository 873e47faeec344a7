/*
 * Writes captured samples to a raw file and turns that file into a WAV. createPcmFileByPath opens
 * the stream and savePcmData appends each slice. closeDataOutputStream has to come before
 * makePCMFileToWAVFile, which reads the file's length for the header and then copies its bytes.
 * Every I/O error is logged and swallowed, so a caller gets a null stream, a short file or no WAV
 * rather than an exception.
 */
package com.tencent.cloud.soe.audio.utils;

import android.util.Log;

import com.tencent.cloud.soe.audio.data.TAIDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches recorded audio: PCM samples little-endian in a file, then a WAV file beside it.
 */
public class WavCache {

  private static final String TAG = WavCache.class.getSimpleName();

  /**
   * Creates the folder and opens the file in it, replacing an earlier one.
   *
   * @return the stream, or null when the file can't be opened
   */
  public static DataOutputStream createPcmFileByPath(String filePath, String fileName) {
    File folder = new File(filePath);
    // The result of mkdirs isn't checked; if the folder can't be made, the open below fails and
    // the method returns null.
    folder.mkdirs();
    try {
      return new DataOutputStream(new BufferedOutputStream(
          new FileOutputStream(new File(folder, fileName))));
    } catch (IOException e) {
      Log.e(TAG, "createPcmFileByPath: " + e.getMessage());
      return null;
    }
  }

  public static void savePcmData(DataOutputStream dataOutputStream, short[] data, int length) {
    try {
      for (int i = 0; i < length; i++) {
        // DataOutputStream writes big-endian, so reversing the bytes first stores each sample
        // little-endian: 0x1234 is written as the bytes 34 12.
        dataOutputStream.writeShort(Short.reverseBytes(data[i]));
      }
    } catch (IOException e) {
      // A failure drops the rest of this slice, and the stream is left open.
      Log.e(TAG, "savePcmData: " + e.getMessage());
    }
  }

  public static void closeDataOutputStream(DataOutputStream dataOutputStream) {
    try {
      // Closing also flushes the buffered stream; without it the last samples may never reach the
      // file.
      dataOutputStream.close();
    } catch (IOException e) {
      Log.e(TAG, "closeDataOutputStream: " + e.getMessage());
    }
  }

  /**
   * Writes the PCM file as a 16 kHz mono 16-bit WAV file beside it, its name ending in .wav
   * instead of .pcm.
   */
  public static void makePCMFileToWAVFile(String filePath, String fileName) {
    File pcmFile = new File(filePath, fileName);
    // For example, take.pcm becomes take.wav, and a name without .pcm just gains the suffix, so
    // take.raw becomes take.raw.wav.
    File wavFile = new File(filePath, fileName.replaceAll("\\.pcm$", "") + ".wav");
    // Taken before the copy starts, so the header's sizes match the file as it is on disk at this
    // moment.
    int dataLength = (int) pcmFile.length();
    // 16000 samples a second times 2 bytes gives 32000 bytes a second.
    int byteRate = TAIDataSource.SAMPLE_RATE * 2;
    try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(wavFile)))) {
      // Every number in a WAV header is little-endian, which is why each one goes through
      // reverseBytes.
      out.writeBytes("RIFF");
      // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data. One
      // second of audio, 32000 bytes, gives 32036.
      out.writeInt(Integer.reverseBytes(36 + dataLength));
      out.writeBytes("WAVEfmt ");
      out.writeInt(Integer.reverseBytes(16)); // fmt chunk size
      out.writeShort(Short.reverseBytes((short) 1)); // PCM
      out.writeShort(Short.reverseBytes((short) 1)); // mono
      out.writeInt(Integer.reverseBytes(TAIDataSource.SAMPLE_RATE));
      out.writeInt(Integer.reverseBytes(byteRate));
      out.writeShort(Short.reverseBytes((short) 2)); // block align
      out.writeShort(Short.reverseBytes((short) 16)); // bits per sample
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(dataLength));
      byte[] buffer = new byte[8192];
      // The bytes are copied as they are, since savePcmData already stored them little-endian.
      for (int read; (read = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      Log.e(TAG, "makePCMFileToWAVFile: " + e.getMessage());
    }
  }
}
