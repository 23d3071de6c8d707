package nuisdk;

/**
 * Stand-in for the speech SDK's dialog mode (the SDK is served by no registry): the one mode that
 * NlsAsrPlugin opens, push-to-talk.
 */
public enum DialogMode {
    TYPE_P2T
}
