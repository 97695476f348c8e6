/*
 * Callbacks a TCP server raises per connection. TcpServer passes a connection's slot index as the
 * id for connect, disconnect, incoming data and readiness to send.
 */
package $core$teltetix$50$1074;

/**
 * Server event listener.
 */
public interface ServerEventListener {

	void fireConnected(int connectionId, int statusCode, String statusDescription);
	void fireConnectionRequest(boolean[] accept);
	void fireDataIn(int connectionId, byte[] data, boolean last);
	void fireDisconnected(int connectionId, int statusCode, String statusDescription);
	void fireError(int errorCode, String description);
	void fireReadyToSend(int connectionId);

}
