/*
 * Receives trail, transfer, header and error events, with the same shape as NewsListener minus the
 * group events.
 */
package $core$teltetix$50$1074;

public interface Pop3Listener {

    public void fireEndTransfer();

    public void fireError(int code, String description);

    public void fireHeader(String field, String value);

    public void firePITrail(int direction, String message);

    public void fireStartTransfer();

    public void fireTransfer(int direction, byte[] text, boolean eol);

}
