/*
 * Event callbacks: protocol trail, transfer start, byte progress and end, errors, and path
 * expansion.
 */
package $core$teltetix$50$1074;

public interface SmtpListener 
{
  void firePITrail(int dir, String message);
  void fireStartTransfer();
  void fireTransfer(int bytesTransferred);
  void fireEndTransfer();
  void fireError(int errorCode, String message);
  void fireExpand(String path);
}
