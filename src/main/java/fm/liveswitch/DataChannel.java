/*
 * An empty data channel type, given as its own channel parameter.
 */
package fm.liveswitch;

public class DataChannel implements IDataChannel<DataChannel> {
}
