/*
 * Listens for TCP clients and keeps up to 1000 of them in a slot array; the slot index is the
 * connection id for every per-connection method and event. setListening starts an AcceptThread,
 * which binds the listening socket (through an SslSocketProvider when a provider host is set) and
 * accepts clients. It runs a handshake on sockets the provider marks as SSL and hands each socket
 * to addConnection. Each ServerConnection reports back to the server, which keeps the slot array
 * and connectionCount in step and forwards events to the ServerEventListener. The slot array,
 * counters and waits all share the lock given to the constructor, and the accept thread blocks on
 * that lock when every slot is full.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Abstraction for a TCP Server.
 */
public class TcpServer extends ComponentBase implements SessionSettings {
    public Object lock;

    private ServerEventListener listener;
    private AcceptThread acceptThread;
    /**
     * Indexed by connection id, with null marking a free slot; ids outside 0..999 make the
     * per-connection methods throw ArrayIndexOutOfBoundsException instead of ClientException.
     */
    private SocketConnection[] connections = new SocketConnection[1000];
    private String localAddress = "";
    private int localPort;
    /**
     * addConnection reads the buffer, chunk, keep-alive and no-delay settings for each new
     * connection, so existing connections keep the values they started with.
     */
    public int inBufferSize = 2048;
    public int outBufferSize = 2048;
    public int chunkSize = 2048;
    public boolean listening = false;
    public boolean keepAlive = true;
    public boolean noDelay = false; // Nagle Algorithm
    public int backlog;
    /**
     * Where addConnection starts its search; it stays on the last slot filled.
     */
    private int nextSlot;
    /**
     * Raised on each successful connect made while listening, and lowered on disconnect of a slot
     * still held.
     */
    public int connectionCount;
    /**
     * Copied into each ServerConnection when it is created, so a change affects only later
     * connections.
     */
    public int timeout = 0;
    private boolean secure;
    private boolean closed;
    public SslSocketProvider provider;

    /**
     * Abstraction for a TCP Server.
     */
    public TcpServer(Object value, Object lock) {
        if (value instanceof ServerEventListener)
            this.listener = (ServerEventListener) value;
        this.lock = lock;
    }

    // Accessor for secure property.

    public void setSecure(boolean value) {
        this.secure = value;
    }

    public boolean isSecure() {
        return this.secure;
    }

    // Creates the provider on first use; fails while listening.

    private void ensureProvider() throws ClientException {
        // Provider settings must be made before listening (code 13000). The provider is built
        // once; it passes certificate checks to verify under the lock and log lines to onMessage,
        // and any failure while building it becomes code 13001.
        if (this.listening) {
            throw new ClientException(13000, "Already listening.");
        }

        if (this.provider == null) {
            try {
                this.provider = new SslSocketProvider() {
                    public void onClientCertificateChecked(Object chain, String subject, String issuer, String message, boolean[] accept) {
                        synchronized (TcpServer.this.lock) {
                            TcpServer.this.verify(chain, subject, issuer, message, accept);
                        }
                    }
                    public void log(String msg) {
                        TcpServer.this.onMessage(msg);
                    }
                };
            } catch (Throwable t) {
                throw new ClientException(13001);
            }
        }
    }

    // Provider settings

