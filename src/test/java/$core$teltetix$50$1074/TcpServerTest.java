/*
 * Drives a TcpServer through loopback sockets and checks the events its listener reports, each
 * flattened into a string and put on one queue that expect drains in order. The first test covers
 * plain connections: per-connection ids, sending, range queueing, pausing, closing and a port
 * clash. The second covers TLS with a key picked from a keystore by its subject. Events are
 * checked strictly in arrival order, so an unexpected extra event makes the next expect fail.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcpServerTest {

  /**
   * Shared by the listener callbacks, which run on the server's threads, and the test thread; the
   * blocking queue lets the test wait for each event.
   */
  final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  final TcpServer server = new TcpServer(new ServerEventListener() {
    public void fireConnected(int id, int code, String text) { events.add("connected " + id + " " + code); }
    public void fireConnectionRequest(boolean[] accept) {}
    public void fireDataIn(int id, byte[] data, boolean eol) { events.add("in " + id + " " + new String(data)); }
    public void fireDisconnected(int id, int code, String text) { events.add("disconnected " + id + " " + code); }
    public void fireError(int code, String text) { events.add("error " + code + " " + text); }
    public void fireReadyToSend(int id) { events.add("ready " + id); }
  }, new Object()) {
    public void onMessage(String text) { // the SSL provider's log reaches the server
      if (text.contains("handshake")) events.add(text);
    }
  };

  /**
   * Waits up to five seconds for each wanted event; a timeout yields null, which fails the
   * comparison.
   */
  void expect(String... wanted) throws InterruptedException {
    for (String e : wanted) assertEquals(e, events.poll(5, TimeUnit.SECONDS));
  }

  ScriptedServer.Peer plain(int port) throws IOException {
    return new ScriptedServer.Peer(new Socket(InetAddress.getLoopbackAddress(), port));
  }

  @Test
  void acceptsClientsAndExchangesDataPerConnection() throws Exception {
    server.setLocalAddress("127.0.0.1");
    // Port zero lets the system pick a free port, read back afterwards with getLocalPort.
    server.setPort(0);
    server.setListening(true);
    int port = server.getLocalPort();
    assertNotEquals(0, port);
    ScriptedServer.Peer a = plain(port);
    // Ids are handed out in connection order, so the first client is 0 and the second 1.
    expect("connected 0 0", "ready 0");
    assertEquals("127.0.0.1", server.getRemoteHost(0));
    ScriptedServer.Peer b = plain(port);
    expect("connected 1 0", "ready 1");
    a.send("hello");
    expect("in 0 hello");
    assertEquals("hello", new String(server.getLastData(0)));

    server.sendBytes(1, "to b ".getBytes());
    server.queueBytes(1, "[queued]".getBytes(), 1, 6); // only the range goes out
    // Eleven bytes: five from "to b " and six from the range starting at offset 1 of "[queued]".
    assertEquals("to b queued", new String(b.readBytes(11)));
    // Once the queue has drained, the connection reports that it can send again.
    expect("ready 1");
    assertEquals(0, server.getQueuedBytes(1));
    assertTrue(server.isConnectionReady(1));

    server.setConnectionPaused(0, true);
    a.send("held");
    // While paused, incoming data must raise no event; the 300 ms sleep gives it time to show up
    // if it would.
    Thread.sleep(300);
    assertNull(events.poll());
    server.setConnectionPaused(0, false);
    expect("in 0 held");

    server.disableConnection(0);
    expect("disconnected 0 0");
    // A read of -1 means the server closed its side of the socket.
    assertEquals(-1, a.in.read());
    assertFalse(server.isConnected(0));
    b.close();
    expect("disconnected 1 0");
    // With both clients gone, the count of open connections is back to zero.
    assertEquals(0, server.connectionCount);

    TcpServer other = new TcpServer(null, new Object());
    other.setPort(port);
    // A second server asked to listen on a port already in use fails with code 127.
    assertEquals(127, assertThrows(ClientException.class, () -> other.setListening(true)).getCode());
    other.setPort(0); // no longer "listening" after the failure
    other.setListening(true);
    assertNotEquals(port, other.getLocalPort());
    other.setListening(false);

    server.setListening(false);
    // Gives the listening socket time to close before the refused connection is checked.
    Thread.sleep(300);
    assertThrows(IOException.class, () -> plain(port));
  }

  @Test
  void servesTlsWithAKeyFromAKeystoreAndRefusesPlainText(@TempDir Path dir) throws Exception {
    // The keystore helper provides the key for CN=localhost, O=Test, and keytool adds an EC key
    // pair to the same store.
    Path ks = ScriptedServer.keystore(dir);
    ScriptedServer.keytool("-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12",
        "-storepass", "secret", "-alias", "ec", "-keyalg", "EC", "-validity", "30",
        "-dname", "CN=ec, O=Test");
    // Keystore path, password and store type, joined by asterisks.
    server.setProviderUser(ks + "*secret*PKCS12");
    server.setProviderHost("CN=localhost, O=Test"); // the key chosen by its subject
    server.setLocalAddress("127.0.0.1");
    server.setPort(0);
    server.setListening(true);
    int port = server.getLocalPort();
    assertThrows(IOException.class, () -> new Socket("127.0.0.2", port).close()); // 127.0.0.1 alone

    // The client trusts exactly the certificates held in that keystore.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ScriptedServer.load(ks));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);

    ScriptedServer.Peer first = new ScriptedServer.Peer(context.getSocketFactory().createSocket("localhost", port));
    first.send("secure hello");
    // The handshake log lines reach the queue before the connection events.
    expect("Starting handshake sequence.", "Finishing handshake sequence.");
    expect("connected 0 0", "ready 0", "in 0 secure hello");
    server.sendBytes(0, "reply".getBytes());
    assertEquals("reply", new String(first.readBytes(5)));

    // The plaintext client gets no connection id, so the next TLS client below is id 1.
    try (ScriptedServer.Peer refused = plain(port)) {
      refused.socket.setSoTimeout(5000);
      refused.send("plain text\r\n");
      try {
        refused.readAll(); // the server closes it: end of stream or a reset, not a timeout
      } catch (java.net.SocketException reset) {
      }
    }
    ScriptedServer.Peer second = new ScriptedServer.Peer(context.getSocketFactory().createSocket("localhost", port));
    second.send(new byte[] {0x14}); // a first chunk of less than four bytes
    expect("Starting handshake sequence.", "Starting handshake sequence.", "Finishing handshake sequence.");
    // The single byte arrives as data on id 1.
    expect("connected 1 0", "ready 1", "in 1 \u0014");
    // Stopping listening leaves open connections up, so each still reports its own disconnect.
    server.setListening(false);
    first.close();
    expect("disconnected 0 0");
    second.close();
    expect("disconnected 1 0");

    server.setProviderHost("CN=ec, O=Test"); // an EC key
    // Listening again picks up the new provider host, so the EC key serves this handshake.
    server.setListening(true);
    int ecPort = server.getLocalPort();
    new ScriptedServer.Peer(context.getSocketFactory().createSocket("localhost", ecPort)).send("ec");
    expect("Starting handshake sequence.", "Finishing handshake sequence.");
    // The test expects id 1 again for the first connection after the restart.
    expect("connected 1 0", "ready 1", "in 1 ec");
    server.setListening(false);
  }
}
