/*
 * Lifecycle of a connection; closing passes through Closing to Closed, failure through Failing to
 * Failed.
 */
package fm.liveswitch;

public enum ConnectionState {
	New,
	Connecting,
	Connected,
	Closing,
	Closed,
	Failing,
	Failed
}
