package fm.liveswitch;

/**
 * Media received. A connection raises its frames, for the app to render.
 */
public class RemoteMedia extends Media {
}
