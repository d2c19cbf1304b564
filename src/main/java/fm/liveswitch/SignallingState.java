package fm.liveswitch;

/**
 * WebRTC only: a WSS connection names it in members that throw.
 */
public enum SignallingState {
}
