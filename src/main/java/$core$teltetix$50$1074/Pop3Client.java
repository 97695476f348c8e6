/*
 * Drives a POP3 mailbox session over a line-based connection, one operation at a time. Each public
 * call maps to an operation code, and runOperation dispatches it under the shared lock, refusing a
 * second operation while one is running. Each command goes through sendCommand, which logs it,
 * reads one reply line into response and fails unless the reply starts with "+". Retrieval
 * switches onDataIn from ordinary replies to header parsing and then to body streaming.
 * retrieveMessage waits on the lock until the terminating "." line returns the state to 0. Headers
 * and body collect in buffers read by getHeaders and getBody, and events go to a Pop3Listener.
 */
package $core$teltetix$50$1074;

public class Pop3Client extends LineClient {
    //Public Constructor
    public Pop3Client(Object el, Object s) {
        super(el, s);
        // The listener is kept only when the first argument implements Pop3Listener; otherwise
        // every fire method finds it null and forwards nothing.
        if (el instanceof Pop3Listener) {
            listener = (Pop3Listener) el;
        }
        // Replies and message lines are split at CRLF.
        setEol(ComponentBase.CRLF_BYTES);
        try {
            setConnectTimeout(20000);
            setTimeout(20000);
            // A listener that also implements AuthListener selects port 995 instead of 110; setter
            // failures are ignored, so the superclass defaults remain.
            setRemotePort(el instanceof AuthListener ? 995 : 110);
        } catch (ClientException ex) {
        }
        defaultPort = 110;
    }

    /**
     * Code of the operation in progress, or 0 when idle; runOperation sets and clears it under the
     * lock.
     */
    public int operation = 0;
    /**
     * Tells onDataIn how to route incoming lines: 0 for command replies, 1 for message headers, 2
     * for the message body.
     */
    private int dataState = 0;
    /**
     * Values parsed from the last STAT reply, zeroed at each login.
     */
    private int messageCount = 0;
    private int octets = 0;

    //Public Methods
    public void connect() throws ClientException {
        // Returns without sending anything when already connected.
        execute(1);
    }

    public void delete() throws ClientException {
        // Marks the current messageNumber for deletion with DELE.
        execute(4);
    }

    public void disconnect() throws ClientException {
        // Sends QUIT when connected and drops the connection even if QUIT fails.
        execute(2);
    }

    public void cancel() throws ClientException {
        // Code 0 skips the busy check and interrupts the running operation.
        execute(0);
    }

    public void reset() throws ClientException {
        execute(5);
    }

    public void retrieve() throws ClientException {
        // Fetches messageNumber in full, or only its first top_lines body lines when top_lines is
        // positive.
        execute(3);
    }

    /**
     * Message used by RETR, TOP, DELE, LIST and UIDL; setMessageNumber keeps it at 1 or more.
     */
    public int messageNumber = 1;

    /**
     * Above 0, retrieval uses TOP with this many body lines instead of RETR.
     */
    public int top_lines;

    /**
     * Body bytes counted during retrieval, each line including its CRLF, reported through
     * fireTransfer.
     */
    private int byteCount;
    /**
     * Command sent verbatim by operation 6; when it is empty nothing is sent.
     */
    private String extraCommand = "";

    // answers a positive server line with STLS once during TLS negotiation
    public boolean handleStartTls(byte[] b, boolean eol, byte[][] res)
    {
        // On the first positive reply it queues STLS in res[0] and returns false; a later positive
        // reply returns true, and a negative one records error 171 and returns false. stlsSent,
        // cleared by login, limits STLS to one send per connection.
        String s = ByteCodec.decodeDefault(b);
        if (s.startsWith("+")) {
            if (stlsSent) return true;
            stlsSent = true;
            res[0] = ByteCodec.encodeAscii("STLS\r\n");
        }
        else {
            error = new ClientException(171, s);
        }
        return false;
    }

    private void sendCommand(String command) throws ClientException {
        // A null command reads a reply without logging an outgoing line, as login does for the
        // greeting; direction 0 marks outgoing text and 1 incoming.
        if (command != null) firePITrail(0, command);
        sendLine(command, "\r\n");
        firePITrail(1, response);
        // A reply not starting with "+", such as "-ERR bad password", fails with code 171 and
        // carries the reply text.
        if (!response.startsWith("+")) {
            throw new ClientException(171, response);
        }
    }

