package fm.liveswitch;

/**
 * Media to send. Whatever captures it raises its frames.
 */
public class LocalMedia extends Media {
}
