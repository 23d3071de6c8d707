package com.alibaba.idst.nui;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.LogLevel;
import nuisdk.DialogMode;
import nuisdk.NuiCallback;

/**
 * Stand-in for the speech SDK's native recogniser, which no registry serves and which talks to a
 * cloud service. It checks its parameters, runs the audio loop that asks the callback for PCM, and
 * computes the level and voice activity of what it is fed; it recognises no speech.
 */
public class NativeNui {
    /** Events and audio states as NlsAsrPlugin reads them. */
    static final int EVENT_STARTED = 0, EVENT_VAD_START = 4, EVENT_VAD_END = 5, EVENT_STOPPED = 11;
    static final int AUDIO_START = 0, AUDIO_STOP = 1;
    static final int ERROR_PARAMS = 240001, ERROR_NOT_INITIALISED = 240002;
    /** RMS of 16-bit samples above which the input counts as voice. */
    static final double VOICE_RMS = 1000;
    /** One request for audio: 20 ms of 16 kHz mono 16-bit PCM. */
    static final int FRAME_BYTES = 640;

    private volatile NuiCallback callback;
    private volatile JSONObject dialogParams;
    private volatile Thread audioLoop;
    private volatile boolean voice;
    private volatile boolean fed;

    /** Initialise: token, app_key and an existing workspace directory are required. */
    public int c(NuiCallback callback, String params, LogLevel level, boolean saveLog) {
        try {
            JSONObject json = new JSONObject(params);
            if (json.optString("token").isEmpty() || json.optString("app_key").isEmpty()
                    || !new File(json.optString("workspace")).isDirectory()) {
                return ERROR_PARAMS;
            }
        } catch (JSONException e) {
            return ERROR_PARAMS;
        }
        this.callback = callback;
        return 0;
    }

    /** Keeps the dialog parameters. */
    public int e(String params) {
        try {
            dialogParams = new JSONObject(params);
            return 0;
        } catch (JSONException e) {
            return ERROR_PARAMS;
        }
    }

    /** Starts a dialog: audio state 0, event 0, then asks for audio until stopped. */
    public synchronized int f(DialogMode mode, String params) {
        NuiCallback cb = callback;
        if (cb == null) {
            return ERROR_NOT_INITIALISED;
        }
        endAudioLoop();
        voice = false;
        cb.onNuiAudioStateChanged(AUDIO_START);
        cb.onNuiEventCallback(EVENT_STARTED, 0, "", "");
        Thread loop = new Thread(() -> {
            byte[] buffer = new byte[FRAME_BYTES];
            while (audioLoop == Thread.currentThread()) {
                fed = false;
                cb.onNuiNeedAudioData(buffer, buffer.length);
                if (!fed) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "nui-audio");
        audioLoop = loop;
        loop.start();
        return 0;
    }

    /** Takes 16-bit little-endian PCM; reports its RMS and the start and end of voice. */
    public int a(byte[] buffer, int len) {
        fed = true;
        NuiCallback cb = callback;
        int samples = len / 2;
        if (cb == null || samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / samples);
        cb.onNuiAudioRMSChanged((float) rms);
        if (!voice && rms > VOICE_RMS) {
            voice = true;
            cb.onNuiEventCallback(EVENT_VAD_START, 0, "", "");
        } else if (voice && rms <= VOICE_RMS) {
            voice = false;
            cb.onNuiEventCallback(EVENT_VAD_END, 0, "", "");
        }
        return 0;
    }

    /** Stop. */
    public int g() {
        return finishDialog();
    }

    /** Cancel. */
    public int b() {
        return finishDialog();
    }

    /** Release: ends the dialog and drops the callback. */
    public synchronized int d() {
        endAudioLoop();
        callback = null;
        return 0;
    }

    private synchronized int finishDialog() {
        NuiCallback cb = callback;
        if (cb == null) {
            return ERROR_NOT_INITIALISED;
        }
        endAudioLoop();
        cb.onNuiAudioStateChanged(AUDIO_STOP);
        cb.onNuiEventCallback(EVENT_STOPPED, 0, "", "");
        return 0;
    }

    private void endAudioLoop() {
        Thread loop = audioLoop;
        audioLoop = null;
        if (loop != null && loop != Thread.currentThread()) {
            loop.interrupt();
        }
    }
}
