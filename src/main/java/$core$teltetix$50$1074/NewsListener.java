/*
 * Callbacks through which NntpClient reports trail lines, transfer progress, headers, group
 * listings, overview lines, search hits and errors.
 */
package $core$teltetix$50$1074;

public interface NewsListener {

    public void fireEndTransfer();

    public void fireError(int code, String description);

    public void fireGroupList(String name, int first, int last, boolean postingsAllowed);

    /**
     * extraLines gets every field after the line count as one unsplit string.
     */
    public void fireGroupOverview(int articleNumber, String subject, String author, String articleDate, String messageId, String refs, int bytes, int lines, String extraLines);

    public void fireGroupSearch(int number, String value);

    public void fireHeader(String name, String value);

    public void firePITrail(int direction, String message);

    public void fireStartTransfer();

    public void fireTransfer(int direction, byte[] text, boolean eol);

}
