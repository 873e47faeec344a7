/*
 * Reports phone-call interruptions of audio to a PhoneStatusListener through interrupt and resume
 * callbacks. start() picks one of three mechanisms. If READ_PHONE_STATE is granted, or the check
 * throws, the object registers itself with TelephonyManager for call-state changes. Otherwise, on
 * Android S or later, it registers a reflective proxy as AudioManager's mode-changed listener;
 * below S it polls the audio mode every second on the main thread. stop() re-runs the same checks
 * to choose which mechanism to undo, and mInterrupt is shared by the polling and proxy paths so
 * that a resume is only reported after an interrupt.
 */
package com.lorriria.av.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

/**
 * Watches call state and audio mode and reports phone call interruptions.
 */
public class PhoneStateManager extends PhoneStateListener {
    private static final String TAG = "PhoneStateManager";

    /**
     * the callback for phone status listener
     */
    public interface PhoneStatusListener {
        void onInterruptedByPhoneCall();
        void onResumedByPhoneCall();
    }

    Context mContext;
    private TelephonyManager mTelephonyManager;
    private AudioManager mAudioManager;

    private PhoneStatusListener mAudioStateListener;

     /**
      * Last call state seen by onCallStateChanged. It starts idle, so an initial IDLE report is
      * not a change and sends no resume.
      */
     private int mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Set between an interrupt report and its matching resume in the polling and mode-listener
     * paths. A resume is sent only while this is true.
     */
    private boolean mInterrupt = false;
    /**
     * Controls the polling loop: the runnable reposts itself only while this is true.
     */
    private boolean mTimerRunning = false;
    Handler mMainHandler;

    private final long TIMER_INTERVAL = 1000;
    /**
     * Last polled mode, used to log changes. It is also the fallback when getMode throws, so a
     * failed poll repeats the previous mode instead of signalling a change.
     */
    private int mLastMode = AudioManager.MODE_NORMAL;

