/*
 * Lists four modes a caller can select; the enum carries no behavior.
 */
package app.core;

public enum Mode {
    MODE_TTS,
    MODE_STREAM_INPUT_TTS,
    MODE_DIALOG,
    MODE_UTILS,
}
