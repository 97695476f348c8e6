/*
 * Receives FtpClient events: protocol trail lines, transfer start, progress and end, errors and
 * directory entries.
 */
package $core$teltetix$50$1074;

public interface FtpListener
{
  void firePITrail(int dir, String message);
  void fireStartTransfer();
  void fireTransfer(int bytesTransferred, byte[] text);
  void fireEndTransfer();
  void fireError(int errorCode, String message);

  void fireDirList(
    String direntry, String infoStr,
    boolean isDir, int size,
    String date);
}
