package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection on a java.net.Socket. The connect runs on a background thread (through a
 * firewall and with SSL when asked), which then reads the socket. Incoming bytes are held until
 * delivery is accepted and are handed to onDataIn cut at eol (or at maxLineLength) at the time of
 * delivery. Connect and I/O errors are stored in error. Every hook is called with lock held.
 */
public class SocketConnection extends ClientBase {

  public String remoteHost = "";
  public int remotePort = 0;
  public byte[] eol = ComponentBase.EMPTY_BYTES;
  public int maxLineLength = 2048;
  /** 1: SSL handshake right after connect; 2: handleStartTls first sees the server's lines. */
  public int sslStartMode = 1;
  public AuthListener authHandler;
  public int connectTimeout = 0;

  /** 0 none, 1 HTTP tunnel (CONNECT), 2 SOCKS4, 3 SOCKS5. */
  public int firewallType = 0;
  public String firewallHost = "";
  public int firewallPort = 0;
  public String firewallUser = "";
  public String firewallPassword = "";
  public byte[] firewallData = ComponentBase.EMPTY_BYTES;

  private String sslOption = "";
  private String sslAccept = "";
  private int localPort = 0;
  private int inBufferSize = 0;
  private int outBufferSize = 0;
  private int chunkSize = 4096;
  private boolean keepAlive = false;
  private boolean noDelay = false;

  private Socket socket;
  private Socket accepted;
  private boolean connected;
  private boolean acceptData = true;
  private boolean delivering;
  private ByteBuffer pending = new ByteBuffer();
  private ByteBuffer queued = new ByteBuffer();

  /** true while data can be sent at once: connected, with nothing left in the queue. */
  public boolean ready;
  /** The piece most recently handed to onDataIn. */
  public byte[] lastData = ComponentBase.EMPTY_BYTES;

  public SocketConnection(Object listener, Socket socket, Object lock) {
    super(lock);
    this.accepted = socket;
  }

