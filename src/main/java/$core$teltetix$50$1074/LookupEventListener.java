/*
 * Callbacks that DnsResolver uses to report lookup errors and the completion of each lookup, keyed
 * by request id.
 */
package $core$teltetix$50$1074;

/**
 * Lookup event listener.
 */
public interface LookupEventListener {

	void fireError(int errorCode, String message);
	void fireRequestComplete(int requestId, int statusCode, String statusDescription);

}
