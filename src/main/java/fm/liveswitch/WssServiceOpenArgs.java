package fm.liveswitch;

public class WssServiceOpenArgs {
	private String _url;

	/**
	 * The media server's WebSocket URL, such as ws://127.0.0.1:8090.
	 */
	public String getUrl() {
		return _url;
	}

	public void setUrl(String value) {
		_url = value;
	}
}
