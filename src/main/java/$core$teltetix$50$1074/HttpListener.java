package $core$teltetix$50$1074;

/**
 * Events of HttpClient. direction is 0 for the request body sent and 1 for the reply body
 * received.
 */
public interface HttpListener {

  public void fireConnected(int statusCode, String description);

  public void fireDisconnected(int statusCode, String description);

  public void fireError(int errorCode, String description);

  public void fireHeader(String field, String value);

  public void fireSetCookie(String name, String value, String expiration, String domain, String path, boolean secure);

  public void fireStartTransfer(int direction);

  public void fireTransfer(int direction, int bytesTransferred, byte[] data);

  public void fireEndTransfer(int direction);

}