    // Polls the audio mode while the timer is running.
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener is read once so that the null check and the callbacks use the same
            // reference.
            PhoneStatusListener listener = mAudioStateListener;
            if (mTimerRunning && listener != null) {
                int mode = mLastMode;
                try{
                   mode = mAudioManager.getMode();
                } catch (Throwable e) {

                }
                if (mLastMode != mode) {
                    mLastMode = mode;
                    QLog.i(TAG, "Audio mode changed. mode=" + mode);
                }
                // Only transitions notify. For example, NORMAL to IN_CALL sends one interrupt,
                // later IN_CALL polls do nothing, and a move to any other mode sends one resume.
                if (mode == AudioManager.MODE_IN_CALL && !mInterrupt) {
                    mInterrupt = true;
                    listener.onInterruptedByPhoneCall();
                } else if (mode != AudioManager.MODE_IN_CALL && mInterrupt) {
                    mInterrupt = false;
                    listener.onResumedByPhoneCall();
                }

                // The repost sits inside the if, so the loop ends once mTimerRunning is cleared or
                // the listener is null.
                mMainHandler.postDelayed(mRunnable, TIMER_INTERVAL);
            }
        }
    };

    public PhoneStateManager(Context context, final PhoneStatusListener listener) {
        mContext = context;
        mAudioStateListener = listener;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        Looper mainLooper = Looper.getMainLooper();
        // A main-looper handler makes polling and mode callbacks run on the main thread, whichever
        // thread builds this object.
        mMainHandler = new Handler(mainLooper);
    }

    /**
     * Permission is tested first, so with the permission granted the call-state listener is used
     * on every API level.
     */
    public void start() {
        if (checkPhonePermission()) {
            initPhoneStateListener();
            return;
        }
        if(ClientInfo.VERSION_SDK_INT >= Build.VERSION_CODES.S){
            addOnModeChangedListener();
            return;
        }
        startPhoneStateTimer();
    }

    /**
     * Mirrors start(), undoing whichever mechanism the same checks select now.
     */
    public void stop() {
        if (checkPhonePermission()) {
            unInitPhoneStateListener();
            return;
        }
        if(ClientInfo.VERSION_SDK_INT >= Build.VERSION_CODES.S){
            removeOnModeChangedListener();
            return;
        }
        stopPhoneStateTimer();
    }

    //处理通话状态变化.
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        PhoneStatusListener audioStateListener = mAudioStateListener;
        if (null == audioStateListener) {
            return;
        }
        //来电铃声0→响铃1→接通2
        if (mCurrentCallState != state) {
            mCurrentCallState = state;
            // Only OFFHOOK and IDLE notify; RINGING just records the state. So ringing followed by
            // idle, as in a missed call, reports a resume with no earlier interrupt.
            if (mCurrentCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                audioStateListener.onInterruptedByPhoneCall();
            } else if (mCurrentCallState == TelephonyManager.CALL_STATE_IDLE) {
                audioStateListener.onResumedByPhoneCall();
            }
        }
    }

    private void initPhoneStateListener() {
        try {
            if (null != mTelephonyManager){
                // Registers this object; call-state updates then arrive in onCallStateChanged.
                mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            }else{
                QLog.w(TAG,"TelephonyManager is null, start listen phone state failed.");
            }

        } catch (Throwable ex) {
            QLog.e(TAG, "start listen phone state failed, " + ex.getMessage());
        }
    }

    private void unInitPhoneStateListener() {
        try {
            if(mTelephonyManager != null) {
                mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
            // Resetting to idle makes the next start compare new states against idle.
            mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
        } catch (Throwable ex) {
            QLog.e(TAG, "stop listen phone state failed, " + ex.getMessage());
        }
    }

    /**
     *
     * @return : false - no permission ;  true - has permission (also when the check throws)
     */
    private boolean checkPhonePermission() {
        Context applicationContext = mContext.getApplicationContext();
        if (null == applicationContext) {
            return false;
        }
        // Starts as granted, and the catch also returns true, so a failing check selects the
        // TelephonyManager path.
        int ret = PackageManager.PERMISSION_GRANTED;
        try {
            ret = applicationContext.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    android.os.Process.myPid(), android.os.Process.myUid());
        } catch (Throwable th) {
            QLog.e(TAG, "check permission exception, " + th.getMessage());
            return true;
        }
        return ret == PackageManager.PERMISSION_GRANTED;
    }

    private Object mOnModeChangedListenerProxyInstance;
    private Class<?> mOnModeChangedListenerClass;
    private void addOnModeChangedListener(){
        try {
            // clazz
            if(null == mOnModeChangedListenerClass){
                // The listener interface is looked up by name and cached; this path only runs on
                // Android S or later.
                mOnModeChangedListenerClass = Class.forName("android.media.AudioManager$OnModeChangedListener");
            }
            // instance
            if(null == mOnModeChangedListenerProxyInstance){
                AudioModeChangedListener audioModeChangedListener = new AudioModeChangedListener(this);
                // The proxy is built once and kept, so the remove call passes the same object that
                // was registered.
                mOnModeChangedListenerProxyInstance = Proxy
                        .newProxyInstance(
                                mOnModeChangedListenerClass.getClassLoader(),
                                new Class<?>[]{mOnModeChangedListenerClass},
                                audioModeChangedListener);
            }

            Method method = AudioManager.class.getMethod("addOnModeChangedListener", Executor.class, mOnModeChangedListenerClass);
            // This executor posts each mode callback to the main handler, so mInterrupt and the
            // listener are touched on the main thread.
            method.invoke(mAudioManager, new Executor() {
                @Override
                public void execute(Runnable command) {
                    mMainHandler.post(command);
                }
            }, mOnModeChangedListenerProxyInstance);

        } catch (Throwable e) {
            QLog.e(TAG, "add mode changed listener failed, " + e.getMessage());
        }
    }

    private void removeOnModeChangedListener(){
        try {
            // Nothing is removed if add never got as far as creating both the class and the proxy.
            if(null != mOnModeChangedListenerClass && null != mOnModeChangedListenerProxyInstance){
               Method method =  AudioManager.class.getMethod("removeOnModeChangedListener",mOnModeChangedListenerClass);
               method.invoke(mAudioManager,mOnModeChangedListenerProxyInstance);
            }
        }catch (Throwable err){
            QLog.e(TAG, "remove mode changed listener failed, " + err.getMessage());
        }
    }

    static class AudioModeChangedListener implements InvocationHandler {
        /**
         * A weak reference means the proxy held by AudioManager does not keep the manager alive;
         * once it is collected, mode callbacks are dropped.
         */
        private final WeakReference<PhoneStateManager> mPhoneStateManagerWeakReference;

        AudioModeChangedListener(final PhoneStateManager phoneStateManager){
            mPhoneStateManagerWeakReference = new WeakReference<>(phoneStateManager);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Only onModeChanged is handled, and its first argument is the new mode, unboxed
                // from an Integer.
                if("onModeChanged".equals(method.getName())){
                    int audioMode = (int)args[0];
                    notifyAudioStateChanged(audioMode);
                }
            }catch (Throwable e){
                QLog.e(TAG, "notify mode changed failed, " + e.getMessage());
            }
            return proxy;
        }

        private void notifyAudioStateChanged(int newAudioMode){
            QLog.i(TAG, "Audio mode changed. mode=" + newAudioMode);
            PhoneStateManager phoneStateManager = mPhoneStateManagerWeakReference.get();
            if(phoneStateManager != null){
                PhoneStatusListener listener = phoneStateManager.mAudioStateListener;
                if(listener != null){
                    // Unlike polling, every IN_CALL report sends an interrupt, even when one was
                    // already sent. A resume still needs mInterrupt to be set.
                    if (newAudioMode == AudioManager.MODE_IN_CALL){
                        phoneStateManager.mInterrupt = true;
                        listener.onInterruptedByPhoneCall();
                    } else if (phoneStateManager.mInterrupt){
                        phoneStateManager.mInterrupt = false;
                        listener.onResumedByPhoneCall();
                    }
                }
            }
        }
    }

    private void startPhoneStateTimer() {
        // Repeated starts do not post a second runnable.
        if (mTimerRunning) {
            return;
        }

        mTimerRunning = true;
        mMainHandler.postDelayed(mRunnable, TIMER_INTERVAL);

        QLog.i(TAG, "startPhoneStateTimer");
    }

    private void stopPhoneStateTimer() {
        if (!mTimerRunning) {
            return;
        }

        QLog.i(TAG, "stoPhoneStateTimer");
        // The posted runnable is not removed: its next run sees the flag cleared and stops without
        // reposting.
        mTimerRunning = false;
    }

}
