package fm.liveswitch;

/**
 * What a completed close of the WebSocket resolves with.
 */
public class WebSocketCloseCompleteArgs {
}
