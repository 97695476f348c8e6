/*
 * Receives connection, disconnection and error notifications with a code and text, and progress as
 * a running byte count; ScpClient uses it to report received file data.
 */
package $core$teltetix$50$1074;

public interface ConnectionListener {
    public void fireConnected(int status_code, String description);

    public void fireDisconnected(int status_code, String description);

    public void fireError(int err_code, String description);

    public void fireProgress(int bytes_processed);
}
