/*
 * Groups connect and disconnect status, header and cookie, transfer progress and error events for
 * one listener to implement.
 */
package $core$teltetix$50$1074;

/**
 * Event callbacks for an HTTP component, one method per event.
 */
public interface SoapListener {

  public void fireConnected(int statusCode, String description);

  public void fireDisconnected(int statusCode, String description);

  public void fireEndTransfer();

  public void fireError(int errorCode, String description);

  public void fireHeader(String field, String value);

  /**
   * Cookie attributes arrive as separate strings, with secure as a flag.
   */
  public void fireSetCookie(String name, String value, String expiration, String domain, String path, boolean secure);

  public void fireStartTransfer();

  public void fireTransfer(int bytesTransferred);

}