  /*
   *  Settings
   */
  public void setRemoteHost(String host) throws ClientException {
    remoteHost = host == null ? "" : host;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemotePort(int port) throws ClientException {
    if (port < 0 || port > 65535) {
      throw new ClientException(107);
    }
    remotePort = port;
  }

  public void setEol(byte[] eol) {
    this.eol = eol == null ? ComponentBase.EMPTY_BYTES : eol;
  }

  public void setMaxLineLength(int length) {
    maxLineLength = length;
  }

  public void setConnectTimeout(int seconds) throws ClientException {
    connectTimeout = seconds;
  }

  public void setLocalPort(int port) throws ClientException {
    localPort = port;
  }

  public void setInputBufferSize(int size) throws ClientException {
    inBufferSize = size;
  }

  public int getInputBufferSize() {
    return inBufferSize;
  }

  public void setOutputBufferSize(int size) throws ClientException {
    outBufferSize = size;
  }

  public void setChunkSize(int size) throws ClientException {
    if (size > 0) {
      chunkSize = size;
    }
  }

  public void setKeepAlive(boolean value) throws ClientException {
    keepAlive = value;
  }

  public void setNoDelay(boolean value) throws ClientException {
    noDelay = value;
  }

  /** "" means no SSL; any other value turns SSL on. */
  public void setSslOption(String option) throws ClientException {
    sslOption = option == null ? "" : option;
  }

  public String getSslOption() {
    return sslOption;
  }

  /** A server certificate whose subject equals this value is accepted; "" accepts none. */
  public void setSslAccept(String subject) throws ClientException {
    sslAccept = subject == null ? "" : subject;
  }

  public String getSslAccept() {
    return sslAccept;
  }

  public void setFirewallType(int type) throws ClientException {
    firewallType = type;
  }

  public int getFirewallType() {
    return firewallType;
  }

  public void setFirewallHost(String host) throws ClientException {
    firewallHost = host == null ? "" : host;
  }

  public String getFirewallHost() {
    return firewallHost;
  }

  public void setFirewallPort(int port) throws ClientException {
    firewallPort = port;
  }

  public int getFirewallPort() {
    return firewallPort;
  }

  public void setFirewallUser(String user) throws ClientException {
    firewallUser = user == null ? "" : user;
  }

  public String getFirewallUser() {
    return firewallUser;
  }

  public void setFirewallPassword(String password) throws ClientException {
    firewallPassword = password == null ? "" : password;
  }

  public String getFirewallPassword() {
    return firewallPassword;
  }

  public void setFirewallData(byte[] data) throws ClientException {
    firewallData = data == null ? ComponentBase.EMPTY_BYTES : data;
  }

  public void setFirewallData(byte[] data, int offset, int length) throws ClientException {
    byte[] copy = new byte[length];
    System.arraycopy(data, offset, copy, 0, length);
    setFirewallData(copy);
  }

  /*
   *  State
   */
  public boolean isConnected() {
    return connected;
  }

  public Object getSocketHandle() {
    return socket;
  }

  public String getPeerAddress() {
    Socket s = socket;
    return s == null ? "" : s.getInetAddress().getHostAddress();
  }

  public int getPeerPort() {
    Socket s = socket;
    return s == null ? 0 : s.getPort();
  }

  /** The local address of the connection, or of this host when there is none. */
  public String getLocalHostName() {
    Socket s = socket;
    try {
      return s != null ? s.getLocalAddress().getHostAddress() : InetAddress.getLocalHost().getHostAddress();
    } catch (IOException e) {
      return "127.0.0.1";
    }
  }

  /**
   * true: connects and waits for it, or starts a socket given to the constructor. false: closes
   * the output first, then the socket.
   */
  public void setConnected(boolean value) throws ClientException {
    synchronized (lock) {
      if (!value) {
        close(null, true);
      } else if (accepted != null && !connected) {
        Socket s = accepted;
        accepted = null;
        socket = s;
        remoteHost = s.getInetAddress().getHostAddress();
        remotePort = s.getPort();
        try {
          applyOptions(s);
        } catch (IOException e) {
          throw new ClientException(e);
        }
        opened(s);
        startReader(s);
      } else {
        long start = timeoutSeconds == 0 ? 0L : System.currentTimeMillis();
        changeConnection(true, start);
        while (!connected) {
          waitForEvent(start);
        }
      }
    }
  }

  /**
   * true starts a connect on a background thread; start is the operation's start time for the
   * SSL handshake deadline (0 for none). false closes at once.
   */
  public void changeConnection(boolean connect, long start) throws ClientException {
    synchronized (lock) {
      if (!connect) {
        close(null, false);
        return;
      }
      if (connected || socket != null) {
        return;
      }
      final Socket s = new Socket();
      final long deadline = (start == 0 || timeoutSeconds == 0) ? 0L : start + timeoutSeconds * 1000L;
      socket = s;
      pending.clear();
      Thread t = new Thread("connect " + remoteHost + ":" + remotePort) {
        public void run() {
          Socket live = connect(s, deadline);
          if (live != null) {
            readLoop(live);
          }
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  /** Waits one slice; with a start time it fails with 201 once the timeout has passed. */
  public void waitForEvent(long start) throws ClientException {
    if (start == 0) {
      waitFor(100);
    } else {
      waitUntil(start);
    }
  }

  /** false keeps incoming bytes; true delivers what is held, then new bytes as they come. */
  public void setAcceptData(boolean value) {
    synchronized (lock) {
      acceptData = value;
      deliver();
    }
  }

  /*
   *  Sending
   */
  public void sendBytes(byte[] data, long start, int mode) throws ClientException {
    sendBytesRange(data, 0, data.length, start, mode);
  }

  /** Mode 2 reports the bytes written to onDataSent. */
  public void sendBytesRange(byte[] data, int offset, int length, long start, int mode) throws ClientException {
    OutputStream out;
    synchronized (lock) {
      if (!connected) {
        throw error != null ? error : new ClientException(32000);
      }
      try {
        out = socket.getOutputStream();
      } catch (IOException e) {
        throw failed(e);
      }
    }
    try {
      out.write(data, offset, length);
      out.flush();
    } catch (IOException e) {
      synchronized (lock) {
        throw failed(e);
      }
    }
    if (mode == 2) {
      byte[] sent = data;
      if (offset != 0 || length != data.length) {
        sent = new byte[length];
        System.arraycopy(data, offset, sent, 0, length);
      }
      synchronized (lock) {
        onDataSent(length, sent);
      }
    }
  }

  /**
   * Adds data after the queued bytes and returns at once; a writer thread sends the queue in
   * order, then sets ready and calls readyToSend.
   */
  public void queue(byte[] data) throws ClientException {
    synchronized (lock) {
      if (!connected) {
        throw error != null ? error : new ClientException(32000);
      }
      queued.append(data);
      if (ready) {
        ready = false;
        final Socket s = socket;
        Thread t = new Thread("write " + remoteHost + ":" + remotePort) {
          public void run() {
            writeLoop(s);
          }
        };
        t.setDaemon(true);
        t.start();
      }
    }
  }

  /** The number of queued bytes not yet written. */
  public int getQueuedBytes() {
    synchronized (lock) {
      return queued.length;
    }
  }

  /*
   *  Hooks
   */
  public void onConnected(ClientException e) {
  }

  public void onDisconnected(ClientException e) {
  }

  public void onDataIn(byte[] data, boolean eolFound) {
  }

  public void onError(ClientException e) {
  }

  public void onDataSent(int count, byte[] data) {
  }

  public void readyToSend() {
  }

  /**
   * In SSL start mode 2, sees each line from the server before the handshake; a reply to send
   * goes in out[0]. true starts the handshake; setting error aborts the connect.
   */
  public boolean handleStartTls(byte[] line, boolean eolFound, byte[][] out) {
    return true;
  }

  /*
   *  Internals
   */
  private ClientException failed(Exception e) {
    ClientException ce = (e instanceof ClientException) ? (ClientException) e : new ClientException(e);
    if (error == null) {
      error = ce;
    }
    return error;
  }

  private void applyOptions(Socket s) throws IOException {
    if (inBufferSize > 0) {
      s.setReceiveBufferSize(inBufferSize);
    }
    if (outBufferSize > 0) {
      s.setSendBufferSize(outBufferSize);
    }
    s.setKeepAlive(keepAlive);
    s.setTcpNoDelay(noDelay);
  }

  /** Runs on the connect thread; returns the connected socket, or null after a failure. */
  private Socket connect(Socket s, long deadline) {
    Socket live = s;
    try {
      applyOptions(s);
      if (localPort != 0) {
        s.bind(new InetSocketAddress(localPort));
      }
      boolean viaFirewall = firewallType != 0 && firewallHost.length() > 0;
      if (viaFirewall) {
        int port = firewallPort != 0 ? firewallPort : (firewallType == 1 ? 80 : 1080);
        s.connect(new InetSocketAddress(firewallHost, port), connectTimeout * 1000);
        openFirewall(s);
      } else {
        s.connect(new InetSocketAddress(remoteHost, remotePort), connectTimeout * 1000);
      }
      if (sslOption.length() > 0) {
        if (sslStartMode == 2) {
          startTls(s);
        }
        live = startSsl(s, deadline);
      }
      synchronized (lock) {
        if (socket != s) {
          live.close();
          return null;
        }
        socket = live;
        opened(live);
      }
      return live;
    } catch (Exception e) {
      synchronized (lock) {
        try {
          live.close();
        } catch (IOException ignored) {
        }
        if (socket != s) {
          return null;
        }
        socket = null;
        ClientException ce = failed(e);
        onConnected(ce);
        lock.notifyAll();
      }
      return null;
    }
  }

  /**
   * Asks the firewall on s for a connection to remoteHost:remotePort: an HTTP CONNECT with Basic
   * Proxy-Authorization when a user is set, SOCKS4 with the user as user id, or SOCKS5 with no
   * authentication or, when a user is set, user and password.
   */
  private void openFirewall(Socket s) throws IOException, ClientException {
    InputStream in = s.getInputStream();
    OutputStream out = s.getOutputStream();
    byte[] host = ByteCodec.encodeAscii(remoteHost);
    byte[] user = ByteCodec.encodeDefault(firewallUser);
    if (firewallType == 1) {
      String request = "CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0\r\n";
      if (firewallUser.length() > 0) {
        DataCodec codec = new DataCodec(null, lock);
        codec.setDecodedData(ByteCodec.encodeDefault(firewallUser + ":" + firewallPassword));
        codec.runAction(4);
        request += "Proxy-Authorization: Basic " + ByteCodec.decodeDefault(codec.encodedData) + "\r\n";
      }
      out.write(ByteCodec.encodeAscii(request + "\r\n"));
      out.flush();
      String status = null;
      ByteBuffer line = new ByteBuffer();
      int b;
      while ((b = in.read()) >= 0) {
        if (b != '\n') {
          line.append(new byte[] {(byte) b});
        } else if (line.length > 1) {
          status = status == null ? ByteCodec.decodeDefault(line.data, 0, line.length).trim() : status;
          line.clear();
        } else {
          break;
        }
      }
      if (b < 0 || status == null || status.indexOf(" 200") < 0) {
        throw new ClientException("Firewall refused: " + status);
      }
    } else if (firewallType == 2) {
      byte[] ip = InetAddress.getByName(remoteHost).getAddress();
      ByteBuffer request = new ByteBuffer();
      request.append(new byte[] {4, 1, (byte) (remotePort >> 8), (byte) remotePort});
      request.append(ip).append(user).append(new byte[1]);
      out.write(request.toBytes());
      out.flush();
      byte[] reply = readFully(in, 8);
      if (reply[1] != 90) {
        throw new ClientException("Firewall refused: SOCKS4 code " + (reply[1] & 0xFF));
      }
    } else if (firewallType == 3) {
      boolean auth = firewallUser.length() > 0;
      out.write(auth ? new byte[] {5, 2, 0, 2} : new byte[] {5, 1, 0});
      out.flush();
      byte[] reply = readFully(in, 2);
      if (reply[1] == 2) {
        byte[] password = ByteCodec.encodeDefault(firewallPassword);
        out.write(new ByteBuffer().append(new byte[] {1, (byte) user.length}).append(user)
            .append(new byte[] {(byte) password.length}).append(password).toBytes());
        out.flush();
        if (readFully(in, 2)[1] != 0) {
          throw new ClientException("Firewall refused the user " + firewallUser);
        }
      } else if (reply[1] != 0) {
        throw new ClientException("Firewall refused: no acceptable SOCKS5 method");
      }
      out.write(new ByteBuffer().append(new byte[] {5, 1, 0, 3, (byte) host.length}).append(host)
          .append(new byte[] {(byte) (remotePort >> 8), (byte) remotePort}).toBytes());
      out.flush();
      reply = readFully(in, 5);
      if (reply[1] != 0) {
        throw new ClientException("Firewall refused: SOCKS5 code " + (reply[1] & 0xFF));
      }
      // the bound address: IPv4, a name of the given length, or IPv6; then the port
      int rest = reply[3] == 1 ? 3 : reply[3] == 3 ? (reply[4] & 0xFF) : 15;
      readFully(in, rest + 2);
    }
  }

  private static byte[] readFully(InputStream in, int length) throws IOException {
    byte[] data = new byte[length];
    for (int n = 0, r; n < length; n += r) {
      if ((r = in.read(data, n, length - n)) < 0) {
        throw new IOException("Connection closed by the firewall");
      }
    }
    return data;
  }

  private void opened(Socket s) {
    connected = true;
    ready = true;
    onConnected(null);
    readyToSend();
    lock.notifyAll();
  }

  private void startTls(Socket s) throws Exception {
    InputStream in = s.getInputStream();
    byte[] end = eol.length > 0 ? eol : ComponentBase.CRLF_BYTES;
    while (true) {
      ByteBuffer line = new ByteBuffer();
      int b;
      while (line.length < end.length || line.indexOf(end, line.length - end.length) < 0) {
        if ((b = in.read()) < 0) {
          throw new ClientException(32000);
        }
        line.append(new byte[] {(byte) b});
      }
      byte[][] out = new byte[1][];
      boolean go;
      synchronized (lock) {
        go = handleStartTls(line.toBytes(0, line.length - end.length), true, out);
        if (error != null) {
          throw error;
        }
      }
      if (out[0] != null) {
        s.getOutputStream().write(out[0]);
        s.getOutputStream().flush();
      }
      if (go) {
        return;
      }
    }
  }

  private Socket startSsl(Socket s, long deadline) throws Exception {
    SslSocketProvider provider = new SslSocketProvider() {
      public void onServerCertificateChecked(Object chain, String subject, String issuer, String message, boolean[] accept) {
        synchronized (lock) {
          if (sslAccept.length() > 0 && sslAccept.equals(subject)) {
            accept[0] = true;
          }
          if (authHandler != null) {
            authHandler.onAuthenticate(chain, subject, issuer, message, accept);
          }
        }
      }

      public void log(String message) {
        synchronized (lock) {
          if (authHandler != null) {
            authHandler.onMessage(message);
          }
        }
      }
    };
    provider.setTrustAlias("");
    return provider.wrapSocket(s, getSslHost(), deadline);
  }

  /** The host that the server's certificate must be for: the one connected to. */
  public String getSslHost() {
    return remoteHost;
  }

  private void startReader(final Socket s) {
    Thread t = new Thread("read " + remoteHost + ":" + remotePort) {
      public void run() {
        readLoop(s);
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private void readLoop(Socket s) {
    IOException failure = null;
    try {
      InputStream in = s.getInputStream();
      byte[] buf = new byte[chunkSize];
      int n;
      while ((n = in.read(buf)) >= 0) {
        synchronized (lock) {
          if (socket != s) {
            return;
          }
          pending.append(buf, 0, n);
          deliver();
        }
      }
    } catch (IOException e) {
      failure = e;
    }
    lost(s, failure);
  }

  /** Ends s unless it was replaced meanwhile; a failure is stored and reported first. */
  private void lost(Socket s, IOException failure) {
    synchronized (lock) {
      if (socket == s) {
        ClientException ce = null;
        if (failure != null) {
          ce = failed(failure);
          onError(ce);
        }
        close(ce, false);
      }
    }
  }

  /** Writes the queue a chunk at a time until it is empty or the connection is gone. */
  private void writeLoop(Socket s) {
    try {
      OutputStream out = s.getOutputStream();
      int sent = 0;
      while (true) {
        byte[] chunk;
        synchronized (lock) {
          if (socket != s) {
            return;
          }
          queued.remove(0, sent);
          if (queued.length == 0) {
            ready = true;
            readyToSend();
            return;
          }
          chunk = queued.toBytes(0, Math.min(chunkSize, queued.length));
        }
        out.write(chunk);
        out.flush();
        sent = chunk.length;
      }
    } catch (IOException e) {
      lost(s, e);
    }
  }

  /**
   * Lock held. Hands held bytes to onDataIn while delivery is accepted. A hook that turns delivery
   * on again gets the next piece after it returns, not from inside it, so pieces keep their order.
   */
  private void deliver() {
    if (delivering) {
      return;
    }
    delivering = true;
    try {
      deliverPieces();
    } finally {
      delivering = false;
    }
  }

  private void deliverPieces() {
    while (acceptData && pending.length > 0) {
      int max = maxLineLength > 0 ? Math.min(maxLineLength, pending.length) : pending.length;
      int pos = eol.length > 0 ? pending.indexOf(eol) : -1;
      int end;
      int skip = 0;
      if (pos >= 0 && pos <= max) {
        end = pos;
        skip = eol.length;
      } else if (eol.length == 0 || (maxLineLength > 0 && pending.length >= maxLineLength) || !connected) {
        end = max;
      } else {
        return;
      }
      byte[] piece = pending.toBytes(0, end);
      pending.remove(0, end + skip);
      lastData = piece;
      onDataIn(piece, skip > 0);
    }
  }

  /** Lock held. Closes the socket (gracefully: output first) and reports the disconnect. */
  private void close(ClientException reason, boolean graceful) {
    Socket s = socket;
    boolean wasConnected = connected;
    socket = null;
    connected = false;
    ready = false;
    queued.clear();
    if (s != null) {
      try {
        if (graceful && wasConnected) {
          s.shutdownOutput();
        }
      } catch (IOException ignored) {
      }
      try {
        s.close();
      } catch (IOException ignored) {
      }
    }
    if (wasConnected) {
      deliver();
      onDisconnected(reason);
    }
    lock.notifyAll();
  }
}
