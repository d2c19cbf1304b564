/*
 * Which way a stream carries media; media streams start as SendReceive.
 */
package fm.liveswitch;

public enum StreamDirection {
	SendReceive,
	SendOnly,
	ReceiveOnly,
	Inactive
}
