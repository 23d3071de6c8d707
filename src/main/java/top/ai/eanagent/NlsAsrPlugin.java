/*
 * Bridges a speech-recognition engine, reached through a NativeNui instance, to the web layer.
 * init checks token and appkey, gets microphone permission if missing, and on a new thread builds
 * the instance, prepares folders, copies assets and passes a JSON setup, dropping the instance on
 * a non-zero result. start requires that instance and passes it a recognition strategy and a
 * dialog mode. The shared callback relays engine events to web listeners on the main thread,
 * starts or stops capture on audio-state changes, and fills audio requests from the recorder under
 * the plugin's lock. stop, cancel and release end capture; release also drops the instance.
 */
package top.ai.eanagent;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.core.AssetCopier;
import nuisdk.DialogMode;
import app.core.LogLevel;
import nuisdk.NuiCallback;

import com.alibaba.idst.nui.NativeNui;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "NlsAsr",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class NlsAsrPlugin extends Plugin {

    private static final String TAG = "NlsAsr";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // Four times the minimum buffer for 16 kHz mono 16-bit PCM, computed once when the class
    // loads.
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 4;

    // Null until an init keeps an instance; set back to null on a non-zero setup result, a
    // non-JSON exception during setup, or release, and start rejects while it is null.
    private NativeNui nui;
    private AudioRecord audioRecord;
    // Written only inside the synchronized start and stop helpers and read under the same lock by
    // the audio callback, so no read begins after capture is marked stopped.
    private boolean isRecording = false;
    // Engine events, audio-state changes and the cancel after a failed capture start all go
    // through this handler, so they run on the main thread in the order they were posted.
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // ========== NUI 回调 ==========
    private final NuiCallback nuiCallback = new NuiCallback() {
        @Override
        public void onNuiEventCallback(int event, int ret, String msg, String extra) {
            mainHandler.post(() -> {
                JSObject data = new JSObject();
                // Event codes 0, 4, 5 and 11 have their own listeners; every other event, such as
                // recognised text or an error, reaches "nuiEvent" with its code, result and text.
                switch (event) {
                    case 0:
                        data.put("state", "recording");
                        notifyListeners("started", data);
                        break;
                    case 4:
                        data.put("state", "vad_start");
                        notifyListeners("vadStart", data);
                        break;
                    case 5:
                        data.put("state", "vad_end");
                        notifyListeners("vadEnd", data);
                        break;
                    case 11:
                        data.put("state", "stopped");
                        notifyListeners("stopped", data);
                        break;
                    default:
                        data.put("event", event);
                        data.put("ret", ret);
                        data.put("msg", msg);
                        data.put("extra", extra);
                        notifyListeners("nuiEvent", data);
                }
            });
        }

        @Override
        public void onNuiNeedAudioData(byte[] buffer, int len) {
            // The read holds the plugin's lock, so stop, cancel and release can't stop or release
            // the recorder under it.
            synchronized (NlsAsrPlugin.this) {
                if (isRecording && audioRecord != null) {
                    // len is replaced by the count actually read, and the read asks for the whole
                    // buffer; at 16 kHz mono 16-bit (32000 bytes per second) a blocking read of a
                    // 640-byte buffer waits about 20 ms.
                    len = audioRecord.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                    // A zero count or a negative error code from read passes nothing on.
                    if (len > 0) {
                        nui.a(buffer, len);
                    }
                }
            }
        }

        @Override
        public void onNuiAudioStateChanged(int state) {
            mainHandler.post(() -> {
                // State 0 starts capture and state 1 stops it; other states are ignored. Both
                // helpers return early when already in the wanted state, so a repeated state does
                // nothing more.
                if (state == 0) {
                    startAudioRecord();
                } else if (state == 1) {
                    stopAudioRecord();
                }
            });
        }

        @Override
        public void onNuiAudioRMSChanged(float rms) {}

        @Override
        public void onNuiVprEventCallback(int event) {}
    };

    // ========== 权限回调 ==========

    @PermissionCallback
    private void initWithPermission(PluginCall call) {
        // Resumes the call after the prompt that init started; the grant is checked again because
        // the user may refuse, and token and appkey are read back from the call, which init
        // already validated.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            doInit(call, call.getString("token"), call.getString("appkey"));
        } else {
            call.reject("录音权限被拒绝");
        }
    }

    // Counterpart for start: it runs after the prompt and starts recognition only if the grant now
    // holds.
    @PermissionCallback
    private void startWithPermission(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            doStart(call);
        } else {
            call.reject("录音权限被拒绝");
        }
    }

    // ========== Plugin 方法 ==========

    @PluginMethod
    public void init(PluginCall call) {
        String token = call.getString("token");
        String appKey = call.getString("appkey");

        // A missing or empty value rejects before any permission prompt or setup.
        if (token == null || token.isEmpty() || appKey == null || appKey.isEmpty()) {
            call.reject("token 和 appkey 不能为空");
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The string names the method that resumes this call, so renaming initWithPermission
            // means changing it here too.
            requestPermissionForAlias("mic", call, "initWithPermission");
            return;
        }

        doInit(call, token, appKey);
    }

    // Setup runs on a new thread, so the call is resolved or rejected from that thread once nui.c
    // returns.
    private void doInit(PluginCall call, String token, String appKey) {
        new Thread(() -> {
            try {
                // A repeated init calls nui.d on the old instance and replaces it, while the
                // callback object stays the same.
                if (nui != null) {
                    nui.d();
                    nui = null;
                }

                nui = new NativeNui();

                // 准备工作目录
                String workspaceDir = getContext().getFilesDir().getAbsolutePath() + "/nui_workspace";
                String debugPath = getContext().getFilesDir().getAbsolutePath() + "/nui_debug";
                new File(workspaceDir).mkdirs();
                new File(debugPath).mkdirs();

                // 拷贝资源到工作目录
                AssetCopier.copyAssets(getContext(), workspaceDir);

                // 构建初始化参数
                JSONObject initParam = new JSONObject();
                initParam.put("token", token);
                initParam.put("app_key", appKey);
                // The secure-settings ANDROID_ID is sent as device_id.
                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                initParam.put("device_id", deviceId);
                initParam.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
                initParam.put("workspace", workspaceDir);
                initParam.put("debug_path", debugPath);
                initParam.put("service_mode", "1");

                int ret = nui.c(nuiCallback, initParam.toString(),
                        LogLevel.LOG_LEVEL_VERBOSE, false);

                // Only a return of 0 resolves, and the resolved object carries that 0 as ret.
                if (ret == 0) {
                    call.resolve(new JSObject().put("ret", ret));
                } else {
                    // The instance that failed to initialise is dropped, so start still asks for
                    // init.
                    nui = null;
                    call.reject("NUI 初始化失败，错误码: " + ret);
                }
            } catch (JSONException e) {
                call.reject("初始化参数错误: " + e.getMessage());
            } catch (Exception e) {
                nui = null;
                call.reject("初始化异常: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Rejects while no instance is held, which is the case before init and after release.
        if (nui == null) {
            call.reject("请先调用 init() 初始化");
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Resumes in startWithPermission; the string must match that method name.
            requestPermissionForAlias("mic", call, "startWithPermission");
            return;
        }

        doStart(call);
    }

    // Unlike doInit, this runs on the calling thread. It is reached either directly from start or
    // after the permission prompt.
    private void doStart(PluginCall call) {
        try {
            JSONObject nlsConfig = new JSONObject();
            nlsConfig.put("enable_intermediate_result", true);
            nlsConfig.put("enable_punctuation_prediction", true);
            nlsConfig.put("enable_inverse_text_normalization", true);
            nlsConfig.put("sample_rate", SAMPLE_RATE);
            // Must match the PCM capture format above.
            nlsConfig.put("sr_format", "pcm");

            JSONObject strategy = new JSONObject();
            strategy.put("nls_config", nlsConfig);
            strategy.put("service_type", 4);

            // nui.e receives the strategy before nui.f is called with the P2T dialog mode and an
            // empty JSON object, and only a zero from nui.f resolves.
            nui.e(strategy.toString());

            int ret = nui.f(DialogMode.TYPE_P2T, "{}");
            if (ret == 0) {
                call.resolve();
            } else {
                call.reject("启动识别失败，错误码: " + ret);
            }
        } catch (JSONException e) {
            call.reject("识别参数错误: " + e.getMessage());
        } catch (Exception e) {
            call.reject("启动识别异常: " + e.getMessage());
        }
    }

    // nui.g is called first, then capture stops here as well, so the recorder ends even if no
    // audio-state 1 arrives; the call resolves even when no instance exists.
    @PluginMethod
    public void stop(PluginCall call) {
        if (nui != null) {
            nui.g();
        }
        stopAudioRecord();
        call.resolve();
    }

    // Same shape as stop, but it calls nui.b, and it also resolves without an instance.
    @PluginMethod
    public void cancel(PluginCall call) {
        if (nui != null) {
            nui.b();
        }
        stopAudioRecord();
        call.resolve();
    }

    // Capture stops before nui.d is called, and the instance is then dropped, so a later start
    // rejects until init runs again.
    @PluginMethod
    public void release(PluginCall call) {
        stopAudioRecord();
        if (nui != null) {
            nui.d();
            nui = null;
        }
        call.resolve();
    }

    // ========== 音频采集 ==========

    private synchronized void startAudioRecord() {
        // Repeated starts are no-ops. isRecording turns true only after startRecording succeeds;
        // a failure releases the recorder and cancels the dialog, which reports "stopped".
        if (isRecording) return;
        try {
            // A recorder left over from an earlier attempt is released before a new one is built.
            if (audioRecord != null) {
                audioRecord.release();
            }
            // The constructor and startRecording can both throw, and either leads to the catch
            // below.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE
            );
            audioRecord.startRecording();
            isRecording = true;
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            // Cancelled after this lock is let go, since the SDK may wait for its audio thread,
            // which waits on this lock.
            mainHandler.post(() -> {
                if (nui != null) {
                    nui.b();
                }
            });
        }
    }

    // Holds the plugin lock like the audio callback, so it waits for any read in progress. Once
    // isRecording is cleared, later callbacks skip the read.
    private synchronized void stopAudioRecord() {
        if (!isRecording) return;
        isRecording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                // ignore
            }
            // The recorder is dropped even when stop or release throws, so the next start builds a
            // fresh one.
            audioRecord = null;
        }
    }
}
