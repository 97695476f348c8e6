/*
 * Receives a data transfer's events: its start, transferred bytes with their data, errors with a
 * code and description, and its end.
 */
package $core$teltetix$50$1074;

public interface DataTransferListener {

  public void fireStartTransfer();
  public void fireError(int errorCode, String description);
  public void fireTransfer(int bytesTransferred, byte[] data);
  public void fireEndTransfer();

}
