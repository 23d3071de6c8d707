package top.ai.eanagent.recorder;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity as "BackgroundAudioRecorder"; the app names nothing on it but its registration.
 */
@CapacitorPlugin(name = "BackgroundAudioRecorder")
public class BackgroundAudioRecorderPlugin extends Plugin {}
