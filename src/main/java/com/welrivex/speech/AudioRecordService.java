/*
 * Runs a bound foreground service that records speech through an evaluation controller, scores it
 * against a reference text and reports to one registered callback. A client binds, gets the
 * service from AudioRecordBinder, sets the callback and optionally the credentials, then calls
 * startRecording. Without the microphone permission, the text is parked in the static
 * pendingEvaText and a permission activity is launched; that activity's broadcast reaches
 * permissionReceiver, which calls startRecording again. While recording, the controller's listener
 * calls queue audio on a single-thread executor that writes a PCM cache and converts it to WAV at
 * stop. Results arrive as JSON in onMessage and are flattened into "word:accuracy:fluency" entries
 * joined by "|".
 */
package com.welrivex.speech;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.cloud.soe.TAIOralController;
import com.tencent.cloud.soe.audio.data.TAIDataSource;
import com.tencent.cloud.soe.audio.utils.WavCache;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.TAIConfig;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecordService extends Service implements OralEvaluationStateListener, TAIListener {
    /**
     * The channel with this id is created in createNotificationChannel before createNotification
     * builds the foreground notification on it.
     */
    private static final String CHANNEL_ID = "AudioRecordChannel";
    private final IBinder binder = new AudioRecordBinder();
    /**
     * Set by the controller's onStartRecord and onStopRecord, not by startRecord. startRecord's
     * guard therefore only blocks a new start after the controller has reported that recording
     * began.
     */
    private boolean isRecording = false;
    /**
     * Only one listener is kept, and setCallback replaces any earlier one. Every use is
     * null-checked, so events before a client registers are dropped.
     */
    private AudioRecordCallback callback;
    private TAIOralController taiOralController;
    /**
     * Each setParams replaces this, so pause and resume always act on the most recently built
     * evaluation.
     */
    private TAIDataSource dataSource;
    /**
     * Opened again for each recording in onStartRecord. Audio tasks capture the reference that is
     * current when they are queued.
     */
    DataOutputStream dataOutputStream;
    /**
     * Created lazily in the first onStartRecord and reused for every later recording. Its single
     * thread keeps the writes, the close and the conversion in queue order.
     */
    ExecutorService mExecutorService;

    String fileName = null;
    String filePath = null;

    /**
     * setParams reads these when it builds the config. setRecordPara must therefore run before
     * startRecording for them to apply.
     */
    private int _appId = 0;
    private String _secretID = "YOUR_SECRET_ID";
    private String _secretKey = "YOUR_SECRET_KEY";

    /**
     * Static, so the value is shared across service instances. It is set when the permission is
     * missing and read by permissionReceiver.
     */
    public static String pendingEvaText = "";
    @Override
    public void onCreate() {
        super.onCreate();

        AAILogger.disableDebug(); // disable debug log
        AAILogger.disableInfo();
        AAILogger.enableWarn();
        AAILogger.enableError();

        // Register receiver
        IntentFilter filter = new IntentFilter("com.welrivex.speech.PERMISSION_GRANTED");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this
        // app, such as PermissionRequestActivity's, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);  // API 33 and above
        } else {
            registerReceiver(permissionReceiver, filter);  // Below API 33
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AudioRecordBinder extends Binder {
        public AudioRecordService getService() {
            return AudioRecordService.this;
        }
    }

    public void setCallback(AudioRecordCallback callback) {
        this.callback = callback;
    }

    // Interface to receive recording results
    public interface AudioRecordCallback {
        void onRecordingStarted();
        void onRecordingStopped();

        void onRecordingResult(String result);
    }

    /**
     * Nothing is rebuilt here. The values take effect on the next startRecord, when setParams
     * builds a new config.
     */
    public void setRecordPara(int appId, String secretID, String secretKey) {
        _appId = appId;
        _secretID = secretID;
        _secretKey = secretKey;
    }

    /**
     * With the permission, the service enters the foreground with notification id 1 before the
     * evaluation starts. Without it, the text is kept for the receiver and the permission screen
     * opens. stopSelf does not end the service while a client is still bound.
     */
    public void startRecording(String evaText) {
        Log.e("AudioRecordService", "startRecording ，evaText：" + evaText);
        if (checkPermissions()) {
            Log.e("startRecording evaText", evaText);
            createNotificationChannel();
            startForeground(1, createNotification());

            startRecord(evaText);
        } else {
            Log.e("PermissionRequest", "Permission denied");
            pendingEvaText = evaText;
            // If permission is not granted, start PermissionRequestActivity
            Intent permissionIntent = new Intent(this, PermissionRequestActivity.class);
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(permissionIntent);
            stopSelf();
        }
    }

    /**
     * Does nothing before the first start, because no controller exists yet. Otherwise it cancels
     * the evaluation and reports the stop straight away.
     */
    public void stopRecording() {
        if(taiOralController!=null){
            taiOralController.cancelOralEvaluation();
            // Trigger callback
            if (callback != null) {
                callback.onRecordingStopped();
            }
        }
    }

    /**
     * Holds the running evaluation: no microphone audio is captured, cached or sent until resume.
     * Before the first start there is no data source, and nothing happens.
     */
    public void pauseRecording() {
        if (dataSource != null) {
            dataSource.pause();
        }
    }

    /**
     * Continues the held evaluation.
     */
    public void resumeRecording() {
        if (dataSource != null) {
            dataSource.resume();
        }
    }

    /**
     * Each start builds a fresh data source, config and controller from the current text and
     * credentials. The service is passed as both listeners because it implements both interfaces.
     */
    private void startRecord(String evaText){
        if (!isRecording) {
            if(taiOralController!=null){
                // setParams replaces the controller, so the old one is cancelled and released
                // before its reference is lost.
                taiOralController.cancelOralEvaluation();
                taiOralController.release();
            }
            setParams(evaText);
            taiOralController.startOralEvaluation(AudioRecordService.this, this);
            // Trigger callback
            if (callback != null) {
                // This fires as soon as the start is requested, before the controller calls
                // onStartRecord.
                callback.onRecordingStarted();
            }
        }
    }

    /**
     * A TreeMap holds the parameters, so they are iterated in sorted key order. ref_text carries
     * the text to score against, for example MainActivity's "|"-separated word list.
     */
    public void setParams(String evatextdata) {
        Map<String, Object> params = new TreeMap<String, Object>(); // Evaluation request parameters
        params.put("server_engine_type", "16k_en"); // English engine
        params.put("eval_mode", 7); // Assessment mode
        params.put("rec_mode", 0);
        params.put("text_mode", 0);

        params.put("score_coeff", 1.0); // Scoring level
        params.put("sentence_info_enabled", 1); // Include detailed scoring information

        params.put("voice_format", 0); // Audio encoding
        params.put("ref_text", evatextdata);

        // Set credentials, VAD options and audio data source
        dataSource = new TAIDataSource(true);
        TAIConfig config = new TAIConfig.Builder()
                .appID(_appId)
                .secretID(_secretID)
                .secretKey(_secretKey)
                .token("") // No STS token
                .apiParams(params)
                .enableVAD(false) // Voice activity detection off
                .vadInterval(3000L)
                .vadDBThreshold(20)
                .stopOnVadDetected(false)
                .dataSource(dataSource)
                .build();

        // Get TAI controller
        taiOralController = new TAIOralController(config);
    }

    @Override
    public void onStartRecord(OralEvaluationRequest request) {
        // Recording has started: open the PCM cache file
        isRecording = true;
        // The executor is made once and shut down only in onDestroy, so cache work for successive
        // recordings shares one queue.
        if(mExecutorService==null)
            mExecutorService = Executors.newSingleThreadExecutor();
        // The cache directory and file name are the same for every recording.
        filePath = this.getFilesDir()+"/tencent_audio_sdk_cache";
        fileName = "record.pcm";
        if (TextUtils.isEmpty(fileName)) {
            fileName = System.currentTimeMillis() + ".pcm";
        }
        dataOutputStream = WavCache.createPcmFileByPath(filePath, fileName);
    }

    @Override
    public void onStopRecord(OralEvaluationRequest request) {
        // Recording has ended: close the PCM file and convert it to WAV
        isRecording = false;
        // This task runs after every savePcmData task already queued. The stream is closed before
        // the PCM file is converted. It is this recording's stream, taken before a new one opens.
        DataOutputStream stream = dataOutputStream;
        mExecutorService.execute(() -> {
            WavCache.closeDataOutputStream(stream);
            WavCache.makePCMFileToWAVFile(filePath,fileName);
        });
    }

    @Override
    public void onAudioData(short[] audioData, int length) {
        // onStartRecord must already have run, since it creates the executor and opens the stream.
        // Capturing the stream here keeps queued writes on the file that was open when the audio
        // arrived.
        DataOutputStream stream = dataOutputStream;
        mExecutorService.execute(() -> WavCache.savePcmData(stream, audioData, length));
    }

    @Override
    public void onVolumeDb(float decibel) {}

    @Override
    public void onVad() {
    }

    /**
     * Parses the message with Gson. A code of 0 with a non-null result becomes one entry per word;
     * any other message reports a stop. Each field read (code, result, Words, Word, PronAccuracy,
     * PronFluency) must be present, or the get call returns null and the chained call throws.
     * Example: cat with PronAccuracy 85.5 and PronFluency 0.92, plus dog with 70 and 0.88, gives
     * "cat:85.50:92.00|dog:70.00:88.00".
     */
    @Override
    public void onMessage(String s) {
        if(callback != null){
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(s).getAsJsonObject();
            if(jsonObject.get("code").getAsInt()==0 && !jsonObject.get("result").isJsonNull()){
                JsonArray jsonArray = jsonObject.get("result").getAsJsonObject().get("Words").getAsJsonArray();
                List<String> wordsList = new ArrayList<>();
                for (JsonElement element : jsonArray) {
                    JsonObject wordObject = element.getAsJsonObject();
                    String word = wordObject.get("Word").getAsString();
                    double pronAccuracy = wordObject.get("PronAccuracy").getAsDouble();
                    // Fluency is scaled by 100 and accuracy is used as received, e.g. 0.92 becomes
                    // 92.0. The float constant is widened to double.
                    double pronFluency = wordObject.get("PronFluency").getAsDouble()*100.0f;
                    // 格式化并添加到列表
                    wordsList.add(String.format(Locale.US, "%s:%.2f:%.2f", word, pronAccuracy,pronFluency));
                }
                // 输出结果
                String result =String.join("|", wordsList);
                callback.onRecordingResult(result);
            }else {
                callback.onRecordingStopped();
            }
        }
    }

    public void UpdateWords(String words){
    }

    /**
     * Unlike onMessage, this hands the raw string to onRecordingResult unparsed. A client may
     * therefore receive both forms through the same method.
     */
    @Override
    public void onFinish(String s) {
        if(callback != null){
            callback.onRecordingResult(s);
        }
    }

    @Override
    public void onError(OralEvaluationRequest oralEvaluationRequest, ClientException e, ServerException e1, String s) {
    }

    /**
     * Only RECORD_AUDIO decides whether recording starts; foreground-service permission is not
     * checked here.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("录音")
                .setContentText("正在录音")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .build();
    }

    /**
     * Runs on every permitted start. Creating a channel whose id already exists does not duplicate
     * it. Only the CHANNEL_ID channel is used by createNotification.
     */
    private void createNotificationChannel() {
        NotificationChannel startChannel = new NotificationChannel(CHANNEL_ID, "开始录音", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel cancelChannel = new NotificationChannel("cancelChannel", "取消通知", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(startChannel);
            manager.createNotificationChannel(cancelChannel);
        }
    }

    /**
     * Re-checks the permission and requires a non-empty pending text before restarting, so a
     * broadcast that arrives without a parked request only logs.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.welrivex.speech.PERMISSION_GRANTED".equals(intent.getAction())) {
                if (checkPermissions() && !TextUtils.isEmpty(pendingEvaText)) {
                    startRecording(pendingEvaText);
                } else {
                    Log.e("AudioRecordService", "Permissions not granted yet.");
                }
            }
        }
    };

    /**
     * Releases the controller and stops the executor from accepting new tasks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(taiOralController!=null){
            taiOralController.release();
        }
        // Queued cache writes, the close and the WAV conversion still run before the thread ends.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(permissionReceiver);
    }


}
