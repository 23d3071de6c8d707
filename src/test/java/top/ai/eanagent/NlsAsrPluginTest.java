/*
 * Drives the NlsAsr plugin against a fake microphone. init with a token and appkey creates the
 * nui_workspace folder. start records at 16 kHz and emits the recording, vad_start and vad_end
 * states, and stop ends reading. release returns the plugin to its uninitialised state. The second
 * test covers rejections for an empty token, start before init, and a denied microphone.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NlsAsrPluginTest {
    /**
     * A non-empty token and appkey, enough to pass the plugin's credential check.
     */
    private static final JSObject CREDENTIALS = new JSObject().put("token", "t0ken").put("appkey", "key");

    @After
    public void clearMicrophone() {
        // The source provider is static in ShadowAudioRecord, so it is cleared to keep this fake
        // microphone out of later tests.
        ShadowAudioRecord.clearSource();
    }

    private String nextState(PageCalls page) throws InterruptedException {
        return page.resolved().getString("state");
    }

    @Test
    public void recognisesVoiceActivityFromTheMicrophoneUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger reads = new AtomicInteger();
        AtomicInteger sampleRate = new AtomicInteger();
        // 10 frames of a loud 500 Hz tone, then silence
        ShadowAudioRecord.setSourceProvider(record -> {
            sampleRate.set(record.getSampleRate());
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Each read fills the buffer with 16-bit samples. Sample n = i/2 has phase
                    // 2π·500·n/16000, which gives 32 samples per cycle at amplitude 8000, and the
                    // first 10 reads are loud.
                    boolean loud = reads.getAndIncrement() < 10;
                    for (int i = 0; i + 1 < size; i += 2) {
                        short sample = (short) (loud ? 8000 * Math.sin(2 * Math.PI * 500 * i / 2 / 16000.0) : 0);
                        // Low byte first, as in little-endian PCM16. For example, 8000 is 0x1F40,
                        // written as 0x40 then 0x1F.
                        data[offset + i] = (byte) sample;
                        data[offset + i + 1] = (byte) (sample >> 8);
                    }
                    return size;
                }
            };
        });
        PageCalls page = new PageCalls();
        page.listen("NlsAsr", "started", "vadStart", "vadEnd", "stopped");

        page.call("NlsAsr", "init", CREDENTIALS);
        // ret 0 is the value a successful init returns to the page.
        assertEquals(0, (int) page.resolved().getInteger("ret"));
        assertTrue(new File(app.getFilesDir(), "nui_workspace").isDirectory());

        page.call("NlsAsr", "start", new JSObject());
        // Consumes start's own result; the state events follow in order.
        page.resolved();
        assertEquals("recording", nextState(page));
        assertEquals("vad_start", nextState(page));
        assertEquals("vad_end", nextState(page));
        // The recorder was opened at 16000 Hz, the rate the fake tone assumes.
        assertEquals(16000, sampleRate.get());

        page.call("NlsAsr", "stop", new JSObject());
        page.resolved();
        assertEquals("stopped", nextState(page));
        // Allows 50 ms for reading to wind down. The count must then stay fixed over a further 100
        // ms.
        Thread.sleep(50);
        int readsAfterStop = reads.get();
        Thread.sleep(100);
        assertEquals(readsAfterStop, reads.get());

        page.call("NlsAsr", "release", new JSObject());
        page.resolved();
        page.call("NlsAsr", "start", new JSObject());
        // After release, start gets the same rejection as before any init.
        assertEquals("请先调用 init() 初始化", page.rejected());
    }

    @Test
    public void refusesMissingCredentialsEarlyStartAndDeniedMicrophone() throws Exception {
        PageCalls page = new PageCalls();
        // An empty token is rejected even though the appkey is present.
        page.call("NlsAsr", "init", new JSObject().put("token", "").put("appkey", "key"));
        assertEquals("token 和 appkey 不能为空", page.rejected());
        page.call("NlsAsr", "start", new JSObject());
        assertEquals("请先调用 init() 初始化", page.rejected());

        page.call("NlsAsr", "init", CREDENTIALS);
        // RECORD_AUDIO is not granted in this test, so init asks for it, and denying it rejects
        // the pending init call.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("录音权限被拒绝", page.rejected());
    }
}