    private void login() throws ClientException {
        // Connecting again on an open session neither resets the counters nor sends USER again.
        if (isConnected()) return;

        octets = 0;
        messageCount = 0;
        firePITrail(2, "Connecting to mail server.");

        // Cleared before connecting so that handleStartTls can send STLS once more on this
        // connection.
        stlsSent = false;
        openConnection();
        // A new session starts at message 1 with empty header and body buffers.
        setMessageNumber(1);

        try {
            // The greeting is read here unless an SSL option is set and sslStartMode is 2.
            if (getSslOption().equals("") || sslStartMode != 2) {
                // read the server greeting
                sendCommand(null);
            }
            sendCommand("USER " + user);
            sendCommand("PASS " + password);
        } catch (ClientException ex) {
            // On any failure the session is closed, any error from the close is ignored, and the
            // original exception is rethrown, so the next connect starts over.
            try {
                logout();
            } catch (ClientException ex2) {
            }
            throw ex;
        }
    }

    private void logout() throws ClientException {
        if (isConnected()) {
            try {
                firePITrail(2, "Forcing disconnection from POP server.");
                sendCommand("QUIT");
            } finally {
                // The client is marked disconnected even when QUIT fails.
                setConnected(false);
            }
        }
    }

    private ByteBuffer body;
    private StringBuffer headerText;
    /**
     * Name of the last named header; continuation lines carry no name and are handled under it.
     */
    private String lastHeader = "";
    /**
     * True when the next body fragment begins a new line, the only place where a leading dot
     * matters.
     */
    private boolean inBody;
    private boolean stlsSent;

    private void resetBuffers() {
        // With timeout 0 no header or body copies are kept, so getHeaders and getBody return empty
        // strings after the retrieval.
        if (timeout == 0) {
            headerText = null;
            body = null;
        }
        else {
            headerText = new StringBuffer();
            body = new ByteBuffer();
        }
    }

    private void retrieveMessage() throws ClientException {
        String cmd;
        synchronized (lock) {
            resetBuffers();
            // For example, messageNumber 3 with top_lines 10 gives "TOP 3 10", and top_lines 0
            // gives "RETR 3".
            cmd = (top_lines > 0) ? "TOP " + messageNumber + " " + top_lines : "RETR " + messageNumber;
        }
        sendCommand(cmd);
        // State 1 makes onDataIn parse the lines that follow as headers rather than replies.
        dataState = 1;
        byteCount = 0;
        setAcceptData(true);
        synchronized (lock) {
            // onDataIn sets dataState back to 0 and notifies the lock when the "." line arrives; a
            // dropped connection ends the wait with error 32000.
            while (dataState != 0) {
                if (!isConnected()) {
                    throw new ClientException(32000);
                }
                waitForEvent(timeout);
            }
        }
        setAcceptData(false);
    }

    private void stat() throws ClientException {
        sendCommand("STAT");
        // In "+OK 2 320" the count starts at index 4, and searching for a space from index 5 finds
        // the one after it, which gives a count of 2 and 320 octets.
        int idx = response.indexOf(' ', 5);
        messageCount = Integer.parseInt(response.substring(4, idx));
        octets = Integer.parseInt(response.substring(idx + 1));
    }

    private void list() throws ClientException {
        sendCommand("LIST " + messageNumber);
    }

    private void uidl() throws ClientException {
        sendCommand("UIDL " + messageNumber);
    }

    public void resetState() {
        super.resetState();
        // The codec charset, taken from a Content-Type header, is cleared so it does not carry
        // over to the next message.
        codec.reset(); // reset charset
    }

    public void execute(int operationType) throws ClientException {
        runOperation(operationType);
    }

    private void runOperation(int operationType) throws ClientException {
        // Cancel skips the busy check so it can interrupt an operation that is still running.
        if (operationType == 0) {
            interrupt();
            return;
        }
        synchronized (lock) {
            // A concurrent call fails at once with 174 instead of waiting.
            if (operation != 0) {
                throw new ClientException(174);
            }
            resetState();
            operation = operationType;
        }
        try {
            switch (operationType) {
                case 1: {
                    login();
                    break;
                }

                case 2: {
                    logout();
                    break;
                }

                case 3: {
                    retrieveMessage();
                    break;
                }

                case 4: {
                    sendCommand("DELE " + messageNumber);
                    break;
                }

                case 5: {
                    sendCommand("RSET");
                    break;
                }

                case 6: {
                    if (extraCommand.length() > 0) {
                        sendCommand(extraCommand);
                    }
                    break;
                }

                case 7: {
                    stat();
                    break;
                }

                case 8: {
                    list();
                    break;
                }

                case 9: {
                    uidl();
                    break;
                }

            }
        } catch (ClientException cex) {
            // An error already recorded, for example by handleStartTls, takes precedence over the
            // exception caught here.
            if (error == null) {
                error = cex;
            }
        } finally {
            synchronized (lock) {
                // Clearing operation before the rethrow keeps the client usable after a failure.
                operation = 0;
                if (error != null) {
                    // Error code 201 also drops the connection before the error is thrown.
                    if (error.getCode() == 201) {
                        try {
                            changeConnection(false, 0L);
                        } catch (ClientException ex) {
                        }
                    }
                    throw error;
                }
            }
        }
    }

