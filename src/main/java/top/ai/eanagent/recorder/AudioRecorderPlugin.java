package top.ai.eanagent.recorder;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity as "AudioRecorder"; the app names nothing on it but its registration.
 */
@CapacitorPlugin(name = "AudioRecorder")
public class AudioRecorderPlugin extends Plugin {}
