/*
 * Copies one file to or from a remote host with the rcp protocol, run as a command through
 * ShellClient. runTransfer checks the paths and starts "rcp -f" or "rcp -t" without blocking, then
 * handles the NUL-delimited rcp records itself. On receive it reads the "C" record, opens the
 * local file and lets onDataIn write exactly the announced number of bytes. On send it announces
 * the file, streams it and checks each one-byte answer. The field remaining tells onDataIn whether
 * data is still a command reply (-1) or file content, and stderr collected in buffer supplies the
 * text of a refused receive.
 */
package $core$teltetix$50$1074;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScpClient extends ShellClient {
    //Public Constructor
    public ScpClient(Object el, Object s) {
        // Port 512 matches setDirection(0); the listener is kept only when it implements
        // ConnectionListener.
        super(s);
        if (el instanceof ConnectionListener) {
            listener = (ConnectionListener) el;
        }
        try {
            setRemotePort(512);
        } catch (ClientException ex) {
        }
    }

    /**
     * File mode sent verbatim in the "C" record of a send.
     */
    public String permissions = "0600";
    /**
     * -1 during the command phase; during a receive, the number of file bytes still expected.
     */
    private long remaining = 0;
    /**
     * File bytes written so far, passed to fireProgress.
     */
    private int received = 0;
    public String remoteFile = "";

    //Public Methods
    public void receive() throws ClientException {
        // transfer codes are 1 for receive, 2 for send and 0 for interrupt.
        transfer(1);
    }

    public void abort() throws ClientException {
        transfer(0);
    }

    public void send() throws ClientException {
        transfer(2);
    }

    public void setPermissions(String txt) throws ClientException {
        permissions = (txt != null) ? txt : "";
    }

    public void setRemoteFile(String txt) throws ClientException {
        remoteFile = (txt != null) ? txt : "";
    }

    //Public Properties

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        setRemoteUser(user);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        setRemotePassword(password);
    }

    private ByteBuffer buffer = new ByteBuffer();

    /**
     * Chooses the remote port, 0 for 512 and 1 for 514; it is unrelated to the direction argument
     * of transfer.
     */
    public int direction = 0;

    public void setDirection(int direction) throws ClientException {
        switch (direction) {
            case 0:
                setRemotePort(512);
                break;
            case 1:
                setRemotePort(514);
                break;
            default:
                // Any other value fails with 345 and leaves both the direction and the port
                // unchanged.
                throw new ClientException(345);
        }
        this.direction = direction;
    }

    public int operation = 0;

    public void transfer(int direction) throws ClientException {
        runTransfer(direction);
    }

    private void runTransfer(int direction) throws ClientException {
        // Aborting skips the busy check so it can stop a running transfer.
        if (direction == 0) {
            interrupt();
            return;
        }
        synchronized (lock) {
            if (operation != 0) {
                throw new ClientException(9305);
            }
            resetState();
            operation = direction;
        }
        try {
            // Both the local path and the remote name are required before anything is sent; a
            // missing one fails with 306 or 307.
            if (filePath.length() == 0) {
                throw new ClientException(306);
            }
            if (remoteFile.length() == 0) {
                throw new ClientException(307);
            }
            // Stderr text from an earlier transfer is discarded.
            buffer.clear();
            setEol(ComponentBase.LF_BYTES);
            setMaxLineLength(2048); // send() reads its answers a byte at a time
            // -1 keeps onDataIn in the command phase until the file size is known.
            remaining = -1;
            received = 0;
            switch (direction) {
                case 1: {
                    // false makes runCommand return once the request is written, so the rcp
                    // handshake can follow here.
                    runCommand("rcp -f " + quoteArgument(remoteFile), false);
                    setAcceptData(false); // answers wait for readResponse (ShellClient turns delivery on)

                    // The first NUL tells the remote rcp to start; its answer is then read from
                    // response.
                    writeBytes(NUL);
                    if (response.startsWith("D")) {
                        // a leading "D" record is skipped
                        writeBytes(NUL);
                    }
                    // Anything other than a "C" file record is a refusal; its text is the reply
                    // itself when it starts with NUL, otherwise the collected stderr.
                    if (!response.startsWith("C")) {
                        throw new ClientException(9311, response.startsWith("\0") ? response : buffer.decode());
                    }

                    // For "C0644 1234 notes.txt" the size lies between the first two spaces: idx0
                    // is 6, idx1 is 10, and remaining becomes 1234.
                    int idx0 = response.indexOf(' ') + 1;
                    int idx1 = response.indexOf(' ', idx0);

                    try {
                        remaining = Long.parseLong(response.substring(idx0, idx1));
                    } catch (Exception exp) {
                        throw new ClientException(9311, "Invalid server response");
                    }

                    try {
                        output = new FileOutputStream(filePath);
                    } catch (IOException ioe) {
                        throw new ClientException(304);
                    }
                    // From here bytes pass through unsplit, because file content has no line
                    // structure.
                    setEol(ComponentBase.EMPTY_BYTES);

                    // This NUL requests the file data, and delivery is turned on so that onDataIn
                    // receives it.
                    writeData(NUL);
                    setAcceptData(true);
                    // wait until the file has been received; a close before its end fails
                    waitUntilIdle();
                    // A positive remainder means the connection closed before the full size
                    // arrived.
                    if (remaining > 0) throw new ClientException(32000);
                    break;
                }
                case 2: {
                    runCommand("rcp -t " + quoteArgument(remoteFile), false);
                    setAcceptData(false);

                    File fil = new File(filePath);
                    if (fil == null) {
                        throw new ClientException(344);
                    }

                    // During setup, replies are split at NUL bytes.
                    setEol(NUL);
                    readResponse(); // the rexec status byte
                    readResponse(); // rcp is ready
                    setEol(ComponentBase.EMPTY_BYTES);
                    setMaxLineLength(1); // a byte at a time: rcp answers a NUL, or 1 or 2 and a line of text
                    // The record gives permissions, size and base name, for example "C0600 1234
                    // a.txt" and a newline.
                    writeBytes(ByteCodec.encodeDefault("C" + permissions + " " + fil.length() + " " + fil.getName() + "\n"));
                    checkAnswer();

                    sendFile(1);
                    // A NUL marks the end of the content, and rcp must answer it with another NUL.
                    writeBytes(NUL);
                    checkAnswer();

                    // Dropping the connection ends the remote command once the upload is
                    // acknowledged.
                    setConnected(false);
                    break;
                }
            }
        } catch (ClientException cex) {
            // the protocol exception is reported unless an error came first
            if (error == null) error = cex;
        } finally {
            // A status text received when the command started overrides any other error with code
            // 311.
            if (errorText.length() > 0) {
                error = new ClientException(311, errorText);
            }
            synchronized (lock) {
                operation = 0;
                // A failed close of the received file is reported as 310 only when nothing else
                // failed.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ioe) {
                        if (error == null) error = new ClientException(310, ioe.getMessage());
                    }
                }
                // keep the error before interrupting the connection
                ClientException err = error;
                interrupt();
                if (err != null) throw err;
            }
        }
    }

    // a refusal: its text follows the 1 or 2 up to the end of the line; as error, runTransfer reports it
    private void checkAnswer() throws ClientException {
        // Only a single NUL counts as acceptance; with one-byte lines, the answer is just its
        // first byte.
        if (!response.equals("\0")) {
            setEol(ComponentBase.LF_BYTES);
            // The rest of the refusal is read up to LF, so the exception carries its text.
            readResponse();
            throw error = new ClientException(9311, response);
        }
    }

    // wraps a value in single quotes so the remote shell passes it as one argument
    private static String quoteArgument(String value) {
        // For it's the result is 'it'\''s': each quote closes the quoted text, adds an escaped
        // quote and reopens it.
        StringBuffer sb = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                sb.append("'\\''");
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    //Callbacks
    public void onDataIn(byte[] bytes, boolean eol) {
        if (remaining == -1) {
            // In the command phase, replies go through ShellClient.
            super.onDataIn(bytes, eol);
            setAcceptData(response == null); // one answer per readResponse (ShellClient turns delivery on)
            return;
        }

        try {
            // Only up to the announced size is written, so the NUL that rcp sends after the
            // content is not stored; for example, remaining 3 with 4 bytes writes 3.
            output.write(bytes, 0, (int) Math.min(bytes.length, remaining));
        } catch (IOException ex) {
            // A write failure records 310 and drops the connection.
            if (error == null) error = new ClientException(310);
            try {
                changeConnection(false, 0L);
            } catch (ClientException ex2) {
            }
            return;
        }

        received += (int) Math.min(bytes.length, remaining);
        // remaining drops by the full fragment length and may go below zero once the trailing byte
        // is counted.
        remaining -= bytes.length;
        if (listener != null) listener.fireProgress(received);

        // Once the size is reached, a final NUL acknowledges the file and the connection is
        // closed; failures in either step are ignored.
        if (remaining <= 0) {
            // we're done -- shutdown the channel
            try {
                writeData(NUL);
            } catch (ClientException cex) {
            }

            try {
                setConnected(false);
            } catch (ClientException cex) {
            }
        }
    }

    public void onStderr(byte[] bytes, boolean eol) {
        // keep stderr bytes so receive() can report the error text
        buffer.append(bytes);
    }

    public void onConnected(ClientException e) {
        super.onConnected(e);
        // Success is reported as code 0 with "OK".
        if (listener != null) listener.fireConnected(e == null ? 0 : e.getCode(), e == null ? "OK" : e.getMessage());
    }

    public void onDisconnected(ClientException e) {
        super.onDisconnected(e);
        if (listener != null) listener.fireDisconnected(e == null ? 0 : e.getCode(), e == null ? "OK" : e.getMessage());
    }

    public void onError(ClientException e) {
        if (listener != null) listener.fireError(e.getCode(), e.getMessage());
    }

    //Instance Variables
    private ConnectionListener listener;
    /**
     * Local file of the receive in progress, closed by runTransfer in its finally block.
     */
    private FileOutputStream output;

}