    public String getServer() {
        return remoteHost;
    }

    public void setServer(String network_host) throws ClientException {
        setRemoteHost(network_host);
    }

    public int getPort() {
        return remotePort;
    }

    public void setPort(int port) throws ClientException {
        setRemotePort(port);
    }

    public String user = "";

    public void setUser(String txt) {
        // Sent verbatim in USER at login; null is stored as an empty string.
        user = (txt != null) ? txt : "";
    }

    public String password = "";

    public void setPassword(String txt) {
        password = (txt != null) ? txt : "";
    }

    public String getUidl() {
        // Without a connection this returns an empty string instead of sending UIDL.
        if (!isConnected()) {
            return "";
        }
        try {
            runOperation(9);
            // For "+OK 1 abc" the space after the message number is found from index 4, which
            // leaves "abc"; any failure, including a bad reply, gives an empty string.
            return response.substring(response.indexOf(' ', 4) + 1);
        } catch (Exception cex) {
        }
        return "";
    }

    public int getMessageCount() {
        try {
            // Each call issues its own STAT; if it fails, the last stored count is returned, which
            // is 0 after a fresh login.
            runOperation(7);
        } catch (Exception ex) {
        }
        return messageCount;
    }

    public int getOctets() {
        try {
            // Issues STAT separately from getMessageCount, so reading both values costs two round
            // trips.
            runOperation(7);
        } catch (Exception ex) {
        }
        return octets;
    }

    public void setMessageNumber(int number) {
        synchronized (lock) {
            // Numbers below 1 become 1, and the buffers are dropped so that headers and body of
            // the previous message are no longer returned.
            messageNumber = (number < 1) ? 1 : number;
            headerText = null;
            body = null;
        }
    }

    public int getListSize() {
        if (!isConnected()) {
            return 0;
        }
        try {
            runOperation(8);
            // For "+OK 2 1200" this returns 1200; a disconnected client or any failure gives 0.
            return Integer.parseInt(response.substring(response.indexOf(' ', 4) + 1));
        } catch (Exception cex) {
        }
        return 0;
    }

    public void setTopLines(int number) {
        // Negative values are stored as 0, which selects RETR.
        top_lines = (number > 0) ? number : 0;
    }

    public void sendRaw(String command) throws ClientException {
        // The raw command must get a "+" reply like any other; an empty command is skipped.
        extraCommand = (command != null) ? command : "";
        runOperation(6);
    }

    public String getHeaders() {
        synchronized (lock) {
            return (headerText != null) ? headerText.toString() : "";
        }
    }

    public String getBody(){
        synchronized (lock) {
            if (body == null) return "";
            try {
                // The body is decoded with the charset taken from its Content-Type; if decoding
                // fails, the string form of the raw bytes is returned.
                return body.decode();
            } catch (ClientException ce) {
                return body.toString();
            }
        }
    }

    //Private Variables
    private Pop3Listener listener;

    //Callbacks
    public void onConnected(ClientException e) {
        super.onConnected(e);
        if (e == null) {
            firePITrail(2, "Connected.");
        } else {
            // A failed connect is reported to the listener as error 172, not with the code of the
            // original exception.
            fireError(new ClientException(172));
        }
    }

    public void onDisconnected(ClientException e) {
        super.onDisconnected(e);
        if (e == null) {
            firePITrail(2, "Disonnected.");
        } else {
            fireError(new ClientException(172));
        }
    }

