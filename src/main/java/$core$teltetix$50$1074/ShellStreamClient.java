/*
 * Runs remote commands through ShellClient on port 512 and forwards connection changes, stdout and
 * stderr bytes, and errors to a ShellStreamListener. Success is reported as code 0 with "OK", and
 * user and password map to the remote credentials of ShellClient.
 */
package $core$teltetix$50$1074;

public class ShellStreamClient extends ShellClient {
    //Public Constructor
    public ShellStreamClient(Object el, Object s) {
        super(s);
        // Events are forwarded only when the first argument implements ShellStreamListener.
        if (el instanceof ShellStreamListener) listener = (ShellStreamListener) el;

        try {
            setRemotePort(512);
        } catch (ClientException ex) {
        }
    }

    //Public Properties

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        // Stored through setRemoteUser, where null becomes an empty string.
        setRemoteUser(user);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        setRemotePassword(password);
    }

    //Callbacks
    public void onConnected(ClientException e) {
        super.onConnected(e);
        if (listener != null) {
            if (e != null) {
                listener.fireConnected(e.getCode(), e.getMessage());
            } else {
                listener.fireConnected(0, "OK");
            }
        }
    }

    public void onDisconnected(ClientException e) {
        super.onDisconnected(e);
        if (listener != null) {
            if (e != null) {
                listener.fireDisconnected(e.getCode(), e.getMessage());
            } else {
                listener.fireDisconnected(0, "OK");
            }
        }
    }

    public void onStdout(byte[] bytes, boolean eol) {
        if (listener != null) {
            listener.fireStdout(bytes, eol);
        }
    }

    public void onStderr(byte[] bytes, boolean eol) {
        if (listener != null) {
            // The stderr stream ends with a single NUL byte with eol set, sent when its connection
            // closes.
            listener.fireStderr(bytes, eol);
        }
    }

    public void onError(ClientException ex) {
        if ((listener != null)) {
            listener.fireError(ex.getCode(), ex.getMessage());
        }
    }

    //Instance Variables
    private ShellStreamListener listener = null;
}
