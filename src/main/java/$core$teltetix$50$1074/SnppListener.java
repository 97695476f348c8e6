/*
 * Receives SnppClient's error reports and its trace of protocol lines.
 */
package $core$teltetix$50$1074;

public interface SnppListener {

  public void fireError(int errorCode, String description);

  /**
   * direction is 0 for commands sent, 1 for server replies, 2 for status notes.
   */
  public void firePITrail(int direction, String message);

}
