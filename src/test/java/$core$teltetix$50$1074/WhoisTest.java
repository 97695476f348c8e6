package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WhoisTest {

  static final String ANSWER = "Domain: example.test\r\nRegistrar: Loopback\r\n";

  /** Answers "domain X" with a referral to 127.0.0.1 (CR LF lines) and "X" with ANSWER (LF lines). */
  static final ScriptedServer.Script WHOIS = peer -> {
    // Each connection reads one query line and branches on its form.
    String query = peer.readLine();
    if (query.startsWith("domain ")) {
      peer.sendLines("Referral for " + query.substring(7), "   Whois Server: 127.0.0.1", "end");
    } else {
      assertEquals("example.test", query);
      // The lines end in LF alone here, yet the tests expect ANSWER with CR LF, so the client's
      // answer must end each line with CR LF either way.
      peer.send(ANSWER.replace("\r\n", "\n"));
    }
  };

  static WhoisClient client(Object listener, int port) throws Exception {
    WhoisClient whois = new WhoisClient(listener, new Object());
    whois.setRemotePort(port);
    whois.setReferralServer("127.0.0.1");
    return whois;
  }

  @Test
  void asksTheGivenServerOrFollowsTheReferral() throws Exception {
    try (ScriptedServer server = new ScriptedServer(WHOIS)) {
      WhoisClient whois = client(null, server.port());
      whois.runQuery("example.test");
      assertEquals(ANSWER, whois.getAnswer());

      whois = client(null, server.port());
      whois.setServer("localhost");
      whois.runQuery("example.test");
      assertEquals(ANSWER, whois.getAnswer());
    }
  }

  @Test
  void anAnswerInCrLfLinesKeepsOneCrLfALine() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.readLine();
      // Sent with its CR LF kept, so the client must not double them.
      peer.send(ANSWER);
    })) {
      WhoisClient whois = client(null, server.port());
      whois.setServer("127.0.0.1");
      whois.runQuery("example.test");
      assertEquals(ANSWER, whois.getAnswer());
    }
  }

  @Test
  void anEmptyDomainAbortsTheRunningQuery() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.readLine();
      // This read blocks, since the client sends nothing more, and ends when the client closes.
      peer.readLine(); // silent until the client goes away
    })) {
      WhoisClient whois = client(null, server.port());
      whois.setServer("127.0.0.1");
      List<Exception> failure = new ArrayList<>();
      Thread query = new Thread(() -> {
        try {
          whois.runQuery("example.test");
        } catch (Exception e) {
          failure.add(e);
        }
      });
      query.start();
      // Lets the query reach its wait on the server before it is aborted.
      Thread.sleep(300);
      whois.runQuery("");
      query.join(5000);
      // The aborted query fails with a ClientException of code 301.
      assertEquals(301, ((ClientException) failure.get(0)).getCode());
    }
  }

  @Test
  void queriesThroughSocks5AndAnHttpTunnel() throws Exception {
    try (ScriptedServer whoisServer = new ScriptedServer(WHOIS);
         ScriptedServer socks = new ScriptedServer(peer -> {
           // SOCKS5 greeting: version 5 offering two methods, none (0) and username/password (2);
           // the reply picks method 2.
           assertArrayEquals(new byte[] {5, 2, 0, 2}, peer.readBytes(4));
           peer.send(new byte[] {5, 2});
           // Username/password sub-negotiation: version 1, then the user and the password, each
           // preceded by its length; the reply {1, 0} reports success.
           assertArrayEquals(new byte[] {1, 4, 'u', 's', 'e', 'r', 2, 'p', 'w'}, peer.readBytes(9));
           peer.send(new byte[] {1, 0});
           byte[] head = peer.readBytes(5);
           // A CONNECT request whose target is given as a domain name, with head[4] as its length
           // byte.
           assertArrayEquals(new byte[] {5, 1, 0, 3}, java.util.Arrays.copyOf(head, 4));
           String host = new String(peer.readBytes(head[4]));
           byte[] port = peer.readBytes(2);
           // A success reply with an IPv4 bound address that echoes the port; after it, bytes are
           // relayed to the requested host and port.
           peer.send(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, port[0], port[1]});
           peer.relay(new Socket(host, ((port[0] & 0xFF) << 8) | (port[1] & 0xFF)));
         });
         ScriptedServer tunnel = new ScriptedServer(peer -> {
           String request = peer.expect("CONNECT 127.0.0.1:");
           assertEquals("Proxy-Authorization: Basic dXNlcjpwdw==", peer.readLine());
           assertEquals("", peer.readLine());
           peer.sendLines("HTTP/1.0 200 Connection established", "");
           peer.relay(new Socket(InetAddress.getLoopbackAddress(),
               Integer.parseInt(request.split("[: ]")[2])));
         })) {
      for (ScriptedServer proxy : new ScriptedServer[] {socks, tunnel}) {
        WhoisClient whois = client(null, whoisServer.port());
        // Firewall type 3 goes with the SOCKS proxy and type 1 with the HTTP tunnel.
        whois.setFirewallType(proxy == socks ? 3 : 1);
        whois.setFirewallHost("127.0.0.1");
        whois.setFirewallPort(proxy.port());
        whois.setFirewallUser("user");
        whois.setFirewallPassword("pw");
        whois.runQuery("example.test");
        assertEquals(ANSWER, whois.getAnswer());
      }
    }
  }

  /** A whois listener that takes part in SSL and accepts the certificate or not. */
  static class Listener implements ErrorListener, AuthListener {
    final Boolean accept; // null: the system's verdict stands
    final List<String> subjects = new ArrayList<>();
    /**
     * Records the thread on which the certificate callback ran.
     */
    Thread thread;

    Listener(Boolean accept) {
      this.accept = accept;
    }

    public void fireError(int code, String description) {}

    public void onMessage(String message) {}

    public void onAuthenticate(Object chain, String subject, String issuer, String status, boolean[] ok) {
      subjects.add(subject);
      thread = Thread.currentThread();
      // ok[0] is overwritten only when a verdict is given; with null it keeps the value the caller
      // passed in.
      if (accept != null) ok[0] = accept;
    }
  }

  @Test
  void queriesOverSslWhenTheListenerAcceptsTheCertificate(@TempDir Path dir) throws Exception {
    try (ScriptedServer server = ScriptedServer.tls(ScriptedServer.keystore(dir), peer -> {
      try {
        WHOIS.run(peer);
      } catch (java.io.IOException refused) {
        // the client that does not accept the certificate: an alert, or a broken pipe when it has gone
      }
    })) {
      Listener yes = new Listener(true);
      WhoisClient whois = client(yes, server.port());
      whois.setServer("127.0.0.1");
      whois.setSslOption("on");
      whois.runQuery("example.test");
      assertEquals(ANSWER, whois.getAnswer());
      assertEquals(List.of("CN=localhost, O=Test"), yes.subjects);
      // The callback runs on the thread that called runQuery.
      assertSame(Thread.currentThread(), yes.thread);

      Listener no = new Listener(false);
      WhoisClient refused = client(no, server.port());
      refused.setServer("127.0.0.1");
      refused.setSslOption("on");
      assertThrows(ClientException.class, () -> refused.runQuery("example.test"));
      // The rejecting listener still saw the certificate once before the query failed.
      assertEquals(1, no.subjects.size());

      // trusted by the system, the certificate for localhost serves localhost and not 127.0.0.1
      System.setProperty("javax.net.ssl.trustStore", ScriptedServer.keystore(dir).toString());
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");
      try {
        WhoisClient wrongHost = client(new Listener(null), server.port());
        wrongHost.setServer("127.0.0.1");
        wrongHost.setSslOption("on");
        assertThrows(ClientException.class, () -> wrongHost.runQuery("example.test"));
        WhoisClient rightHost = client(new Listener(null), server.port());
        rightHost.setServer("localhost");
        rightHost.setSslOption("on");
        rightHost.runQuery("example.test");
        assertEquals(ANSWER, rightHost.getAnswer());
      } finally {
        // Clearing the properties in finally keeps this trust store from affecting other tests.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
      }
    }
  }
}
