/*
 * Gathers the host-side steps that the tests, the example and the start share. It starts a local
 * EvaluationServer whose address the SDK reads from a system property, binds an AudioRecordService
 * into the application, and reads back what code logged under fixed tags through ShadowLog.
 */
package com.welrivex.speech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.tencent.cloud.soe.entity.AAIImpl;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.EvaluationServer;

/**
 * The host's part of runs under Robolectric, for the start, the example and the tests.
 */
public final class Host {

    private Host() {
    }

    /** Starts the evaluation stand-in on a free port and points the SDK's setting at it. */
    public static EvaluationServer startEvaluationServer(String secretKey) throws IOException {
        EvaluationServer server = new EvaluationServer(0, secretKey);
        // Port 0 lets the server choose a free port, which start() returns. The property points
        // the SDK at that port, so callers set this up before creating a controller.
        System.setProperty(AAIImpl.SERVER_PROPERTY, "http://127.0.0.1:" + server.start());
        return server;
    }

    /** Robolectric connects a bound service only when it is set up first. */
    public static AudioRecordService bindAudioRecordService(Application app) {
        AudioRecordService service = Robolectric.setupService(AudioRecordService.class);
        // Registers the service's binder under its component name, so a later bindService for
        // AudioRecordService receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioRecordService.class), service.onBind(null));
        return service;
    }

    /** What MainActivity's callback logged. */
    public static List<String> screenLog() {
        return logged("MainActivity");
    }

    /** What reached the game through the UnityPlayer stand-in. */
    public static List<String> gameLog() {
        return logged("UnityPlayer");
    }

    private static List<String> logged(String tag) {
        // Returns a new list on each call, holding only the message text of each entry under the
        // tag.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
