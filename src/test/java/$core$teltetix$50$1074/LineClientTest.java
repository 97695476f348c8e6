/*
 * Checks that LineClient cuts held input by the line end and maximum line length in force when
 * readResponse is called, not when the bytes arrived. The server sends everything in one write,
 * and the client changes setEol and setMaxLineLength between reads.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LineClientTest {

  @Test
  void heldBytesAreCutWithTheLineEndInForceAtDelivery() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.send("one\r\n{8}abcdefghtwo\r\nrest");
      peer.readLine();
    })) {
      LineClient client = new LineClient(null, new Object());
      client.setRemoteHost("127.0.0.1");
      client.setRemotePort(server.port());
      client.setEol(ComponentBase.CRLF_BYTES);
      client.resetState();
      client.openConnection();
      client.readResponse();
      assertEquals("one", client.response);
      Thread.sleep(200); // the rest arrives while delivery is paused
      // With an empty line end, only the length limit cuts: a limit of 3 gives "{8}", then a limit
      // of 8 gives "abcdefgh" from the same held bytes.
      client.setEol(ComponentBase.EMPTY_BYTES);
      client.setMaxLineLength(3);
      client.readResponse();
      assertEquals("{8}", client.response);
      client.setMaxLineLength(8);
      client.readResponse();
      assertEquals("abcdefgh", client.response);
      client.setEol(ComponentBase.CRLF_BYTES);
      client.readResponse();
      assertEquals("two", client.response);
      // The server script's last step reads this line, so after it only the unterminated "rest" is
      // left unread.
      client.writeData("bye\r\n".getBytes());
      // the unterminated tail is no line: the close ends the read with 32000
      ClientException closed = assertThrows(ClientException.class, client::readResponse);
      assertEquals(32000, closed.getCode());
    }
  }
}