    public void onDataIn(byte[] bytes, boolean eol) {
        switch (dataState) {
            case 0: {
                // In state 0, lines are ordinary replies handled by the superclass.
                super.onDataIn(bytes, eol);
                break;
            }
            case 1: {
                // Only complete lines are treated as headers; fragments without an end of line are
                // dropped in this state.
                if (eol) {
                    // The empty line that ends the headers opens and truncates the output file
                    // when a path is set, then starts body streaming.
                    if (bytes.length == 0) {
                        try {
                            if (filePath.length() > 0) {
                                openFile();
                                truncate(0);
                            }
                        } catch (ClientException ex2) {
                            fireError(ex2);
                        }
                        inBody = true;
                        dataState = 2;
                        fireStartTransfer();
                    } else {
                        String buff = ByteCodec.decodeDefault(bytes);
                        String key = HeaderParser.getName(buff);
                        String value = HeaderParser.getValue(buff);
                        // Folded lines have no name, so lastHeader keeps the previous name; a
                        // second Content-Type line, for example, also reaches parseCharset.
                        if (key.length() > 0) {
                            lastHeader = key;
                        }
                        if (lastHeader.equalsIgnoreCase("Content-Type")) {
                            codec.parseCharset(value);
                            if (body != null) {
                                body.setCharset(codec.getHeaderCharset());
                            }
                        } else if (lastHeader.equalsIgnoreCase("Subject") ||
                                lastHeader.equalsIgnoreCase("From") ||
                                   lastHeader.equalsIgnoreCase("Reply-To")) {
                            value = codec.decodeHeader(value);
                        }
                        if (headerText != null) {
                            if (key.length() > 0) {
                                headerText.append(key).append(":");
                            }
                            // Named lines are stored as "Name: value" and continuations as "
                            // value", each ending in CRLF.
                            headerText.append(" ").append(value).append("\r\n");
                        }
                        // fireHeader gets an empty field name for continuation lines.
                        fireHeader(key, value);
                    }
                }
                break;
            }
            case 2: {
                int xsize = 0;
                xsize = bytes.length;
                // A fragment that begins a line with '.' (46) is either the terminator or
                // dot-stuffed.
                if ((inBody) && (xsize > 0) && (bytes[0] == 46)) {
                    // A lone "." ends the message: the file is closed, the transfer ends and the
                    // waiting retrieveMessage is woken.
                    if (--xsize == 0) {
                        closeFile();
                        fireEndTransfer();
                        dataState = 0;
                        lock.notifyAll();
                        break;
                    } else {
                        // Otherwise the leading dot is removed, so "..x" becomes ".x" and adds 2
                        // bytes plus 2 for its CRLF.
                        byte[] tempBytes = bytes;
                        bytes = new byte[xsize];
                        System.arraycopy(tempBytes, 1, bytes, 0, xsize);
                    }

                }
                // The next fragment starts a line only if this one ended one.
                inBody = eol;
                byteCount += xsize;
                if (eol) {
                    byteCount += 2;
                }
                try {
                    writeToFile(bytes, (eol) ? ComponentBase.CRLF_BYTES : ComponentBase.EMPTY_BYTES);
                } catch (ClientException ex) {
                    fireError(ex);
                }
                if (body != null) {
                    body.append(bytes).append((eol) ? ComponentBase.CRLF_BYTES : ComponentBase.EMPTY_BYTES);
                }
                // When a charset is known, the listener gets the line re-encoded in the default
                // charset, while the file and body keep the original bytes.
                if (codec.getHeaderCharset().length() > 0) {
                    bytes = ByteCodec.encodeDefault(codec.decode(bytes));
                }
                fireTransfer(byteCount, bytes, eol);
                break;
            }
        }
    }

    public void firePITrail(int direction, String message) {
        synchronized(lock) {
            // Events are suppressed once an error is recorded, and also when no listener is set.
            if ((error == null) && (listener != null)) {
                listener.firePITrail(direction, message);
            }
        }
    }

    public void fireHeader(String field, String value) {
        synchronized(lock) {
            if ((error == null) && (listener != null)) {
                listener.fireHeader(field, value);
            }
        }
    }

    public void fireStartTransfer() {
        synchronized(lock) {
            if ((error == null) && (listener != null)) {
                listener.fireStartTransfer();
            }
        }
    }

    public void fireTransfer(int bytesTransfered, byte[] textLine, boolean eol) {
        if ((error == null) && (listener != null)) {
            listener.fireTransfer(bytesTransfered, textLine, eol);
        }
    }

    public void fireEndTransfer() {
        synchronized(lock) {
            if ((error == null) && (listener != null)) {
                listener.fireEndTransfer();
            }
        }
    }

    public void fireError(ClientException cexp) {
        // Nothing is forwarded once error is set; that stored error reaches the caller through
        // runOperation instead.
        if ((error == null) && (listener != null)) {
            listener.fireError(cexp.getCode(), cexp.getMessage());
        }
    }
}
