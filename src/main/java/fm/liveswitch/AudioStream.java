/*
 * A media stream fixed to the Audio type, with default settings.
 */
package fm.liveswitch;

public class AudioStream extends MediaStream implements IAudioStream {
	public AudioStream() {
		super(StreamType.Audio);
	}
}
