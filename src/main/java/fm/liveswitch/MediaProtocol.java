/*
 * Names the one media protocol here: media carried over WebSockets.
 */
package fm.liveswitch;

public enum MediaProtocol {
	WebSockets
}
