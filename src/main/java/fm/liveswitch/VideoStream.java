/*
 * A media stream fixed to the Video type, with default settings.
 */
package fm.liveswitch;

public class VideoStream extends MediaStream implements IVideoStream {
	public VideoStream() {
		super(StreamType.Video);
	}
}
