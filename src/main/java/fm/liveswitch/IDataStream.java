/*
 * Marker interface for data streams, parameterized by their channel type.
 */
package fm.liveswitch;

public interface IDataStream<TDataChannel> {
}
