package nuisdk;

/**
 * Stand-in for the speech SDK's callback type (the SDK is served by no registry): what
 * NlsAsrPlugin implements to receive events, audio requests and levels from {@link com.alibaba.idst.nui.NativeNui}.
 */
public interface NuiCallback {
    void onNuiEventCallback(int event, int ret, String msg, String extra);

    void onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(int state);

    void onNuiAudioRMSChanged(float rms);

    void onNuiVprEventCallback(int event);
}
