/*
 * Callbacks for errors, protocol trace lines, and transfer start, progress and end.
 */
package $core$teltetix$50$1074;

public interface EventSink {
  public void fireError(int e,String m);
  public void firePITrail(int direction,String p);
  public void fireStartTransfer();
  public void fireTransfer(int bytesTransferred);
  public void fireEndTransfer();
}
