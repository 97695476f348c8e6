/*
 * Runs a remote command by sending NUL-terminated fields (stderr port, user, password, command) on
 * a connection bound to a local port in the 500-999 range. When listen is set, a server socket is
 * opened first, and a DataAcceptor thread accepts one connection back; its DataConnection forwards
 * bytes to onStderr. Replies on the main connection start with a status byte and then go to
 * onStdout. Both connections share the lock, and interrupt clears the acceptor and connection
 * references that the thread and the data connection compare against to stop. pendingInput serves
 * as the end-of-line delimiter of both connections.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ShellClient extends LineClient {
    /**
     * One NUL byte, used by subclasses as terminator and acknowledgement and passed to onStderr as
     * the end marker.
     */
    public static final byte[] NUL = ByteCodec.encodeDefault("\0");

    //Public Constructor
    public ShellClient(Object s) {
        super(null, s);
        // Lines are split at pendingInput, which is LF by default.
        setEol(pendingInput);
    }

    //Public Methods
    public void disconnect() throws ClientException {
        // A null command makes runCommand interrupt, which closes both connections.
        runCommand(null);
    }

    public void execute(String command) throws ClientException {
        runCommand(command);
    }

    public void send(byte[] bytes) throws ClientException {
        sendBytes(bytes);
    }

    //Public Properties

    public boolean listen = true;

    public void setListen(boolean listen) throws ClientException {
        this.listen = listen;
        // When listening is off, the server port is forgotten and runCommand sends 0 as the stderr
        // port.
        if (!listen) port = 0;
    }

    /**
     * Command being run, cleared when runCommand finishes and on interrupt.
     */
    public String command = "";

    private void findPort() throws ClientException {
        // If the time mod 300 is 123, for example, the scan starts at 623; ports below the start
        // are not tried.
        int test = (int) (System.currentTimeMillis() % 300) + 500; // time-dependent start between 500 and 799
        for (int i = test; i < 1000; i++) {
            setLocalPort(i);
            try {
                openConnection();
                // no collision
                return;
            } catch (ClientException ce) {
                // Each failed attempt clears the error, so a later success leaves no stale
                // failure.
                error = null;
                // continue
            }
        }
        // Fails with 5001 when no port from the start to 999 could connect.
        throw new ClientException(5001);
    }

    private ServerSocket openServerSocket(int port) throws IOException {
        InetAddress laddr = InetAddress.getByName(getLocalHostName());
        ServerSocket ss;
        try {
            // Backlog 10, on the address of getLocalHostName.
            ss = new ServerSocket(port, 10, laddr);
        } catch (IOException e) {
            // binding to the local address failed; bind to all interfaces
            ss = new ServerSocket(port);
        }
        // accept wakes every 100 ms so that DataAcceptor can check whether it is still current.
        ss.setSoTimeout(100);
        return ss;
    }

    /**
     * Tries a few times to open a server socket.
     */
    private ServerSocket openServer() throws ClientException {
        // no port set: try the range 500-999
        if (port <= 0) {
            // The first port from 500 upward that binds is used.
            for (int i = 500; i < 1000; i++) {
                try {
                    return openServerSocket(i);
                } catch (IOException ioe) {
                    // next
                }
            }
            // After a failed scan, port is reset to 0 so the next call scans again.
            port = 0;
        } else {
            try {
                // An explicit port is tried once, without falling back to the range.
                return openServerSocket(port);
            } catch (IOException ioe) {
                // next
            }
        }
        throw new ClientException(5001);
    }

    public void interrupt() {
        super.interrupt();
        command = "";
        synchronized (lock) {
            try {
                if (connection != null) {
                    connection.changeConnection(false, 0L);
                }
            } catch (ClientException cex) {
            }
            // the acceptor thread and the data connection check these references
            // and stop working once they are cleared (under the lock the acceptor stores with)
            acceptor = null;
            connection = null;
        }
        // port 0 makes the next openServer scan the range.
        port = 0;
    }

    public void runCommand(String command) throws ClientException {
        runCommand(command, true);
    }

    public void runCommand(String command, boolean blocking) throws ClientException {
        synchronized (lock) {
            // A null or empty command disconnects instead of running.
            if (command == null || command.length() == 0) {
                interrupt();
                return;
            }
            // A second command while connected fails with 5002.
            if (isConnected()) {
                throw new ClientException(5002);
            }
            resetState();
            this.command = command;
            // headerRead false makes onDataIn treat the first byte of the next reply as the status
            // byte.
            headerRead = false;
            errorText = "";
            System.currentTimeMillis();
            // 0 is sent as the stderr port when listen is off.
            int data_port = 0;
            try {
                findPort();
                if (listen) {
                    ServerSocket sock = openServer();
                    data_port = sock.getLocalPort();
                    acceptor = new DataAcceptor(sock);
                    acceptor.start();
                }
                setAcceptData(true);
                // request: stderr port, user, password and command, each NUL-terminated
                writeString(data_port + "\0" + user + "\0"
                    + password + "\0" + command + "\0");
                // Non-blocking callers such as ScpClient continue the exchange themselves once the
                // request is written.
                if (blocking) {
                    waitUntilIdle();
                }
            } catch (ClientException cex) {
                if (error == null) {
                    error = cex;
                }
            } finally {
                synchronized (lock) {
                    this.command = "";
                    // A text after a non-NUL status byte becomes error 311 when nothing else
                    // failed.
                    if (error == null && errorText.length() > 0) error = new ClientException(311, errorText);
                    if (error != null) {
                        // Code 201 also tears down both connections before the error is thrown.
                        if (error.getCode() == 201) {
                            interrupt();
                        }
                        throw error;
                    }
                }
            }
        }
    }

    public String user = "";

    public void setRemoteUser(String user) {
        this.user = (user != null) ? user : "";
    }

    public String password = "";

    public void setRemotePassword(String password) {
        this.password = (password != null) ? password : "";
    }

    //Public Methods
    public void sendBytes(byte[] bytes) throws ClientException {
        resetState();
        writeData(bytes);
    }

    public void writeRange(byte[] bytes, int idx, int len) throws ClientException {
        resetState();
        writeRange(bytes, idx, len, 1);
    }

    public void setInput(byte[] bytes) {
        setInput(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    //Public Properties
    public void setInput(byte[] bytes, int idx, int len) {
        // Copies len bytes from idx into pendingInput, which becomes the delimiter of the main
        // connection and any data connection; CRLF bytes, for example, make replies split at CRLF.
        // A null array gives an empty delimiter.
        synchronized (lock) {
            if (bytes == null) {
                pendingInput = ComponentBase.EMPTY_BYTES;
            } else {
                pendingInput = new byte[len];
                System.arraycopy(bytes, idx, pendingInput, 0, len);
            }
            if (connection != null) {
                connection.setEol(pendingInput);
            }
        }
    }

    public void onDataIn(byte[] bytes, boolean eol) {
        if (!headerRead) {
            // the first byte is a status byte; anything else than NUL means an error text follows
            headerRead = true;
            int len = bytes.length;
            // An empty first fragment uses up the header flag without checking any status.
            if (len > 0) {
                byte tmp[] = bytes;
                bytes = new byte[len - 1];
                System.arraycopy(tmp, 1, bytes, 0, len - 1);
                // For {1,'b','a','d'}, errorText becomes "bad", and the stripped bytes still go to
                // onStdout.
                if (tmp[0] != '\0') {
                    errorText = ByteCodec.decodeDefault(bytes);
                }
            }
        }
        super.onDataIn(bytes, eol);
        // Delivery is turned back on after every fragment so that replies keep flowing.
        setAcceptData(true);
        onStdout(bytes, eol);
    }

    /**
     * Hooks for subclasses; by default the data is discarded.
     */
    public void onStdout(byte[] bytes, boolean eol) {
    }

    public void onStderr(byte[] bytes, boolean eol) {
    }

    public void onDisconnected(ClientException e) {
        super.onDisconnected(e);
    }

    /**
     * Connection accepted for stderr, sharing the lock and the delimiter of the shell.
     */
    class DataConnection extends SocketConnection {
        private final ShellClient shell;

        public DataConnection(Socket sock, Object s) {
            super(null, sock, s);
            shell = ShellClient.this;
            setEol(shell.pendingInput);
        }

        public void onDataIn(byte[] bytes, boolean eol) {
            // Data from a connection that interrupt has replaced or cleared is ignored.
            if (shell.connection == this) {
                shell.onStderr(bytes, eol);
            }
        }

        public void onDisconnected(ClientException e) {
            if (shell.connection == this) {
                // On close the shell gets a single NUL with eol set, marking the end of stderr.
                shell.onStderr(NUL, true);
            }
        }
    }

    class DataAcceptor extends Thread {
        private ServerSocket sock;
        private final ShellClient shell;

        public DataAcceptor(ServerSocket sock) {
            shell = ShellClient.this;
            this.sock = sock;
        }

        public void run() {
            // Loops until interrupt replaces the acceptor reference; each accept waits at most 100
            // ms.
            while (shell.acceptor == this) {
                try {
                    Socket client = sock.accept();
                    synchronized (shell.lock) {
                        // The check is repeated under the lock, so an interrupt during accept is
                        // seen before the connection is stored.
                        if (shell.acceptor == this) {
                            shell.connection = new DataConnection(client, shell.lock);
                            try {
                                shell.connection.setConnected(true);
                            } catch (ClientException cex) {
                            }
                        } else {
                            client.close(); // interrupted meanwhile: not used
                        }
                    }
                } catch (InterruptedIOException iioex) {
                    // throws on timeout, which we use to check break conditions
                    continue;
                } catch (IOException e) {
                }
                // One accepted connection or any other I/O error ends the loop, so at most one
                // stderr connection is taken.
                break;
            }
            try {
                // The server socket is closed however the loop ended.
                sock.close();
            } catch (IOException delme) {
            }
        }
    }

    /**
     * Text after a non-NUL status byte; runCommand and ScpClient turn it into error 311.
     */
    public String errorText = "";

    /**
     * Server port for the stderr connection; 0 or less scans 500-999.
     */
    public int port;
    private DataConnection connection = null;
    private DataAcceptor acceptor = null;
    private boolean headerRead;
    public byte[] pendingInput = ComponentBase.LF_BYTES;

}
