/*
 * A stream fixed to the Application type, carrying data channels.
 */
package fm.liveswitch;

public class DataStream extends StreamBase implements IDataStream<DataChannel> {
	public DataStream() {
		super(StreamType.Application);
	}
}
