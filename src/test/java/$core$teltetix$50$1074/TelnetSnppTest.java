/*
 * Tests TelnetProtocol and SnppClient against scripted loopback servers. The telnet test sends
 * data mixed with option requests, a sub-option and commands. It checks that the listener gets the
 * plain data apart from each negotiation event, and it answers each request through the protocol's
 * send methods, whose bytes the server checks. A second telnet test checks range and raw sends,
 * and the SNPP test walks through a page, a refused pager id and quit.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class TelnetSnppTest {

  /**
   * Telnet command byte values, as defined in the protocol standard.
   */
  static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, NOP = 241, SE = 240;

  static byte[] bytes(Object... parts) {
    StringBuilder s = new StringBuilder();
    // An Integer part becomes the single char of that code, and ISO-8859-1 turns each char from 0
    // to 255 into the same byte value, so bytes(IAC, DO, 24) gives {-1, -3, 24}.
    for (Object p : parts) s.append(p instanceof Integer ? String.valueOf((char) (int) (Integer) p) : p);
    return s.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  @Test
  void negotiatesOptionsAndSplitsDataFromCommandsAndSubOptions() throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    StringBuilder data = new StringBuilder();
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.send(bytes("ab", IAC, DO, 24, "cd", IAC, DONT, 31, IAC, WILL, 1, IAC, WONT, 3,
          "ef", IAC, SB, 24, 1, IAC, IAC, IAC, SE, "g", IAC, IAC, "h", IAC, NOP, "i"));
      // The four replies in order, three bytes each: DO 24 is answered by WILL 24, DONT 31 by WONT
      // 31, WILL 1 by DO 1 and WONT 3 by DONT 3.
      assertArrayEquals(bytes(IAC, WILL, 24, IAC, WONT, 31, IAC, DO, 1, IAC, DONT, 3), peer.readBytes(12));
      assertEquals("hello", new String(peer.readBytes(5)));
      peer.readAll(); // until the client closes, so its last write finds the connection open
    })) {
      // A one-element array lets the anonymous listener reach the protocol object created in the
      // same statement.
      TelnetProtocol[] telnet = new TelnetProtocol[1];
      telnet[0] = new TelnetProtocol(new TelnetListener() {
        public void fireCommand(int command) {
          events.add("command " + (command & 0xFF));
        }

        public void fireConnected(int code, String text) {}

        public void fireDataIn(byte[] text) {
          // Data arrives on the protocol's thread while the test thread reads the builder.
          synchronized (data) {
            data.append(new String(text, java.nio.charset.StandardCharsets.ISO_8859_1));
          }
        }

        public void fireDisconnected(int code, String text) {}

        public void fireDoDo(int option) {
          events.add("do " + option);
          answer(() -> telnet[0].sendWill(option));
        }

        public void fireDont(int option) {
          events.add("dont " + option);
          answer(() -> telnet[0].sendWont(option));
        }

        public void fireError(int code, String text) {
          events.add("error " + code);
        }

        public void fireReadyToSend() {}

        public void fireSubOption(byte[] text) {
          events.add("sub " + java.util.Arrays.toString(text));
        }

        public void fireWill(int option) {
          events.add("will " + option);
          answer(() -> telnet[0].sendDo(option));
        }

        public void fireWont(int option) {
          events.add("wont " + option);
          answer(() -> telnet[0].sendDont(option));
        }
      }, new Object());
      telnet[0].setRemotePort(server.port());
      telnet[0].connect("127.0.0.1");
      // Waits up to two seconds, 100 rounds of 20 ms, for the last data byte to arrive.
      for (int i = 0; i < 100 && data.indexOf("i") < 0; i++) Thread.sleep(20);
      // A doubled IAC in the data stands for one 255 byte, shown here as \377.
      assertEquals("abcdefg\377hi", data.toString());
      // Inside the sub-option the doubled IAC likewise becomes one 255 byte, printed as -1 because
      // Java bytes are signed; NOP surfaces as command 241.
      assertEquals(List.of("do 24", "dont 31", "will 1", "wont 3", "sub [24, 1, -1]", "command 241"), events);
      telnet[0].sendData("hello".getBytes());
      telnet[0].setConnected(false);
    }
  }

  @Test
  void sendsARangeAndBytes() throws Exception {
    try (java.net.ServerSocket server = ScriptedServer.listen()) {
      TelnetProtocol telnet = new TelnetProtocol(null, new Object());
      telnet.setRemotePort(server.getLocalPort());
      telnet.connect("127.0.0.1");
      try (java.net.Socket peer = server.accept()) {
        // Offset 1 and length 3 of "they" give "hey".
        telnet.sendData("they".getBytes(), 1, 3);
        telnet.sendBytes("!".getBytes());
        telnet.setConnected(false);
        // readAllBytes returns only after the client has closed.
        assertEquals("hey!", new String(peer.getInputStream().readAllBytes()));
      }
    }
  }

  interface Answer {
    void run() throws ClientException;
  }

  /**
   * Turns the checked ClientException from a send inside a listener callback into an assertion
   * failure.
   */
  static void answer(Answer a) {
    try {
      a.run();
    } catch (ClientException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void sendsAPageAndReportsARefusedPagerId() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.sendLines("220 SNPP ready");
      peer.expect("PAGE 5551234");
      peer.sendLines("250 Pager ID Accepted");
      peer.expect("MESS call home");
      peer.sendLines("250 Message OK");
      peer.expect("SEND");
      peer.sendLines("250 Message Sent Successfully");
      peer.expect("PAGE 999");
      peer.sendLines("550 Error, Invalid Pager ID");
      peer.expect("QUIT");
      peer.sendLines("221 OK, Goodbye");
    })) {
      SnppClient snpp = new SnppClient(null, new Object());
      // The timeout defaults to 60.
      assertEquals(60, snpp.getTimeout()); // setTimeout is no longer the port's setter
      snpp.open("127.0.0.1");
      snpp.setPort(server.port());
      snpp.setPagerId("5551234");
      snpp.setMessage("call home");
      snpp.send();
      snpp.setPagerId("999");
      // The 550 reply makes send fail, and the exception's message is the server's whole reply
      // line.
      ClientException refused = assertThrows(ClientException.class, snpp::send);
      assertEquals("550 Error, Invalid Pager ID", refused.getMessage());
      // Disconnecting sends QUIT, the last line the script expects.
      snpp.disconnect();
      assertFalse(snpp.isConnected());
    }
  }
}
