/*
 * Tests the rexec client ShellStreamClient and rcp-over-rexec client ScpClient against scripted
 * servers. rexec() plays the server side of the handshake: it reads NUL-terminated fields (stderr
 * port, user, password, command), connects back to the client's stderr port, and either refuses
 * with a \1 line or answers a NUL and returns the stderr stream to the script. The first test
 * checks that stdout and stderr reach separate callbacks and that a bad password fails. The second
 * scripts rcp -t and rcp -f exchanges for an upload, a download, a remote error and a download cut
 * short. Events go into a CopyOnWriteArrayList, and await polls it.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** rexec (ShellStreamClient) and rcp over rexec (ScpClient); the client binds a port in 500-999 (root). */
class ShellTest {

  /**
   * Collects bytes up to a NUL or the end of the stream (read returns -1, which also stops the
   * loop) and decodes them with the default charset.
   */
  static String field(ScriptedServer.Peer peer) throws Exception {
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    for (int b; (b = peer.in.read()) > 0; ) s.write(b);
    return s.toString();
  }

  /**
   * The rexec server's side: reads the stderr port and connects back to it, reads user, password
   * and command, answers \1 + text for a wrong password (null) or \0 (the stderr stream).
   */
  static OutputStream rexec(ScriptedServer.Peer peer, String command) throws Exception {
    // The client must bind its source port inside 500 to 999.
    assertTrue(peer.socket.getPort() >= 500 && peer.socket.getPort() < 1000);
    // The first field is the stderr port as decimal text; the server connects back to it before
    // reading the rest.
    Socket err = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(field(peer)));
    assertEquals("user", field(peer));
    String password = field(peer);
    assertEquals(command, field(peer));
    // A wrong password gets \1 plus the message, the stderr connection is closed, and null tells
    // the caller to stop.
    if (!password.equals("secret")) {
      peer.send("\1Login incorrect.\n");
      err.close();
      return null;
    }
    // A single NUL byte means the login was accepted.
    peer.send(new byte[1]);
    return err.getOutputStream();
  }

  final List<String> events = new CopyOnWriteArrayList<>();

  /**
   * Waits at most 100 rounds of 20 ms (about two seconds) for n events, then returns, leaving the
   * assertions to fail if too few arrived.
   */
  void await(int n) throws Exception {
    for (int i = 0; i < 100 && events.size() < n; i++) Thread.sleep(20);
  }

  @Test
  void runsACommandWithStdoutAndStderrApartAndRefusesABadLogin() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      OutputStream err = rexec(peer, "ls");
      if (err != null) {
        err.write("no such file\n".getBytes());
        // Stderr is written and closed before stdout is sent, so the two streams arrive
        // independently.
        err.close();
        peer.send("a\nb\n");
      }
    })) {
      ShellStreamClient rexec = new ShellStreamClient(new ShellStreamListener() {
        public void fireConnected(int code, String text) {}

        public void fireDisconnected(int code, String text) {}

        public void fireError(int code, String text) {}

        public void fireStderr(byte[] text, boolean eol) {
          events.add("err " + new String(text) + eol);
        }

        public void fireStdout(byte[] text, boolean eol) {
          events.add("out " + new String(text) + eol);
        }
      }, new Object());
      rexec.setRemoteHost("127.0.0.1");
      rexec.setRemotePort(server.port());
      rexec.setUser("user");
      rexec.setPassword("secret");
      // Occupies every free port from 500 to 799 so the client has to step past ports in use. The
      // finally block releases them even if execute throws.
      List<ServerSocket> taken = new ArrayList<>(); // the client steps past reserved ports in use
      for (int port = 500; port < 800; port++) {
        try {
          taken.add(new ServerSocket(port));
        } catch (IOException inUse) {
          // taken already
        }
      }
      try {
        rexec.execute("ls");
      } finally {
        for (ServerSocket s : taken) s.close();
      }
      await(4);
      // Each line arrives as its own fireStdout call with the newline stripped and eol true.
      assertEquals(List.of("out atrue", "out btrue"), events.stream().filter(e -> e.startsWith("out")).toList());
      assertEquals(List.of("err no such filetrue", "err \0true"),
          events.stream().filter(e -> e.startsWith("err")).toList());

      rexec.setPassword("wrong");
      ClientException refused = assertThrows(ClientException.class, () -> rexec.execute("ls"));
      // The exception message is the text after \1, without its trailing newline.
      assertEquals("Login incorrect.", refused.getMessage());
    }
  }

  @Test
  void copiesAFileThereAndBackWithThePermissionsGiven(@TempDir Path dir) throws Exception {
    // The data includes a NUL, byte 0xFF and line feeds; ISO-8859-1 maps every byte to one char,
    // so it survives the String round trips.
    byte[] data = "line one\nline two\0\377\n".getBytes("ISO-8859-1");
    CompletableFuture<byte[]> stored = new CompletableFuture<>();
    // Each connection removes the next command, so the send and receive calls below must run in
    // exactly this order. The remote path is expected inside single quotes.
    List<String> commands = new CopyOnWriteArrayList<>(List.of("rcp -t '/remote/f'", "rcp -f '/remote/f'", "rcp -t '/no/f'",
        "rcp -f '/big'"));
    try (ScriptedServer server = new ScriptedServer(peer -> {
      String command = commands.remove(0);
      OutputStream err = rexec(peer, command);
      if (command.startsWith("rcp -t")) { // as rcp -t: ready; answers the C-record, then reads the data and a NUL
        peer.send(new byte[1]);
        // The C-record is "C<mode> <size> <name>" and must carry the mode given to setPermissions.
        String[] c = peer.readLine().split(" ");
        assertEquals("C0640", c[0]);
        assertFalse(c[2].contains("/")); // rcp refuses such a name
        if (command.endsWith("'/no/f'")) {
          peer.send("\1rcp: /no/f: No such file or directory\n");
          // After the error the client is expected to close, so the next read is end of stream.
          assertEquals(-1, peer.in.read());
        } else {
          peer.send(new byte[1]);
          // Reads exactly the size announced in the C-record, then the NUL that must follow the
          // data.
          byte[] got = peer.readBytes(Integer.parseInt(c[1]));
          assertEquals(0, peer.in.read());
          peer.send(new byte[1]);
          stored.complete(got);
        }
      } else { // rcp -f: C-record, data and the status byte; '/big' is past 2 GB and ends after "abc"
        boolean big = command.endsWith("'/big'");
        assertEquals(0, peer.in.read());
        // For '/big', 3000000000 is larger than Integer.MAX_VALUE, so the client must parse the
        // size as a long.
        peer.send("C0640 " + (big ? "3000000000" : data.length) + " f\n");
        assertEquals(0, peer.in.read());
        peer.send(big ? "abc" : new String(data, "ISO-8859-1") + "\0");
        if (!big) assertEquals(0, peer.in.read());
      }
      err.close();
    })) {
      ScpClient scp = new ScpClient(new ConnectionListener() {
        public void fireConnected(int code, String text) {
          events.add("connected " + text); // also a failed bind before the next port
        }

        public void fireDisconnected(int code, String text) {
          events.add("disconnected " + code);
        }

        public void fireError(int code, String text) {}

        public void fireProgress(int bytes) {
          events.add("progress " + bytes);
        }
      }, new Object());
      // Before setRemotePort, the client's remotePort is 512.
      assertEquals(512, scp.remotePort);
      scp.setRemoteHost("127.0.0.1");
      scp.setRemotePort(server.port());
      scp.setUser("user");
      scp.setPassword("secret");
      scp.setRemoteFile("/remote/f");
      scp.setPermissions("0640");
      Path local = dir.resolve("local");
      Files.write(local, data);
      scp.setFilePath(local.toString());
      scp.send();
      assertArrayEquals(data, stored.get(5, TimeUnit.SECONDS));

      events.clear();
      Path back = dir.resolve("back");
      scp.setFilePath(back.toString());
      scp.receive();
      assertArrayEquals(data, Files.readAllBytes(back));
      // Only the last three events are compared, since failed binds on earlier ports also fire
      // connected.
      assertEquals(List.of("connected OK", "progress " + data.length, "disconnected 0"), events.subList(events.size() - 3, events.size()));

      scp.setRemoteFile("/no/f");
      assertEquals("rcp: /no/f: No such file or directory", assertThrows(ClientException.class, scp::send).getMessage());
      scp.setRemoteFile("/big");
      // The cut-short download fails with code 32000, and the next line shows that the three bytes
      // received are kept in the file.
      assertEquals(32000, assertThrows(ClientException.class, scp::receive).getCode());
      assertEquals("abc", Files.readString(back));
    }
  }
}
