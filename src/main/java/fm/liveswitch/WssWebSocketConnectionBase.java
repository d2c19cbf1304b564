/*
 * Base for a media connection that carries audio, video and data over a WebSocket instead of a
 * peer connection. The constructor sorts the given streams into audio, video and data lists by
 * stream type and flags each stream to use WSS for media. Subclasses supply the stream arrays, the
 * WssManager and whether they can send or receive. The calls run in order:
 * addToWebSocketConnection moves to Connecting and builds the manager, streamOverWebSocket hands
 * media and bitrates to it, updateWebSocketConnection sends only the flags that changed, and close
 * or fail stop it and reach Closed or Failed through setState, which raises the state-change
 * listeners. Members that only make sense for WebRTC, such as offers, descriptions, ICE servers
 * and the tie breaker, throw a RuntimeException.
 */
package fm.liveswitch;

import java.util.ArrayList;

/**
 * TConnection is the concrete subclass's own type, so event handlers receive the subclass;
 * raiseStateChange depends on this when it casts this to TConnection.
 */
abstract class WssWebSocketConnectionBase<TConnection extends fm.liveswitch.WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel>, TStream extends fm.liveswitch.StreamBase, TAudioStream extends fm.liveswitch.IAudioStream, TVideoStream extends fm.liveswitch.IVideoStream, TDataStream extends fm.liveswitch.IDataStream<TDataChannel>, TDataChannel extends fm.liveswitch.IDataChannel<TDataChannel>> extends fm.liveswitch.Dynamic implements fm.liveswitch.IConnection<TConnection, TStream, TAudioStream, TVideoStream, TDataStream> {
	/**
	 * One logger shared by all instances; each message passes this connection's id so log lines
	 * can be told apart per connection.
	 */
	private static fm.liveswitch.ILog __log = fm.liveswitch.Log.getLogger(fm.liveswitch.WssWebSocketConnection.class);

	/**
	 * Set once by initializeProperties to the given id or a generated one; setId lets subclasses
	 * replace it, and getStats copies whatever value it holds at call time.
	 */
	private String __id;

	public String getId() {
		return __id;
	}

	protected void setId(String value) {
		__id = value;
	}

	@Override
	public abstract TAudioStream[] getAudioStreams();

	/**
	 * Takes the first element of the subclass's array; a null array or an empty one yields null,
	 * so callers never see an index error.
	 */
	@Override
	public TAudioStream getAudioStream() {
		TAudioStream[] audioStreams = getAudioStreams();
		if (audioStreams != null && fm.liveswitch.ArrayExtensions.getLength(audioStreams) > 0) {
			return audioStreams[0];
		}
		else {
			return null;
		}
	}

	@Override
	public abstract TVideoStream[] getVideoStreams();

	/**
	 * Same rule as getAudioStream: first element of getVideoStreams, or null when that array is
	 * null or empty.
	 */
	@Override
	public TVideoStream getVideoStream() {
		TVideoStream[] videoStreams = getVideoStreams();
		if (videoStreams != null && fm.liveswitch.ArrayExtensions.getLength(videoStreams) > 0) {
			return videoStreams[0];
		}
		else {
			return null;
		}
	}

	@Override
	public abstract TDataStream[] getDataStreams();

	/**
	 * Same rule as getAudioStream, applied to getDataStreams.
	 */
	@Override
	public TDataStream getDataStream() {
		TDataStream[] dataStreams = getDataStreams();
		if (dataStreams != null && fm.liveswitch.ArrayExtensions.getLength(dataStreams) > 0) {
			return dataStreams[0];
		}
		else {
			return null;
		}
	}

	/**
	 * True only when getAudioStream finds a non-null first element, so an array whose first slot
	 * is null counts as having no audio.
	 */
	@Override
	public boolean getHasAudio() {
		return getAudioStream() != null;
	}

	@Override
	public boolean getHasData() {
		return getDataStream() != null;
	}

	@Override
	public boolean getHasVideo() {
		return getVideoStream() != null;
	}

	@Override
	public abstract TStream[] getStreams();

	/**
	 * Set to 1 by initializeProperties during construction.
	 */
	private int _deadStreamTimeout;

	@Override
	public int getDeadStreamTimeout() {
		return _deadStreamTimeout;
	}

	@Override
	public void setDeadStreamTimeout(int value) {
		_deadStreamTimeout = value;
	}

	/**
	 * Set to true by initializeProperties during construction.
	 */
	private boolean _legacyTimeout;

	@Override
	public boolean getLegacyTimeout() {
		return _legacyTimeout;
	}

	@Override
	public void setLegacyTimeout(boolean value) {
		_legacyTimeout = value;
	}

	/**
	 * Set to 30000 by initializeProperties during construction.
	 */
	private int _timeout;

	@Override
	public int getTimeout() {
		return _timeout;
	}

	@Override
	public void setTimeout(int value) {
		_timeout = value;
	}

	/**
	 * fail stores its error here before the state moves to Failing, so a state-change listener
	 * that sees Failing can already read the error.
	 */
	private Error _error;

	@Override
	public Error getError() {
		return _error;
	}

	@Override
	public void setError(Error value) {
		_error = value;
	}

