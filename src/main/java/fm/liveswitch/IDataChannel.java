/*
 * Marker interface for data channels, parameterized by the channel type.
 */
package fm.liveswitch;

public interface IDataChannel<TDataChannel> {
}
