package $core$teltetix$50$1074;

/**
 * Events of the form upload (FormUploadClient). fireUploadProgress gets 0 when the upload starts
 * and 100 when it ends; the transfer events tell of the reply body.
 */
public interface FormUploadListener {

  public void fireConnected(int statusCode, String description);

  public void fireDisconnected(int statusCode, String description);

  public void fireError(int errorCode, String description);

  public void fireHeader(String field, String value);

  public void fireSetCookie(String name, String value, String expiration, String domain, String path, boolean secure);

  public void fireUploadProgress(int percent);

  public void fireStartTransfer();

  public void fireTransfer(int bytesTransferred, byte[] data);

  public void fireEndTransfer();

}
