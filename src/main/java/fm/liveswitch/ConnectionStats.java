/*
 * Plain holder of a connection's id and the time of the stats; both start null.
 */
package fm.liveswitch;

public class ConnectionStats {
	private String _id;

	public String getId() {
		return _id;
	}

	public void setId(String value) {
		_id = value;
	}

	private java.util.Date _timestamp;

	public java.util.Date getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(java.util.Date value) {
		_timestamp = value;
	}
}