    public void setProviderHost(String value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            if (closed) return;
            // A non-empty key alias set here makes AcceptThread create its server socket through
            // the provider instead of a plain ServerSocket.
            this.provider.setKeyAlias(value);
        }
    }

    public String getProviderHost() {
        return this.provider != null ? this.provider.keyAlias : "";
    }

    public void setProviderUser(String value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            if (closed) return;
            this.provider.configureKeyStore(value);
        }
    }

    public String getProviderUser() {
        return this.provider != null ? this.provider.getKeyStoreSpec() : "";
    }

    public void setProviderPassword(String value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            if (closed) return;
            this.provider.setTrustAlias(value);
        }
    }

    public String getProviderPassword() {
        return this.provider != null ? this.provider.trustAlias : "";
    }

    public void setProviderTag(Object value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            if (closed) return;
            this.provider.loadFrom(value);
        }
    }

    public Object getProviderTag() {
        return this.provider != null ? this.provider.certificateChain : null;
    }

    public void setProviderPort(int value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            // The ProviderPort and ProviderType properties map onto the provider's timeout and
            // enabledProtocols fields.
            this.provider.timeout = value;
        }
    }

    public int getProviderPort() {
        return this.provider != null ? this.provider.timeout : 0;
    }

    public void setProviderType(int value) throws ClientException {
        synchronized (lock) {
            ensureProvider();
            this.provider.enabledProtocols = value;
        }
    }

    public int getProviderType() {
        return this.provider != null ? this.provider.enabledProtocols : 0;
    }

    public void setReserved(int value) {
    }

    public int getReserved() {
        return 0;
    }

    public void setReservedObject(Object value) throws ClientException {
    }

    public Object getReservedObject() {
        return null;
    }

    public void setReservedSlot(int index, Object value) throws ClientException {
    }

    public Object getReservedSlot(int index) {
        return null;
    }

    /**
     * Disables the connection at the given slot.
     */
    public void disableConnection(int connectionId) throws ClientException {
        setConnectionEnabled(connectionId, false);
    }

    public void sendData(int connectionId, byte[] data) throws ClientException {
        sendBytes(connectionId, data);
    }

    /**
     * Waits up to 50 ms for a notification on the lock.
     */
    public void waitForEvent() throws ClientException {
        // Returns early when another thread calls notifyAll on the shared lock, as setTimeout,
        // wake and freed connection slots do; an interrupt also just returns.
        synchronized (lock) {
            try {
                lock.wait(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void setTimeout(int value) {
        synchronized (lock) {
            this.timeout = value;
            // notifyAll wakes anything waiting on the shared lock, including an accept thread
            // blocked for a free slot, which then re-checks its condition.
            lock.notifyAll();
        }
    }

    /**
     * Starts or stops the Server listening.
     */
    public void setListening(boolean value) throws ClientException {
        synchronized (lock) {
            boolean old = this.listening;
            this.listening = value;
            if (value) {
                if (old) {
                    // Starting twice fails with code 105, and listening stays true because it was
                    // already true.
                    throw new ClientException(105);
                }
                try {
                    // The AcceptThread constructor binds the socket, so a bind error ends up here,
                    // where it is reported as 127 and listening is reset to false.
                    this.acceptThread = new AcceptThread();
                    acceptThread.start();
                } catch (Exception e) {
                    this.listening = false;
                    throw new ClientException(127);
                }
            } else if (old) {
                // Stopping only clears the flag and notifies. The accept thread notices within its
                // 100 ms accept timeout, or at once if it is waiting for a slot, and then closes
                // the server socket. Stopping when not listening does nothing.
                acceptThread.wake();
            }
        }
    }

    /**
     * Maximum length of the pending connection queue.
     */
    public void setBacklog(int value) throws ClientException {
        // Negative values become 0, which AcceptThread treats as the ServerSocket default, or as
        // 50 when binding to a specific address.
        this.backlog = value > 0 ? value : 0;
    }

    /**
     * IP or hostname of interface to listen on.
     */
    public void setLocalAddress(String value) throws ClientException {
        synchronized (lock) {
            if (this.listening) {
                throw new ClientException(107);
            }
            this.localAddress = value != null ? value : "";
        }
    }

    public String getLocalAddress() {
        if (this.localAddress.length() > 0)
            return this.localAddress;
        try {
            // InetAddress.toString gives the host name and the address joined by a slash.
            return InetAddress.getLocalHost().toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Adds a new Socket connection to the connections array.
     */
    private boolean addConnection(Socket socket) {
        synchronized (lock) {
            // Checks at most all 1000 slots, starting at nextSlot and wrapping to 0; false means
            // every slot is taken.
            int startSlot = this.nextSlot;
            do {
                if (this.connections[this.nextSlot] == null) { // Available
                    SocketConnection conn = new ServerConnection(nextSlot, socket);

                    try {
                        conn.setInputBufferSize(this.inBufferSize);
                        conn.setOutputBufferSize(this.outBufferSize);
                        conn.setChunkSize(this.chunkSize);
                        conn.setKeepAlive(this.keepAlive);
                        conn.setNoDelay(this.noDelay);
                        // The slot is filled before the connection is switched on, because
                        // ServerConnection's callbacks read and clear this same slot.
                        this.connections[this.nextSlot] = conn;
                        conn.setConnected(true);
                    } catch (ClientException ex) {
                        // The socket could not be set up: the slot is freed and the socket closed.
                        this.connections[this.nextSlot] = null;
                        try { socket.close(); } catch (IOException e) { /* nothing to do */ }
                    }
                    // Returns true even after a setup failure, since a slot was free; only a full
                    // array makes the accept loop wait.
                    return true;
                }

                nextSlot++;
                if (nextSlot == 1000) {
                    nextSlot = 0;
                }
            } while(nextSlot != startSlot);

            return false;
        }
    }

    /**
     * Enables data events to be fired from a specific connection.
     */
    public void setConnectionEnabled(int connectionId, boolean value) throws ClientException {
        synchronized (lock) {
            // Enabling always fails with code 127; disabling switches off the connection in the
            // slot and does nothing for an empty slot.
            if (value) {
                // Opening a closed connection is not supported.
                throw new ClientException(127);
            } else {
                if (this.connections[connectionId] != null) {
                    this.connections[connectionId].setConnected(value);
                }
            }
        }
    }

    public boolean isConnected(int connectionId) throws ClientException {
        synchronized (lock) {
            return this.connections[connectionId] != null && this.connections[connectionId].isConnected();
        }
    }

    public void setConnectionPaused(int connectionId, boolean value) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null)
                throw new ClientException(127);

            // Pausing means the connection stops accepting incoming data.
            this.connections[connectionId].setAcceptData(!value);
        }
    }

    public boolean isConnectionReady(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            return this.connections[connectionId].ready;
        }
    }

    public void sendBytes(int connectionId, byte[] data, int offset, int length) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            this.connections[connectionId].sendBytesRange(data, offset, length, 0L, 1);
        }
    }

    public void sendBytes(int connectionId, byte[] data) throws ClientException {
        // A null array is passed on with length 0.
        sendBytes(connectionId, data, 0, data == null ? 0 : data.length);
    }

    public int getQueuedBytes(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }

            return this.connections[connectionId].getQueuedBytes();
        }
    }

    public void queueBytes(int connectionId, byte[] data, int offset, int length) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            // The range is copied before queuing, so later changes to the caller's array do not
            // reach the queue. Arrays.copyOfRange pads with zero bytes when offset + length runs
            // past the end, and it throws for null data.
            this.connections[connectionId].queue(java.util.Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    public void queueBytes(int connectionId, byte[] data) throws ClientException {
        queueBytes(connectionId, data, 0, data == null ? 0 : data.length);
    }

    public byte[] getLastData(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            return this.connections[connectionId].lastData;
        }
    }

    /**
     * Sets the chunk size; non-positive values are ignored.
     */
    public void setChunkSize(int value) {
        if (value <= 0) return;

        this.chunkSize = value;
    }

    public boolean isAlive() {
        return false;
    }

    /**
     * The size of the internal TCP receiving buffer.
     */
    public void setInBufferSize(int value) {
        // Values under 2048 are raised to 2048, e.g. 1000 becomes 2048; like the output size, it
        // applies only to connections accepted afterwards.
        this.inBufferSize = value < 2048 ? 2048 : value;
    }

    /**
     * The size of the internal TCP sending buffer.
     */
    public void setOutBufferSize(int value) {
        this.outBufferSize = value < 2048 ? 2048 : value;
    }

    /**
     * The IP or hostname of the connected client.
     */
    public String getRemoteHost(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            return this.connections[connectionId].getRemoteHost();
        }
    }

    /**
     * The port where the Server will listen.
     */
    public void setPort(int value) throws ClientException {
        synchronized (lock) {
            if (this.listening) {
                throw new ClientException(107);
            }
            this.localPort = value;
        }
    }

    public int getLocalPort() {
        synchronized (lock) {
            if (this.listening) {
                // While listening, the bound socket's port is returned; it differs from localPort
                // when port 0 let the system choose one.
                return this.acceptThread.serverSocket.getLocalPort();
            }
            return this.localPort;
        }
    }

    /**
     * The IP or hostname the client is connected from.
     */
    public String getPeerAddress(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            return this.connections[connectionId].getPeerAddress();
        }
    }

    /**
     * The port the client is connected from.
     */
    public int getPeerPort(int connectionId) throws ClientException {
        synchronized (lock) {
            if (this.connections[connectionId] == null) {
                throw new ClientException(127);
            }
            return this.connections[connectionId].getPeerPort();
        }
    }

    /**
     * Fires immediately after a connection completes (successfully or not).
     */
    public void onConnected(int connectionId, ClientException ex) {
        if (this.listener != null) {
            // A null exception is reported as status 0 with "OK"; onDisconnected does the same.
            if (ex != null) {
                this.listener.fireConnected(connectionId, ex.getCode(), ex.getMessage());
            } else {
                this.listener.fireConnected(connectionId, 0, "OK");
            }
        }
    }

    /**
     * Fires when data arrives on a connection.
     */
    public void onDataIn(int connectionId, byte[] data, boolean flag) {
        if (this.listener != null) {
            this.listener.fireDataIn(connectionId, data, flag);
        }
    }

    /**
     * Fires when a remote host disconnects.
     */
    public void onDisconnected(int connectionId, ClientException ex) {
        if (this.listener != null) {
            if (ex != null) {
                this.listener.fireDisconnected(connectionId, ex.getCode(), ex.getMessage());
            } else {
                this.listener.fireDisconnected(connectionId, 0, "OK");
            }
        }
    }

    public void onReadyToSend(int connectionId) {
        if (this.listener != null) {
            this.listener.fireReadyToSend(connectionId);
        }
    }

    /**
     * Reports an error on a connection.
     */
    public void onError(int connectionId, ClientException ex) {
        if (this.listener != null) {
            if (ex != null) {
                // The connection id is appended to the message, e.g. "OK 5" for slot 5 with no
                // exception.
                this.listener.fireError(ex.getCode(), ex.getMessage() + " " + connectionId);
            } else {
                this.listener.fireError(0, "OK" + " " + connectionId);
            }
        }
    }

    public void verify(Object connection, String hostName, String certEncoded, String certEffectiveDate, boolean[] accept) {
    }

    public void onMessage(String text) {
    }

    public void onVerifyFailed(Object connection, String hostName, String certEncoded, String certEffectiveDate, boolean[] accept) {
    }

    // Inner classes

    /**
     * Accepts new connections from clients.
     */
    class AcceptThread extends Thread {
        public ServerSocket serverSocket;
        private final TcpServer server;

        public AcceptThread() throws Exception {
            server = TcpServer.this;

            // An empty provider host means a plain ServerSocket; otherwise the provider creates
            // the socket from the address, port, backlog and secure flag.
            if (getProviderHost().equals("")) {
                try {
                    if (TcpServer.this.localAddress.length() == 0) {
                        // Without an address, backlog 0 keeps the ServerSocket default; with an
                        // address, backlog 0 becomes 50.
                        serverSocket = TcpServer.this.backlog == 0 ? new ServerSocket(TcpServer.this.localPort) : new ServerSocket(localPort, TcpServer.this.backlog);
                    } else {
                        InetAddress addr = InetAddress.getByName(TcpServer.this.localAddress);
                        serverSocket = new ServerSocket(TcpServer.this.localPort, TcpServer.this.backlog > 0 ? TcpServer.this.backlog : 50, addr);
                    }
                } catch (Exception e) {
                    // If binding as configured fails, e.g. the address cannot be resolved, it
                    // binds again on all interfaces; a failure here propagates to setListening as
                    // code 127.
                    if (TcpServer.this.backlog > 0) {
                        serverSocket = new ServerSocket(TcpServer.this.localPort, TcpServer.this.backlog);
                    } else {
                        serverSocket = new ServerSocket(TcpServer.this.localPort);
                    }
                }
            } else {
                serverSocket = TcpServer.this.provider.createServerSocket(TcpServer.this.localAddress, TcpServer.this.localPort, TcpServer.this.backlog, TcpServer.this.secure);
            }

            // accept returns every 100 ms so the loop can see that listening was turned off.
            serverSocket.setSoTimeout(100);
        }

        public void wake() {
            // notifyAll needs server.lock held; setListening calls this inside its synchronized
            // block.
            server.lock.notifyAll();
        }

        public void run() {
            while (server.listening) {
                try {
                    Socket socket = serverSocket.accept();
                    // The provider handshakes only the sockets it reports as SSL, before they are
                    // stored; a handshake failure falls into the catch below and the loop goes on.
                    if (server.provider != null && server.provider.isSsl(socket)) {
                        server.provider.performHandshake(socket, 0L);
                    }
                    // When every slot is full the socket is closed at once, and the thread waits
                    // until a slot frees or listening stops.
                    if (!addConnection(socket)) {
                        try { socket.close(); } catch (Exception e) { /* nothing to do */ }
                        synchronized (server.lock) {
                            // Checked under the lock, so a slot freed or a stop since the scan
                            // is not missed.
                            if (server.listening
                                    && !java.util.Arrays.asList(server.connections).contains(null)) {
                                server.lock.wait();
                            }
                        }
                    }
                } catch (Exception e) { /* accept timed out or failed; loop re-checks listening */
                }
            }

            try {
                // The listening socket is closed only here, after the loop sees listening false.
                serverSocket.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Connection that forwards its callback events to the server together with its slot.
     */
    class ServerConnection extends SocketConnection {
        private int slot;
        private int skipCount; // set only when the provider accepts the socket
        private final TcpServer owner;

        public ServerConnection(int slot, Socket s) {
            super(TcpServer.this.getClass(), s, TcpServer.this.lock);
            owner = TcpServer.this;
            this.slot = slot;
            setTimeout(TcpServer.this.timeout);
            // 16 is stored only for SSL sockets, and onDataIn consults it only for the first data
            // chunk.
            if (TcpServer.this.provider != null)
                this.skipCount = TcpServer.this.provider.isSsl(s) ? 16 : 0;
        }

        public void readyToSend() {
            owner.onReadyToSend(this.slot);
        }

        public void onDataIn(byte[] data, boolean flag) {
            // If the first chunk of an SSL connection starts with these four bytes it is
            // swallowed. Any first chunk resets skipCount to 0, so later chunks are never checked.
            if (this.skipCount > 0 && data.length >= 4
                    && data[0] == 0x14 && data[1] == 0 && data[2] == 0 && data[3] == 0x0c) {
                this.skipCount = 0;
                return;
            }
            this.skipCount = 0;
            owner.onDataIn(this.slot, data, flag);
        }

        public void onConnected(ClientException ex) {
            // A failed connect frees its slot at once.
            if (ex != null) {
                owner.connections[this.slot] = null;
            }
            // Only successful connects made while listening are counted, which matches the
            // decrement in onDisconnected.
            if (owner.listening) {
                if (ex == null) {
                    owner.connectionCount++;
                }
                owner.onConnected(this.slot, ex);
            } else if (ex == null) {
                // A connect that succeeds after listening stopped is closed and its slot freed,
                // with errors ignored and no event fired.
                try {
                    owner.connections[this.slot] = null;
                    changeConnection(false, 0L);
                } catch (ClientException ex2) {
                }
            }
            // A freed slot wakes an accept thread that is waiting for one.
            if (owner.connections[this.slot] == null) {
                owner.lock.notifyAll();
            }
        }

        public void onDisconnected(ClientException ex) {
            // The null check keeps a slot already freed in onConnected, or a repeated disconnect,
            // from lowering connectionCount or firing the event twice.
            if (owner.connections[this.slot] != null) {
                owner.connectionCount--;
                owner.onDisconnected(this.slot, ex);
                owner.connections[this.slot] = null;
                owner.lock.notifyAll();
            }
        }

        public void onError(ClientException ex) {
            owner.onError(this.slot, ex);
        }
    }
}
