/*
 * Kind of a stream: audio, video or application data.
 */
package fm.liveswitch;

public enum StreamType {
	Audio,
	Video,
	Application
}
