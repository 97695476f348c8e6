/*
 * Callback contract for a client connection: connect and disconnect status, incoming data chunks
 * with a last-chunk flag, errors, and readiness to send.
 */
package $core$teltetix$50$1074;

/**
 * Client event listener.
 */
public interface ClientEventListener {

	void fireConnected(int statusCode, String statusDescription);
	void fireDataIn(byte[] data, boolean last);
	void fireDisconnected(int statusCode, String statusDescription);
	void fireError(int errorCode, String description);
	void fireReadyToSend();

}
