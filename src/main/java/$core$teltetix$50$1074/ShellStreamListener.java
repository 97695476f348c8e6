/*
 * Receives ShellStreamClient notifications: connection changes and errors with a code and text,
 * and raw stdout and stderr chunks with an end-of-line flag.
 */
package $core$teltetix$50$1074;

public interface ShellStreamListener {
    public void fireConnected(int status_code, String description);

    public void fireDisconnected(int status_code, String description);

    public void fireError(int err_code, String description);

    public void fireStderr(byte[] text_stdout, boolean eol);

    public void fireStdout(byte[] text_stdout, boolean eol);
}
