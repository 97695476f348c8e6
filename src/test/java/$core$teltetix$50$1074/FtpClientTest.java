/*
 * Runs FtpClient against an FTP server kept in memory on ScriptedServer. The server logs each
 * command line, replies with fixed codes and serves a map of file contents, so tests can assert
 * both the exact commands sent and the resulting files. Tests cover login and directory commands,
 * both listings, passive and active transfers, ASCII line-end translation, restart offsets, local
 * file errors and explicit SSL. Listener records the transfer and listing callbacks as short
 * strings.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientTest {

  /**
   * Mixes Unix and DOS listing lines with a leading "total" line, which the client must not report
   * as an entry.
   */
  static final String LISTING = "total 3\r\n"
      + "-rw-r--r-- 1 1000 1000 1234 Jan 01 12:00 numeric ids.txt\r\n"
      + "drwxr-xr-x 2 ftp ftp 4096 Oct 21 15:29 sub\r\n"
      + "01-27-04  11:33AM       <DIR>          dosdir\r\n"
      + "01-27-04  11:33AM              1,234 dos file.txt\r\n";

  /** An FTP peer on files held in memory; PASV listens on a new port, PORT is connected to. */
  static ScriptedServer.Script ftp(Map<String, byte[]> files, List<String> log) {
    return peer -> {
      peer.sendLines("220 ready");
      serve(peer, files, log);
    };
  }

  static void serve(ScriptedServer.Peer peer, Map<String, byte[]> files, List<String> log) throws Exception {
    // PASV, PORT, RNFR and REST set state here that the next transfer or rename consumes.
    ServerSocket pasv = null;
    String[] port = null;
    String from = null;
    int rest = 0;
    for (String line; (line = peer.readLine()) != null; ) {
      log.add(line);
      // The argument is whatever follows the first space. The min keeps substring in range when
      // the verb has no argument, which leaves arg empty.
      String verb = line.split(" ")[0], arg = line.substring(Math.min(line.length(), verb.length() + 1));
      switch (verb) {
        case "PASV" -> {
          pasv = ScriptedServer.listen();
          int p = pasv.getLocalPort();
          // The port goes as a high byte and a low byte. For example, 50000 is sent as 195,80
          // because 195*256+80 = 50000.
          peer.sendLines("227 Entering Passive Mode (127,0,0,1," + p / 256 + "," + p % 256 + ")");
        }
        case "PORT" -> {
          port = arg.split(",");
          peer.sendLines("200 PORT ok");
        }
        case "REST" -> {
          rest = Integer.parseInt(arg);
          peer.sendLines("350 Restarting");
        }
        case "RETR", "LIST", "NLST", "STOR", "APPE", "STOU" -> {
          peer.sendLines("150 Opening data connection");
          // STOU names the new file after the map size. With a.bin and b.bin present this gives
          // "unique2".
          String name = verb.equals("STOU") ? "unique" + files.size() : arg;
          // After PASV the server accepts on the port it opened; otherwise it connects to the host
          // and port given by PORT.
          try (Socket data = pasv != null ? pasv.accept() : new Socket(String.join(".", List.of(port).subList(0, 4)),
              Integer.parseInt(port[4]) * 256 + Integer.parseInt(port[5]))) {
            // LIST, NLST and RETR send data. RETR starts at the REST offset, and every other
            // transfer verb receives an upload.
            byte[] out = verb.equals("LIST") ? LISTING.getBytes()
                : verb.equals("NLST") ? String.join("\r\n", files.keySet()).concat("\r\n").getBytes()
                : verb.equals("RETR") ? Arrays.copyOfRange(files.get(arg), rest, files.get(arg).length) : null;
            if (out != null) {
              data.getOutputStream().write(out);
            } else {
              ByteArrayOutputStream in = new ByteArrayOutputStream();
              // APPE starts from the file's existing bytes, so the upload is added to them.
              if (verb.equals("APPE")) in.writeBytes(files.get(name));
              data.getInputStream().transferTo(in);
              files.put(name, in.toByteArray());
            }
          }
          // The data port, restart offset and passive listener are cleared after each transfer, so
          // the next transfer needs a new PASV or PORT and REST.
          if (pasv != null) pasv.close();
          pasv = null;
          rest = 0;
          peer.sendLines("226 Transfer complete");
        }
        // Deleting an absent file gets a 550 reply, which the refused-command test depends on.
        case "DELE" -> peer.sendLines(files.remove(arg) != null ? "250 Deleted" : "550 " + arg + ": No such file");
        case "RNFR" -> {
          from = arg;
          peer.sendLines("350 Ready for RNTO");
        }
        case "RNTO" -> {
          files.put(arg, files.remove(from));
          peer.sendLines("250 Renamed");
        }
        case "PWD" -> peer.sendLines("257 \"/home\" is the current directory");
        case "USER" -> peer.sendLines("331 Password required");
        case "QUIT" -> {
          peer.sendLines("221 Bye");
          return;
        }
        // Any other command, including PASS, CWD, CDUP, MKD, RMD, TYPE and SITE, is accepted with
        // 250.
        default -> peer.sendLines("250 OK");
      }
    }
  }

  /** Records the FTP events; accepts any server certificate. */
  static class Listener implements FtpListener, AuthListener {
    final List<String> events = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Keeps the last value passed to fireTransfer. The tests expect it to be the running total,
     * including a restart offset.
     */
    int count;

    public void firePITrail(int dir, String message) {}

    public void fireStartTransfer() {
      events.add("start");
    }

    public void fireTransfer(int bytes, byte[] text) {
      count = bytes;
      data.writeBytes(text);
      // Consecutive fireTransfer calls are logged as one "transfer" event, so the assertions do
      // not depend on how many chunks were read.
      if (events.isEmpty() || !events.get(events.size() - 1).equals("transfer")) events.add("transfer");
    }

    public void fireEndTransfer() {
      events.add("end");
    }

    public void fireError(int code, String message) {
      events.add("error " + code);
    }

    public void fireDirList(String entry, String name, boolean dir, int size, String date) {
      // An empty name means a raw NLST line, which is logged as it came. A parsed LIST entry is
      // logged as name|dir|size|date.
      events.add(name.isEmpty() ? entry : name + "|" + dir + "|" + size + "|" + date);
    }

    public void onMessage(String message) {}

    public void onAuthenticate(Object chain, String subject, String issuer, String status, boolean[] ok) {
      // Setting ok[0] accepts the server certificate.
      ok[0] = true;
    }
  }

  /**
   * Only configures the client: some tests issue a command without calling connect, and the shown
   * server log still begins with USER and PASS.
   */
  static FtpClient client(Object listener, int port) throws ClientException {
    FtpClient ftp = new FtpClient(listener, new Object());
    ftp.setRemoteHost("127.0.0.1");
    ftp.setRemotePort(port);
    ftp.setUserName("me");
    ftp.setPassword("pw");
    return ftp;
  }

  @Test
  void logsInAndManagesDirectoriesAndFiles() throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("old.txt", new byte[1]));
    List<String> log = new CopyOnWriteArrayList<>();
    try (ScriptedServer server = new ScriptedServer(ftp(files, log))) {
      FtpClient ftp = client(null, server.port());
      ftp.connect();
      assertEquals("/home", ftp.getCurrentDirectory());
      ftp.setDirectory("sub");
      ftp.setDirectory("..");
      ftp.setFileName("new");
      ftp.makeDirectory();
      ftp.removeDirectory();
      ftp.setFileName("old.txt");
      ftp.setRenameTarget("renamed.txt");
      ftp.rename();
      ftp.setFileName("renamed.txt");
      ftp.deleteFile();
      ftp.setSiteCommand("SITE CHMOD 644 x");
      ftp.quit();
      // getCurrentDirectory sends PWD, ".." goes as CDUP, and make and remove directory act on the
      // file name. setSiteCommand sends its command as soon as it is set.
      assertEquals(List.of("USER me", "PASS pw", "PWD", "CWD sub", "CDUP", "MKD new", "RMD new", "RNFR old.txt",
          "RNTO renamed.txt", "DELE renamed.txt", "SITE CHMOD 644 x", "QUIT"), log);
      // old.txt was renamed and then deleted, so the map ends up empty.
      assertTrue(files.isEmpty());
    }
  }

  @Test
  void aRefusedCommandThrowsTheServersReply() throws Exception {
    try (ScriptedServer server = new ScriptedServer(ftp(new ConcurrentHashMap<>(), new CopyOnWriteArrayList<>()))) {
      FtpClient ftp = client(null, server.port());
      ftp.setFileName("missing.txt");
      ClientException refused = assertThrows(ClientException.class, ftp::deleteFile);
      // The exception message is the server's reply line as received.
      assertEquals("550 missing.txt: No such file", refused.getMessage());
      ftp.quit();
    }
  }

  /** Both listings; LIST covers numeric owner and group (the group id is no size), DOS (a spaced name), a total. */
  @Test
  void listsNamesAndParsedEntries() throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("a.txt", new byte[0]));
    try (ScriptedServer server = new ScriptedServer(ftp(files, new CopyOnWriteArrayList<>()))) {
      Listener listener = new Listener();
      FtpClient ftp = client(listener, server.port());
      ftp.passive = true;
      ftp.nameList();
      ftp.list();
      ftp.quit();
      // NLST gives the bare name a.txt. In the LIST output the "total" line is skipped and the
      // numeric group 1000 is not taken for the size, so the size is 1234. The DOS directory gets
      // size 0, and its date and time are joined into one string.
      assertEquals(List.of("start", "a.txt", "end", "start", "numeric ids.txt|false|1234|Jan 01 12:00",
          "sub|true|4096|Oct 21 15:29", "dosdir|true|0|01-27-04 11:33AM", "dos file.txt|false|1234|01-27-04 11:33AM",
          "end"), listener.events);
    }
  }

  /** Binary download to a file and to memory (no local file: nothing to truncate), upload, append, unique. */
  @Test
  void transfersFilesInPassiveAndActiveMode(@TempDir Path dir) throws Exception {
    byte[] content = new byte[50000];
    new Random(7).nextBytes(content);
    for (boolean passive : new boolean[] {true, false}) {
      Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("a.bin", content));
      try (ScriptedServer server = new ScriptedServer(ftp(files, new CopyOnWriteArrayList<>()))) {
        Listener listener = new Listener();
        FtpClient ftp = client(listener, server.port());
        ftp.passive = passive;
        // Type 2 carries the bytes unchanged, as the exact array comparisons check.
        ftp.setTransferType(2);
        Path local = dir.resolve("a" + passive);
        ftp.setFileName("a.bin");
        ftp.setFilePath(local.toString());
        ftp.getFile();
        assertArrayEquals(content, Files.readAllBytes(local));
        // With an empty path the download goes to fireTransfer instead of a file, and lands in
        // listener.data.
        ftp.setFilePath("");
        ftp.getFile();
        assertArrayEquals(content, listener.data.toByteArray());
        assertEquals(List.of("start", "transfer", "end", "start", "transfer", "end"), listener.events);
        ftp.setFilePath(local.toString());
        ftp.setFileName("b.bin");
        ftp.putFile();
        assertArrayEquals(content, files.get("b.bin"));
        assertEquals(content.length, listener.count);
        ftp.appendFile();
        // Appending the same 50000 bytes doubles the stored file.
        assertEquals(2 * content.length, files.get("b.bin").length);
        ftp.storeUnique();
        // Two files exist at this point, so the unique name is unique2.
        assertArrayEquals(content, files.get("unique2"));
        ftp.quit();
      }
    }
  }

  @Test
  void asciiModeTranslatesLineEnds(@TempDir Path dir) throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("t.txt", "one\r\ntwo\r\n".getBytes()));
    List<String> log = new CopyOnWriteArrayList<>();
    try (ScriptedServer server = new ScriptedServer(ftp(files, log))) {
      FtpClient ftp = client(null, server.port());
      ftp.passive = true;
      ftp.setTransferType(1);
      Path local = dir.resolve("t.txt");
      ftp.setFilePath(local.toString());
      ftp.setFileName("t.txt");
      ftp.getFile();
      String nl = System.lineSeparator();
      // On download, CRLF is turned into the platform line separator.
      assertEquals("one" + nl + "two" + nl, Files.readString(local));
      Files.writeString(local, "x\ny");
      ftp.setFileName("u.txt");
      ftp.putFile();
      ftp.quit();
      // On upload, the bare LF and the unterminated last line both leave as CRLF: "x\ny" becomes
      // "x\r\ny\r\n".
      assertEquals("x\r\ny\r\n", new String(files.get("u.txt")));
      // TYPE A is the first command after USER and PASS.
      assertEquals("TYPE A", log.get(2));
    }
  }

  @Test
  void resumesADownloadFromTheRestartOffset(@TempDir Path dir) throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("r.bin", "0123456789".getBytes()));
    List<String> log = new CopyOnWriteArrayList<>();
    try (ScriptedServer server = new ScriptedServer(ftp(files, log))) {
      Listener listener = new Listener();
      FtpClient ftp = client(listener, server.port());
      // The local file has 4 correct bytes followed by junk. Resuming at offset 4 must write the
      // rest and also cut the file to the remote length.
      Path local = Files.writeString(dir.resolve("r.bin"), "0123xxxxxxxxxxxx");
      ftp.setFilePath(local.toString());
      ftp.setFileName("r.bin");
      ftp.setRestartOffset("4");
      ftp.getFile();
      ftp.quit();
      assertEquals("0123456789", Files.readString(local));
      // 10 = 4 bytes from the offset plus 6 bytes received.
      assertEquals(10, listener.count);
      assertTrue(log.contains("REST 4"));
    }
  }

  /** A local file error (303 download, 302 upload) still reads the transfer's closing reply. */
  @Test
  void aLocalFileErrorLeavesTheRepliesInStep(@TempDir Path dir) throws Exception {
    Map<String, byte[]> files = new ConcurrentHashMap<>(Map.of("a.txt", "abc".getBytes()));
    try (ScriptedServer server = new ScriptedServer(ftp(files, new CopyOnWriteArrayList<>()))) {
      FtpClient ftp = client(null, server.port());
      ftp.setFileName("a.txt");
      ftp.setFilePath(dir.resolve("no/such.txt").toString());
      // The local path lies in a directory that does not exist, so the download fails with 303.
      // The following PWD still gets its own reply, which shows the client read the 226 that
      // closed the transfer.
      assertEquals(303, assertThrows(ClientException.class, ftp::getFile).getCode());
      assertEquals("/home", ftp.getCurrentDirectory());
      ftp.setFileName("b.txt");
      // The upload from the same unreadable path fails with 302.
      assertEquals(302, assertThrows(ClientException.class, ftp::putFile).getCode());
      assertEquals("/home", ftp.getCurrentDirectory());
      ftp.setFileName("a.txt");
      ftp.setFilePath(dir.resolve("a.txt").toString());
      ftp.getFile();
      assertEquals("abc", Files.readString(dir.resolve("a.txt")));
      ftp.quit();
    }
  }

  /** Explicit SSL: the greeting is read by the AUTH SSL exchange, so login must not wait for another. */
  @Test
  void logsInWithExplicitSsl(@TempDir Path dir) throws Exception {
    SSLContext context = ScriptedServer.serverContext(ScriptedServer.keystore(dir));
    List<String> log = new CopyOnWriteArrayList<>();
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.sendLines("220 ready");
      peer.expect("AUTH SSL");
      peer.sendLines("234 Proceed");
      // After replying 234, the script wraps the existing plain socket as the TLS server side and
      // serves the rest of the session over it.
      SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(peer.socket, "localhost", 0, true);
      tls.setUseClientMode(false);
      serve(new ScriptedServer.Peer(tls), new ConcurrentHashMap<>(), log);
    })) {
      FtpClient ftp = client(new Listener(), server.port());
      ftp.defaultPort = server.port(); // the plain port: SSL starts after the greeting
      ftp.setSslOption("on");
      ftp.connect();
      assertEquals("/home", ftp.getCurrentDirectory());
      ftp.quit();
      // AUTH SSL is absent from the log because the script consumed it before serve started
      // logging.
      assertEquals(List.of("USER me", "PASS pw", "PWD", "QUIT"), log);
    }
  }
}