	/**
	 * Combined dispatcher for this event: created on the first add, set back to null by remove
	 * once the list is empty, so a null check tells whether anyone is listening. The same pattern
	 * is used by every event field pair below.
	 */
	private fm.liveswitch.IAction2<String, String> _onExternalIdChange;

	/**
	 * A null handler is ignored. Handlers are appended with no duplicate check, so a handler added
	 * twice runs twice per event and needs two removes.
	 */
	@Override
	public void addOnExternalIdChange(fm.liveswitch.IAction2<String, String> value) {
		if (value != null) {
			if (_onExternalIdChange == null) {
				_onExternalIdChange = new fm.liveswitch.IAction2<String, String>() {
					@SuppressWarnings("unchecked")
					public void invoke(String arg1, String arg2) {
						// Iterates over a copy of the list, so a handler that adds or removes
						// listeners while running cannot trigger a ConcurrentModificationException
						// and only affects later events.
						for (fm.liveswitch.IAction2 item : new java.util.ArrayList<fm.liveswitch.IAction2<String, String>>(__onExternalIdChange)) {
							item.invoke(arg1, arg2);
						}
					}
				};
			}
			try {
				__onExternalIdChange.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	/**
	 * When the value is a delegate wrapper, the registered wrapper with the same id is looked up
	 * and removed instead, so a freshly built wrapper for the same target still matches. Removing
	 * a handler that was never added changes nothing, and any exception from the remove is
	 * swallowed.
	 */
	@Override
	public void removeOnExternalIdChange(fm.liveswitch.IAction2<String, String> value) {
		if (value instanceof fm.liveswitch.IActionDelegate2) {
			fm.liveswitch.IActionDelegate2 functionDelegate = (fm.liveswitch.IActionDelegate2)value;
			fm.liveswitch.IAction2 fn = fm.liveswitch.Global.findIActionDelegate2WithId(__onExternalIdChange, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction2<String, String>)fn;
			}
		}
		try {
			__onExternalIdChange.remove(value);
		}
		catch (Exception e) {
		}
		// Dropping the dispatcher when the last handler goes makes the null checks before invoke
		// skip this event entirely.
		if (__onExternalIdChange.size() == 0) {
			_onExternalIdChange = null;
		}
	}

	/**
	 * Backing list for the external id event. It is initialised when the object is created, before
	 * the constructor body runs, so add and remove can use it at any time.
	 */
	private java.util.List<fm.liveswitch.IAction2<String, String>> __onExternalIdChange = new java.util.ArrayList<fm.liveswitch.IAction2<String, String>>();
	/**
	 * Dispatcher for gathering state changes; it follows the same lazy create and reset-to-null
	 * rules as _onExternalIdChange.
	 */
	private fm.liveswitch.IAction1<TConnection> _onGatheringStateChange;

	@Override
	public void addOnGatheringStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value != null) {
			if (_onGatheringStateChange == null) {
				_onGatheringStateChange = new fm.liveswitch.IAction1<TConnection>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection) {
						for (fm.liveswitch.IAction1 item : new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>(__onGatheringStateChange)) {
							item.invoke(connection);
						}
					}
				};
			}
			try {
				__onGatheringStateChange.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnGatheringStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value instanceof fm.liveswitch.IActionDelegate1) {
			fm.liveswitch.IActionDelegate1 functionDelegate = (fm.liveswitch.IActionDelegate1)value;
			// Delegate-id lookup, as in removeOnExternalIdChange, so a new wrapper around the same
			// target removes the registered one.
			fm.liveswitch.IAction1 fn = fm.liveswitch.Global.findIActionDelegate1WithId(__onGatheringStateChange, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction1<TConnection>)fn;
			}
		}
		try {
			__onGatheringStateChange.remove(value);
		}
		catch (Exception e) {
		}
		if (__onGatheringStateChange.size() == 0) {
			_onGatheringStateChange = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction1<TConnection>> __onGatheringStateChange = new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>();
	/**
	 * Dispatcher for ICE connection state changes; same lifecycle as the other event dispatchers.
	 */
	private fm.liveswitch.IAction1<TConnection> _onIceConnectionStateChange;

	@Override
	public void addOnIceConnectionStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value != null) {
			if (_onIceConnectionStateChange == null) {
				_onIceConnectionStateChange = new fm.liveswitch.IAction1<TConnection>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection) {
						for (fm.liveswitch.IAction1 item : new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>(__onIceConnectionStateChange)) {
							item.invoke(connection);
						}
					}
				};
			}
			try {
				__onIceConnectionStateChange.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnIceConnectionStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value instanceof fm.liveswitch.IActionDelegate1) {
			fm.liveswitch.IActionDelegate1 functionDelegate = (fm.liveswitch.IActionDelegate1)value;
			fm.liveswitch.IAction1 fn = fm.liveswitch.Global.findIActionDelegate1WithId(__onIceConnectionStateChange, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction1<TConnection>)fn;
			}
		}
		try {
			__onIceConnectionStateChange.remove(value);
		}
		catch (Exception e) {
		}
		if (__onIceConnectionStateChange.size() == 0) {
			_onIceConnectionStateChange = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction1<TConnection>> __onIceConnectionStateChange = new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>();
	/**
	 * Dispatcher for local candidate events, passing the connection and a candidate to each
	 * handler in order of registration.
	 */
	private fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> _onLocalCandidate;

	@Override
	public void addOnLocalCandidate(fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> value) {
		if (value != null) {
			if (_onLocalCandidate == null) {
				_onLocalCandidate = new fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection, fm.liveswitch.Candidate candidate) {
						for (fm.liveswitch.IAction2 item : new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>>(__onLocalCandidate)) {
							item.invoke(connection, candidate);
						}
					}
				};
			}
			try {
				__onLocalCandidate.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnLocalCandidate(fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> value) {
		if (value instanceof fm.liveswitch.IActionDelegate2) {
			fm.liveswitch.IActionDelegate2 functionDelegate = (fm.liveswitch.IActionDelegate2)value;
			fm.liveswitch.IAction2 fn = fm.liveswitch.Global.findIActionDelegate2WithId(__onLocalCandidate, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>)fn;
			}
		}
		try {
			__onLocalCandidate.remove(value);
		}
		catch (Exception e) {
		}
		if (__onLocalCandidate.size() == 0) {
			_onLocalCandidate = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>> __onLocalCandidate = new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>>();
	/**
	 * Dispatcher for local description events; handlers receive the connection and a session
	 * description.
	 */
	private fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> _onLocalDescription;

	@Override
	public void addOnLocalDescription(fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> value) {
		if (value != null) {
			if (_onLocalDescription == null) {
				_onLocalDescription = new fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection, fm.liveswitch.SessionDescription sessionDescription) {
						for (fm.liveswitch.IAction2 item : new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>>(__onLocalDescription)) {
							item.invoke(connection, sessionDescription);
						}
					}
				};
			}
			try {
				__onLocalDescription.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnLocalDescription(fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> value) {
		if (value instanceof fm.liveswitch.IActionDelegate2) {
			fm.liveswitch.IActionDelegate2 functionDelegate = (fm.liveswitch.IActionDelegate2)value;
			fm.liveswitch.IAction2 fn = fm.liveswitch.Global.findIActionDelegate2WithId(__onLocalDescription, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>)fn;
			}
		}
		try {
			__onLocalDescription.remove(value);
		}
		catch (Exception e) {
		}
		if (__onLocalDescription.size() == 0) {
			_onLocalDescription = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>> __onLocalDescription = new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>>();
	/**
	 * Dispatcher for remote candidate events; same registration and removal rules as the local
	 * candidate event.
	 */
	private fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> _onRemoteCandidate;

	@Override
	public void addOnRemoteCandidate(fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> value) {
		if (value != null) {
			if (_onRemoteCandidate == null) {
				_onRemoteCandidate = new fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection, fm.liveswitch.Candidate candidate) {
						for (fm.liveswitch.IAction2 item : new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>>(__onRemoteCandidate)) {
							item.invoke(connection, candidate);
						}
					}
				};
			}
			try {
				__onRemoteCandidate.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnRemoteCandidate(fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate> value) {
		if (value instanceof fm.liveswitch.IActionDelegate2) {
			fm.liveswitch.IActionDelegate2 functionDelegate = (fm.liveswitch.IActionDelegate2)value;
			fm.liveswitch.IAction2 fn = fm.liveswitch.Global.findIActionDelegate2WithId(__onRemoteCandidate, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>)fn;
			}
		}
		try {
			__onRemoteCandidate.remove(value);
		}
		catch (Exception e) {
		}
		if (__onRemoteCandidate.size() == 0) {
			_onRemoteCandidate = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>> __onRemoteCandidate = new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.Candidate>>();
	/**
	 * Dispatcher for remote description events; same lifecycle as the other dispatchers.
	 */
	private fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> _onRemoteDescription;

	@Override
	public void addOnRemoteDescription(fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> value) {
		if (value != null) {
			if (_onRemoteDescription == null) {
				_onRemoteDescription = new fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection, fm.liveswitch.SessionDescription sessionDescription) {
						for (fm.liveswitch.IAction2 item : new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>>(__onRemoteDescription)) {
							item.invoke(connection, sessionDescription);
						}
					}
				};
			}
			try {
				__onRemoteDescription.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnRemoteDescription(fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription> value) {
		if (value instanceof fm.liveswitch.IActionDelegate2) {
			fm.liveswitch.IActionDelegate2 functionDelegate = (fm.liveswitch.IActionDelegate2)value;
			fm.liveswitch.IAction2 fn = fm.liveswitch.Global.findIActionDelegate2WithId(__onRemoteDescription, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>)fn;
			}
		}
		try {
			__onRemoteDescription.remove(value);
		}
		catch (Exception e) {
		}
		if (__onRemoteDescription.size() == 0) {
			_onRemoteDescription = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>> __onRemoteDescription = new java.util.ArrayList<fm.liveswitch.IAction2<TConnection, fm.liveswitch.SessionDescription>>();
	/**
	 * Dispatcher for signalling state changes; handlers receive only the connection.
	 */
	private fm.liveswitch.IAction1<TConnection> _onSignallingStateChange;

	@Override
	public void addOnSignallingStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value != null) {
			if (_onSignallingStateChange == null) {
				_onSignallingStateChange = new fm.liveswitch.IAction1<TConnection>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection) {
						for (fm.liveswitch.IAction1 item : new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>(__onSignallingStateChange)) {
							item.invoke(connection);
						}
					}
				};
			}
			try {
				__onSignallingStateChange.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnSignallingStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value instanceof fm.liveswitch.IActionDelegate1) {
			fm.liveswitch.IActionDelegate1 functionDelegate = (fm.liveswitch.IActionDelegate1)value;
			fm.liveswitch.IAction1 fn = fm.liveswitch.Global.findIActionDelegate1WithId(__onSignallingStateChange, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction1<TConnection>)fn;
			}
		}
		try {
			__onSignallingStateChange.remove(value);
		}
		catch (Exception e) {
		}
		if (__onSignallingStateChange.size() == 0) {
			_onSignallingStateChange = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction1<TConnection>> __onSignallingStateChange = new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>();
	/**
	 * Dispatcher for connection state changes. It is the one event raised by this class's own
	 * logic, through raiseStateChange whenever setState changes __state.
	 */
	private fm.liveswitch.IAction1<TConnection> _onStateChange;

	@Override
	public void addOnStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value != null) {
			if (_onStateChange == null) {
				_onStateChange = new fm.liveswitch.IAction1<TConnection>() {
					@SuppressWarnings("unchecked")
					public void invoke(TConnection connection) {
						for (fm.liveswitch.IAction1 item : new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>(__onStateChange)) {
							item.invoke(connection);
						}
					}
				};
			}
			try {
				__onStateChange.add(value);
			}
			catch (Exception e) {
				fm.liveswitch.Log.error("Could not attach event listener.", e);
			}
		}
	}

	@Override
	public void removeOnStateChange(fm.liveswitch.IAction1<TConnection> value) {
		if (value instanceof fm.liveswitch.IActionDelegate1) {
			fm.liveswitch.IActionDelegate1 functionDelegate = (fm.liveswitch.IActionDelegate1)value;
			fm.liveswitch.IAction1 fn = fm.liveswitch.Global.findIActionDelegate1WithId(__onStateChange, functionDelegate.getId());
			if (fn != null) {
				value = (fm.liveswitch.IAction1<TConnection>)fn;
			}
		}
		try {
			__onStateChange.remove(value);
		}
		catch (Exception e) {
		}
		if (__onStateChange.size() == 0) {
			_onStateChange = null;
		}
	}

	private java.util.List<fm.liveswitch.IAction1<TConnection>> __onStateChange = new java.util.ArrayList<fm.liveswitch.IAction1<TConnection>>();

	/**
	 * The checked Exception is wrapped in a RuntimeException so the method can throw without a
	 * throws clause; every WebRTC-only member below uses the same form.
	 */
	public void addIceServer(fm.liveswitch.IceServer iceServer)
	{
		throw new RuntimeException(new Exception("AddIceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void addIceServers(fm.liveswitch.IceServer[] iceServers)
	{
		throw new RuntimeException(new Exception("AddIceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public Future<fm.liveswitch.Candidate> addRemoteCandidate(fm.liveswitch.Candidate candidate)
	{
		throw new RuntimeException(new Exception("AddRemoteCandidate is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Filled only by addStreamInternal during construction; protected so subclasses can build the
	 * arrays their abstract stream getters return.
	 */
	protected ArrayList<TAudioStream> __audioStreams;
	protected ArrayList<TVideoStream> __videoStreams;
	protected ArrayList<TDataStream> __dataStreams;
	/**
	 * Local media for audio and for video are held apart and handed in that order to the manager's
	 * streamLocalMedia.
	 */
	fm.liveswitch.LocalMedia __localMediaForAudio;
	fm.liveswitch.LocalMedia __localMediaForVideo;
	fm.liveswitch.RemoteMedia __remoteMedia;
	/**
	 * Null until addToWebSocketConnection runs. streamOverWebSocket and updateWebSocketConnection
	 * dereference it without a check, so they must be called after it; terminate handles the null
	 * case.
	 */
	private WssManager __manager;
	/**
	 * Starts at New and changes only through setState, which applies the terminal-state rules.
	 */
	private ConnectionState __state;
	/**
	 * Set by the first close or fail and never cleared, so only that first call drives the state
	 * towards Closed or Failed.
	 */
	private boolean __terminating;

	/**
	 * The lists and the state must be set before initializeProperties, because addStreamsInternal
	 * fills the lists.
	 */
	public WssWebSocketConnectionBase(String id, fm.liveswitch.LocalMedia localMediaForAudio, fm.liveswitch.LocalMedia localMediaForVideo, fm.liveswitch.RemoteMedia remoteMedia, TStream[] streams) {
		__audioStreams = new ArrayList<TAudioStream>();
		__videoStreams = new ArrayList<TVideoStream>();
		__dataStreams = new ArrayList<TDataStream>();
		__state = ConnectionState.New;
		__terminating = false;
		initializeProperties(id, localMediaForAudio, localMediaForVideo, remoteMedia, streams);
	}

	/**
	 * Passes a null id, which makes initializeProperties generate one.
	 */
	public WssWebSocketConnectionBase(fm.liveswitch.LocalMedia localMediaForAudio, fm.liveswitch.LocalMedia localMediaForVideo, fm.liveswitch.RemoteMedia remoteMedia, TStream[] streams) {
		__audioStreams = new ArrayList<TAudioStream>();
		__videoStreams = new ArrayList<TVideoStream>();
		__dataStreams = new ArrayList<TDataStream>();
		__state = ConnectionState.New;
		__terminating = false;
		initializeProperties(null, localMediaForAudio, localMediaForVideo, remoteMedia, streams);
	}

	/**
	 * A null streams array throws NullPointerException from the for-each in addStreamsInternal
	 * before any timeout or id is set.
	 */
	private void initializeProperties(String id, fm.liveswitch.LocalMedia localMediaForAudio, fm.liveswitch.LocalMedia localMediaForVideo, fm.liveswitch.RemoteMedia remoteMedia, TStream[] streams) {
		__localMediaForAudio = localMediaForAudio;
		__localMediaForVideo = localMediaForVideo;
		__remoteMedia = remoteMedia;
		addStreamsInternal(streams);
		setLegacyTimeout(true);
		setTimeout(30000);
		setDeadStreamTimeout(1);
		// A null id falls back to a generated id; any other value, the empty string included, is
		// kept as given.
		__id = (id == null ? fm.liveswitch.Utility.generateId() : id);
	}

	public Future<fm.liveswitch.SessionDescription> createAnswer()
	{
		throw new RuntimeException(new Exception("CreateAnswer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public Future<fm.liveswitch.SessionDescription> createOffer()
	{
		throw new RuntimeException(new Exception("CreateOffer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.BundlePolicy getBundlePolicy()
	{
		throw new RuntimeException(new Exception("BundlePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setBundlePolicy(fm.liveswitch.BundlePolicy value)
	{
		throw new RuntimeException(new Exception("BundlePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public String getCanonicalName()
	{
		throw new RuntimeException(new Exception("CanonicalName is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public String getExternalId()
	{
		throw new RuntimeException(new Exception("ExternalId is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setExternalId(String value)
	{
		throw new RuntimeException(new Exception("ExternalId is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.IceGatheringState getGatheringState()
	{
		throw new RuntimeException(new Exception("GatheringState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.IceConnectionState getIceConnectionState()
	{
		throw new RuntimeException(new Exception("IceConnectionState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.IceGatherPolicy getIceGatherPolicy()
	{
		throw new RuntimeException(new Exception("IceGatherPolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceGatherPolicy(fm.liveswitch.IceGatherPolicy value)
	{
		throw new RuntimeException(new Exception("IceGatherPolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.IceServer getIceServer()
	{
		throw new RuntimeException(new Exception("IceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceServer(fm.liveswitch.IceServer value)
	{
		throw new RuntimeException(new Exception("IceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.IceServer[] getIceServers()
	{
		throw new RuntimeException(new Exception("IceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceServers(fm.liveswitch.IceServer[] value)
	{
		throw new RuntimeException(new Exception("IceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.SessionDescription getLocalDescription()
	{
		throw new RuntimeException(new Exception("LocalDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Always returns WebSockets, which tells callers this connection carries media over the socket
	 * rather than a peer connection.
	 */
	public fm.liveswitch.MediaProtocol getMediaProtocol()
	{
		return MediaProtocol.WebSockets;
	}

	public fm.liveswitch.SessionDescription getRemoteDescription()
	{
		throw new RuntimeException(new Exception("RemoteDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.SignallingState getSignallingState()
	{
		throw new RuntimeException(new Exception("SignallingState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Returns a promise that is already resolved and carries only the id and a UTC timestamp; no
	 * per-stream figures are gathered.
	 */
	public Future<fm.liveswitch.ConnectionStats> getStats()
	{
		fm.liveswitch.Promise<fm.liveswitch.ConnectionStats> promise = new fm.liveswitch.Promise<fm.liveswitch.ConnectionStats>();

		fm.liveswitch.ConnectionStats connectionStats = new fm.liveswitch.ConnectionStats();
		connectionStats.setId(this.getId());
		connectionStats.setTimestamp(fm.liveswitch.DateExtensions.getUtcNow());

		promise.resolve(connectionStats);

		return promise;
	}

	public String getTieBreaker()
	{
		throw new RuntimeException(new Exception("TieBreaker is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setTieBreaker(String value)
	{
		throw new RuntimeException(new Exception("TieBreaker is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public fm.liveswitch.TrickleIcePolicy getTrickleIcePolicy()
	{
		throw new RuntimeException(new Exception("TrickleIcePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setTrickleIcePolicy(fm.liveswitch.TrickleIcePolicy value)
	{
		throw new RuntimeException(new Exception("TrickleIcePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Builds the manager that owns the socket for this connection; addToWebSocketConnection calls
	 * it once per call and keeps the result.
	 */
	protected abstract WssManager createWssManager(WssServiceOpenArgs args);

	public fm.liveswitch.ConnectionState getState()
	{
		return __state;
	}

	/**
	 * Together with isCapableOfSending, decides which halves of streamOverWebSocket and
	 * updateWebSocketConnection run.
	 */
	protected abstract boolean isCapableOfReceiving();

	protected abstract boolean isCapableOfSending();

	/**
	 * True for Closing, Closed, Failing and Failed; false for any other state, such as New or
	 * Connecting.
	 */
	protected boolean isTerminatingOrTerminated()
	{
		return fm.liveswitch.Global.equals(__state, ConnectionState.Closed) || fm.liveswitch.Global.equals(__state, ConnectionState.Closing) || fm.liveswitch.Global.equals(__state, ConnectionState.Failed) || fm.liveswitch.Global.equals(__state, ConnectionState.Failing);
	}

	/**
	 * The stream type decides which list a stream joins. Each cast is checked at runtime against
	 * the interface that bounds the type parameter, so a stream whose type doesn't match its
	 * interface throws ClassCastException.
	 */
	private void addStreamInternal(TStream stream)
	{
		// Application streams go to the data list. Each cast is unchecked at compile time, so a
		// mismatched stream type throws ClassCastException.
		if (fm.liveswitch.Global.equals(stream.getType(), StreamType.Application))
		{
			__dataStreams.add((TDataStream)stream);
		}
		else if (fm.liveswitch.Global.equals(stream.getType(), StreamType.Audio))
		{
			__audioStreams.add((TAudioStream)stream);
		}
		else if (fm.liveswitch.Global.equals(stream.getType(), StreamType.Video))
		{
			__videoStreams.add((TVideoStream)stream);
		}
		else
		{
			// Because this runs from the constructor, an unsupported type fails construction;
			// streams earlier in the array have already been added and flagged for WSS.
			throw new RuntimeException(new Exception("Unsupported stream type."));
		}
	}

	private void addStreamsInternal(TStream[] streams)
	{
		for (TStream stream : streams)
		{
			// Flagged before sorting, so even a stream that then fails in addStreamInternal has
			// already been told to use WSS for media.
			stream.setUseWssForMedia(true);

			addStreamInternal(stream);
		}
	}

	private void raiseStateChange()
	{
		// The dispatcher is read into a local once, so a remove that nulls the field between the
		// check and the call cannot cause a NullPointerException here.
		fm.liveswitch.IAction1<TConnection> onStateChange = _onStateChange;
		if (onStateChange != null)
		{
			onStateChange.invoke((TConnection)this);
		}
	}

	public void removeIceServer(fm.liveswitch.IceServer iceServer)
	{
		throw new RuntimeException(new Exception("RemoveIceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void removeIceServers(fm.liveswitch.IceServer[] iceServers)
	{
		throw new RuntimeException(new Exception("RemoveIceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public Future<fm.liveswitch.SessionDescription> setLocalDescription(fm.liveswitch.SessionDescription sessionDescription)
	{
		throw new RuntimeException(new Exception("SetLocalDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public Future<fm.liveswitch.SessionDescription> setRemoteDescription(fm.liveswitch.SessionDescription sessionDescription)
	{
		throw new RuntimeException(new Exception("SetRemoteDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Keeps the first terminal path. Closing is ignored once Failing, Failed or Closed; Failing is
	 * ignored once Closing, Failed or Closed. Closed arriving during Failing becomes Failed, and
	 * Failed arriving during Closing becomes Closed. For example, fail then close gives Failing
	 * and then Failed, never Closed.
	 */
	public void setState(ConnectionState value)
	{
		// Computed before any redirect; the redirect branches return early and raise the event
		// themselves, so this flag only governs the plain assignment at the end.
		boolean changed = !fm.liveswitch.Global.equals(__state, value);
		if (fm.liveswitch.Global.equals(value, ConnectionState.Closing))
		{
			if (fm.liveswitch.Global.equals(__state, ConnectionState.Failing) || fm.liveswitch.Global.equals(__state, ConnectionState.Failed) || fm.liveswitch.Global.equals(__state, ConnectionState.Closed))
			{
				return;
			}
		}
		else if (fm.liveswitch.Global.equals(value, ConnectionState.Failing))
		{
			if (fm.liveswitch.Global.equals(__state, ConnectionState.Closing) || fm.liveswitch.Global.equals(__state, ConnectionState.Failed) || fm.liveswitch.Global.equals(__state, ConnectionState.Closed))
			{
				return;
			}
		}
		else if (fm.liveswitch.Global.equals(value, ConnectionState.Closed))
		{
			if (fm.liveswitch.Global.equals(__state, ConnectionState.Failed))
			{
				return;
			}
			else if (fm.liveswitch.Global.equals(__state, ConnectionState.Failing))
			{
				// Example: fail runs first, then a close-completion sets Closed; the state becomes
				// Failed, so the failure outcome is kept and listeners still see one final change.
				__state = ConnectionState.Failed;
				raiseStateChange();
				return;
			}
			else if (!fm.liveswitch.Global.equals(__state, ConnectionState.Closing))
			{
				// Jumping to Closed from a state other than Closing, for example Connecting, is
				// logged but still applied below.
				__log.warn(this.getId(), fm.liveswitch.StringExtensions.concat("Transitioning to Closed state when not in Closing State. Current state: ", __state.toString()));
			}
		}
		else if (fm.liveswitch.Global.equals(value, ConnectionState.Failed))
		{
			if (fm.liveswitch.Global.equals(__state, ConnectionState.Closed))
			{
				return;
			}
			else if (fm.liveswitch.Global.equals(__state, ConnectionState.Closing))
			{
				// Mirror of the Failing case above: a Failed request during Closing ends in
				// Closed, so the close that started first decides the outcome.
				__state = ConnectionState.Closed;
				raiseStateChange();
				return;
			}
			else if (!fm.liveswitch.Global.equals(__state, ConnectionState.Failing))
			{
				// Jumping to Failed without Failing first is logged but still applied.
				__log.warn(this.getId(), fm.liveswitch.StringExtensions.concat("Transitioning to Failed state when not in Failing State. Current state: ", __state.toString()));
			}
		}

		// Setting the current state again raises nothing, so two setState(Connecting) calls notify
		// listeners once.
		if (changed)
		{
			__state = value;
			raiseStateChange();
		}
	}

	/**
	 * Connecting is set before the manager is built, so state listeners see Connecting before any
	 * socket work starts.
	 */
	public void addToWebSocketConnection(WssServiceOpenArgs args) {
		__log.debug(this.getId(), fm.liveswitch.StringExtensions.concat("Creating WssManager and opening the WebSocket for connection ", this.getId(), "."));
		setState(ConnectionState.Connecting);
		__manager = createWssManager(args);
	}

	/**
	 * Sending runs only when the subclass can send and receiving only when it can receive; a
	 * connection that can do both starts both, using the same pair of stream ids.
	 */
	public void streamOverWebSocket(int audioWebSocketStreamId, int videoWebSocketStreamId) {
		__log.debug(this.getId(), fm.liveswitch.StringExtensions.concat(new String[] { "Begin streaming over WSS media connection with audioWebSocketStreamId ", fm.liveswitch.IntegerExtensions.toString(audioWebSocketStreamId), " and videoWebSocketStreamId ", fm.liveswitch.IntegerExtensions.toString(videoWebSocketStreamId), "." }));

		if (isCapableOfSending())
		{
			// Default audio bitrate. A positive max send bitrate replaces it after multiplying by
			// 1000, e.g. 32 gives 32000; zero or a negative value keeps 64000.
			int audioBitrate = 64000;
			TAudioStream audioStream = getAudioStream();
			if (audioStream != null)
			{
				int rate = audioStream.getMaxSendBitrate();
				if (rate > 0)
				{
					audioBitrate = rate * 1000;
				}
			}

			// Default video bitrate, used when there is no video stream or its max send bitrate is
			// not positive; e.g. 1000 gives 1000000 instead.
			int videoBitrate = 691000;
			TVideoStream videoStream = getVideoStream();
			if (videoStream != null)
			{
				int rate = videoStream.getMaxSendBitrate();
				if (rate > 0)
				{
					videoBitrate = rate * 1000;
				}
			}

			__manager.streamLocalMedia(__localMediaForAudio, __localMediaForVideo, audioWebSocketStreamId, videoWebSocketStreamId, audioBitrate, videoBitrate);
		}
		if (isCapableOfReceiving())
		{
			__manager.streamRemoteMedia(__remoteMedia, audioWebSocketStreamId, videoWebSocketStreamId);
		}
	}

	/**
	 * For each of the six flags an update bit is set only when the stream's current state differs
	 * from config, and the value sent is then the config value, otherwise false. A missing stream
	 * or a missing capability leaves that medium's bits false. The promise goes to the manager to
	 * settle.
	 */
	public void updateWebSocketConnection(ConnectionConfig config, Promise<Object> promise) {
		boolean updateLocalAudioMuted = false;
		boolean updateLocalAudioDisabled = false;
		boolean updateRemoteAudioDisabled = false;
		boolean localAudioMuted = false;
		boolean localAudioDisabled = false;
		boolean remoteAudioDisabled = false;

		if (this.getAudioStream() != null)
		{
			if (this.isCapableOfSending())
			{
				// Example: audio input not muted and config asking for muted gives update true
				// with value true; if both are already muted, update is false and the value stays
				// false.
				updateLocalAudioMuted = !fm.liveswitch.Global.equals(this.getAudioStream().getInputMuted(), config.getLocalAudioMuted());
				if (!updateLocalAudioMuted)
				{
					localAudioMuted = false;
				}
				else
				{
					localAudioMuted = config.getLocalAudioMuted();
				}

				// An Inactive direction counts as disabled; e.g. direction Inactive with config
				// disabled false gives update true and value false, which re-enables the stream.
				updateLocalAudioDisabled = !fm.liveswitch.Global.equals(fm.liveswitch.Global.equals(this.getAudioStream().getDirection(), StreamDirection.Inactive), config.getLocalAudioDisabled());
				if (!updateLocalAudioDisabled)
				{
					localAudioDisabled = false;
				}
				else
				{
					localAudioDisabled = config.getLocalAudioDisabled();
				}
			}
			if (this.isCapableOfReceiving())
			{
				// The remote side counts as disabled when the stream is not receiving remote
				// sends, so getRemoteSend false with config disabled true needs no update.
				updateRemoteAudioDisabled = !fm.liveswitch.Global.equals(!this.getAudioStream().getRemoteSend(), config.getRemoteAudioDisabled());
				if (!updateRemoteAudioDisabled)
				{
					remoteAudioDisabled = false;
				}
				else
				{
					remoteAudioDisabled = config.getRemoteAudioDisabled();
				}
			}
		}

		boolean updateLocalVideoMuted = false;
		boolean updateLocalVideoDisabled = false;
		boolean updateRemoteVideoDisabled = false;
		boolean localVideoMuted = false;
		boolean localVideoDisabled = false;
		boolean remoteVideoDisabled = false;

		// Video follows the same rules as audio, using the video stream's muted state, direction
		// and remote send flag.
		if (this.getVideoStream() != null)
		{
			if (this.isCapableOfSending())
			{
				updateLocalVideoMuted = !fm.liveswitch.Global.equals(this.getVideoStream().getInputMuted(), config.getLocalVideoMuted());
				if (!updateLocalVideoMuted)
				{
					localVideoMuted = false;
				}
				else
				{
					localVideoMuted = config.getLocalVideoMuted();
				}

				updateLocalVideoDisabled = !fm.liveswitch.Global.equals(fm.liveswitch.Global.equals(this.getVideoStream().getDirection(), StreamDirection.Inactive), config.getLocalVideoDisabled());
				if (!updateLocalVideoDisabled)
				{
					localVideoDisabled = false;
				}
				else
				{
					localVideoDisabled = config.getLocalVideoDisabled();
				}
			}
			if (this.isCapableOfReceiving())
			{
				updateRemoteVideoDisabled = !fm.liveswitch.Global.equals(!this.getVideoStream().getRemoteSend(), config.getRemoteVideoDisabled());
				if (!updateRemoteVideoDisabled)
				{
					remoteVideoDisabled = false;
				}
				else
				{
					remoteVideoDisabled = config.getRemoteVideoDisabled();
				}
			}
		}

		// Needs __manager from addToWebSocketConnection; all twelve values go in one message, so
		// unchanged flags travel with update false.
		__manager.sendConnectionUpdate(promise, updateLocalAudioMuted, localAudioMuted, updateLocalAudioDisabled, localAudioDisabled, updateRemoteAudioDisabled, remoteAudioDisabled, updateLocalVideoMuted, localVideoMuted, updateLocalVideoDisabled, localVideoDisabled, updateRemoteVideoDisabled, remoteVideoDisabled);
	}

	/**
	 * Returns true only for the call that starts termination. The intermediate state is set at
	 * once; the final state follows when the manager's stop completes, or immediately when no
	 * manager was ever created.
	 */
	private boolean terminate(ConnectionState connectionState, final ConnectionState finalConnectionState) {
		if (__terminating)
		{
			return false;
		}
		__terminating = true;

		this.setState(connectionState);

		if (__manager != null)
		{
			__manager.stop().then(new IAction1<WebSocketCloseCompleteArgs>()
			{
				@Override
				public void invoke(WebSocketCloseCompleteArgs args)
				{
					// Runs on stop completion, so listeners can see the intermediate state first
					// and the final state later through setState's terminal rules.
					WssWebSocketConnectionBase.this.setState(finalConnectionState);
				}
			});
		}
		else
		{
			this.setState(finalConnectionState);
		}

		return true;
	}

	/**
	 * False means termination had already begun, by an earlier close or fail, and this call
	 * changed nothing.
	 */
	public boolean close() {
		return terminate(ConnectionState.Closing, ConnectionState.Closed);
	}

	/**
	 * The error is stored before the terminating check, so a fail after close still records its
	 * error even though the state keeps following the close path.
	 */
	public void fail(Error error) {
		this.setError(error);
		terminate(ConnectionState.Failing, ConnectionState.Failed);
	}

	// Raises the WebRTC-only events, which this connection type never fires otherwise.
	private void unnecessaryInvocations()
	{
		// Each dispatcher exists only while handlers are registered, hence the null checks; every
		// argument passed is null, so handlers must not assume a connection or payload.
		if (_onIceConnectionStateChange != null)
		{
			_onIceConnectionStateChange.invoke(null);
		}
		if (_onGatheringStateChange != null)
		{
			_onGatheringStateChange.invoke(null);
		}
		if (_onExternalIdChange != null)
		{
			_onExternalIdChange.invoke(null, null);
		}
		if (_onLocalDescription != null)
		{
			_onLocalDescription.invoke(null, null);
		}
		if (_onRemoteDescription != null)
		{
			_onRemoteDescription.invoke(null, null);
		}
		if (_onLocalCandidate != null)
		{
			_onLocalCandidate.invoke(null, null);
		}
		if (_onRemoteCandidate != null)
		{
			_onRemoteCandidate.invoke(null, null);
		}
		if (_onSignallingStateChange != null)
		{
			_onSignallingStateChange.invoke(null);
		}
	}
}
