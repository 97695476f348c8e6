/*
 * Runs the POP3 and IMAP clients against scripted servers that check each command line in order
 * and answer with fixed replies, and checks how the IMAP tokenizer splits text. Events records
 * listener callbacks in arrival order, so each test compares the whole sequence once the session
 * ends. A script step that gets a command other than the one it expects fails the exchange, so the
 * order of client calls must match the order of talk steps.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailReadTest {

  /**
   * The client waits for each reply before sending its next command, so one expect followed by its
   * reply lines models one exchange.
   */
  static void talk(ScriptedServer.Peer peer, String command, String... reply) throws Exception {
    peer.expect(command);
    peer.sendLines(reply);
  }

  /** Both listeners, recording every event but the protocol trail. */
  static class Events implements Pop3Listener, ImapListener {
    /**
     * Header continuation lines arrive with an empty field name, which is why the POP3 list holds
     * ": (more)".
     */
    final List<String> seen = new ArrayList<>();

    public void firePITrail(int direction, String message) {}
    public void fireError(int code, String description) { seen.add("error " + code); }
    public void fireStartTransfer() { seen.add("start"); }
    public void fireEndTransfer() { seen.add("end"); }
    public void fireHeader(String field, String value) { seen.add(field + ": " + value); }
    /**
     * The count is a running byte total: "Hello\r\n" gives 7, ".dot\r\n" adds 6 for 13, and
     * ".\r\n" adds 3 for 16.
     */
    public void fireTransfer(int count, byte[] text, boolean eol) { seen.add(count + " " + new String(text)); }
    public void fireTransfer(int count, String text) { seen.add(count + " " + text); }
    public void fireMailboxList(String name, String delimiter, String flags) { seen.add(name + delimiter + flags); }
    public void fireMessageInfo(String id, String subject, String date, String from, String flags, int size) {
      seen.add(String.join("|", id, subject, date, from, flags, "" + size));
    }
    /**
     * The parent is recorded but params is not, so part events compare without the charset or name
     * parameters.
     */
    public void fireMessagePart(String id, int size, String type, String name, String encoding, String params, String parent) {
      seen.add(String.join("|", id, "" + size, type, name, encoding, parent));
    }
  }

  @Test
  void pop3CountsRetrievesDotStuffedMailAndDeletes(@TempDir Path dir) throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.sendLines("+OK ready");
      talk(peer, "USER joe", "+OK");
      // The second, failing client in the test takes this branch: the server refuses PASS and then
      // accepts QUIT.
      if (peer.readLine().equals("PASS bad")) {
        peer.sendLines("-ERR wrong password");
        talk(peer, "QUIT", "+OK");
        return;
      }
      peer.sendLines("+OK in");
      talk(peer, "STAT", "+OK 2 320");
      // There is one STAT for each of the two count getters called below.
      talk(peer, "STAT", "+OK 2 320");
      talk(peer, "LIST 2", "+OK 2 200");
      talk(peer, "UIDL 2", "+OK 2 uid-2");
      // "..dot" and ".." are dot-stuffed lines that the client must give back as ".dot" and ".";
      // only the lone "." ends the reply, and " (more)" continues the Subject header.
      talk(peer, "RETR 2", "+OK", "Subject: Hi", " (more)", "", "Hello", "..dot", "..", ".");
      talk(peer, "TOP 2 1", "+OK", "Subject: Hi", "", "Hello", ".");
      talk(peer, "DELE 2", "+OK");
      talk(peer, "QUIT", "+OK bye");
    })) {
      Events events = new Events();
      Pop3Client pop = new Pop3Client(events, new Object());
      pop.setServer("127.0.0.1");
      pop.setPort(server.port());
      pop.setUser("joe");
      pop.setPassword("secret");
      pop.connect();
      assertEquals(2, pop.getMessageCount());
      assertEquals(320, pop.getOctets());
      pop.setMessageNumber(2);
      assertEquals(200, pop.getListSize());
      assertEquals("uid-2", pop.getUidl());
      // The file starts with longer text, so the equality check below shows that retrieve replaces
      // the whole file rather than writing over its start.
      Path file = Files.writeString(dir.resolve("mail.txt"), "an older and longer mail text");
      pop.setFilePath(file.toString());
      pop.retrieve();
      assertEquals("Subject: Hi\r\n (more)\r\n", pop.getHeaders());
      assertEquals("Hello\r\n.dot\r\n.\r\n", pop.getBody());
      assertEquals("Hello\r\n.dot\r\n.\r\n", Files.readString(file));
      // headers only to events and memory; no local file, and so no error event
      pop.setFilePath("");
      // A top-line count makes retrieve send TOP 2 1 instead of RETR, as the script expects.
      pop.setTopLines(1);
      pop.retrieve();
      assertEquals("Subject: Hi\r\n", pop.getHeaders());
      pop.delete();
      pop.disconnect();
      // The second retrieve adds no header event for a continuation line and reports only the text
      // "Hello".
      assertEquals(List.of("Subject: Hi", ": (more)", "start", "7 Hello", "13 .dot", "16 .", "end",
          "Subject: Hi", "start", "7 Hello", "end"), events.seen);

      // The null listener shows the client runs without one; the wrong password must fail connect
      // with code 171 and leave it disconnected.
      Pop3Client wrong = new Pop3Client(null, new Object());
      wrong.setServer("127.0.0.1");
      wrong.setPort(server.port());
      wrong.setUser("joe");
      wrong.setPassword("bad");
      ClientException e = assertThrows(ClientException.class, wrong::connect);
      assertEquals(171, e.getCode());
      assertEquals("-ERR wrong password", e.getMessage());
      assertFalse(wrong.isConnected());
    }
  }

  static final String ENVELOPE = "ENVELOPE (\"Mon, 1 Jan 2024\" \"Hi\" ((\"Ann\" NIL \"ann\" \"a.test\")) NIL NIL"
      + " ((NIL NIL \"bob\" \"b.test\")) NIL NIL NIL \"<1@a.test>\")";

  @Test
  void imapReadsAndChangesMailboxes(@TempDir Path dir) throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.sendLines("* OK ready");
      // The password has a space, so the client must quote it. Tags count in hexadecimal: after 9
      // come a to f, then 10.
      talk(peer, "1 LOGIN joe \"se cret\"", "1 OK done");
      talk(peer, "2 LIST \"\" *", "* LIST (\\HasNoChildren) \"/\" INBOX", "2 OK done");
      talk(peer, "3 SELECT INBOX", "* FLAGS (\\Seen)", "* 2 EXISTS", "* 1 RECENT", "3 OK done");
      talk(peer, "4 SEARCH UNSEEN", "* SEARCH 2", "4 OK done");
      // Search is followed by FETCH FULL for the found message, and that gives the message-info
      // event and the envelope fields.
      talk(peer, "5 FETCH 2 FULL", "* 2 FETCH (FLAGS () RFC822.SIZE 42 " + ENVELOPE + ")", "5 OK done");
      // The two-part body structure becomes one part event per part, with MIXED as the parent and
      // "multipart/MIXED" as the body type.
      talk(peer, "6 FETCH 2 FULL", "* 2 FETCH (RFC822.SIZE 42 BODY ((\"TEXT\" \"PLAIN\" (\"CHARSET\" \"US-ASCII\")"
          + " NIL NIL \"7BIT\" 5 1)(\"APPLICATION\" \"OCTET-STREAM\" (\"NAME\" \"a.bin\") NIL NIL \"BASE64\" 8)"
          + " \"MIXED\"))", "6 OK done");
      // The literal {17} counts the bytes after its CRLF: "Subject: (hi)" is 13, plus two CRLFs
      // makes 17. The parentheses inside the literal must not close the list.
      talk(peer, "7 FETCH 2 RFC822.HEADER", "* 2 FETCH (RFC822.HEADER {17}\r\nSubject: (hi)\r\n\r\n)", "7 OK done");
      talk(peer, "8 FETCH 2 RFC822.TEXT", "* 2 FETCH (RFC822.TEXT {7}\r\nHello\r\n)", "8 OK done");
      talk(peer, "9 FETCH 2 BODY[2]", "* 2 FETCH (BODY[2] {8}\r\nQUJDREVG)", "9 OK done");
      talk(peer, "a STORE 2 FLAGS (\\Seen)", "* 2 FETCH (FLAGS (\\Seen))", "a OK done");
      talk(peer, "b FETCH 2 FULL", "* 2 FETCH (FLAGS (\\Seen))", "b OK done");
      // The append literal {7} is "Hi\r\n\r\nx"; the server then reads 9 bytes, which is the
      // literal plus the CRLF that ends the command.
      talk(peer, "c APPEND INBOX (\\Seen) {7}", "+ go");
      assertEquals("Hi\r\n\r\nx\r\n", new String(peer.readBytes(9)));
      peer.sendLines("c OK done");
      talk(peer, "d CREATE \"My Work\"", "d OK done");
      talk(peer, "e RENAME \"My Work\" Play", "e OK done");
      talk(peer, "f DELETE Play", "f OK done");
      talk(peer, "10 NOOP", "10 OK done");
      // A tagged NO reply must become ClientException 311 carrying the whole reply line.
      talk(peer, "11 SELECT Gone", "11 NO no such mailbox");
      talk(peer, "12 UID FETCH 2 RFC822.HEADER", "* 2 FETCH (UID 7 RFC822.HEADER {16}\r\nSubject: uid\r\n\r\n)",
          "12 OK done");
      talk(peer, "13 LOGOUT", "* BYE", "13 OK done");
    })) {
      Events events = new Events();
      ImapClient imap = new ImapClient(events, new Object());
      imap.setRemoteHost("127.0.0.1");
      imap.setPort(server.port());
      imap.setUser("joe");
      imap.setPassword("se cret");
      imap.connect();
      imap.setMailbox("*");
      imap.listMailboxes();
      imap.setMailbox("INBOX");
      imap.select();
      // The counts come from the untagged EXISTS and RECENT lines of the SELECT reply.
      assertEquals(2, imap.messageCount);
      assertEquals(1, imap.recentCount);
      assertEquals("(\\Seen)", imap.flags);
      imap.setSearchCriteria("UNSEEN");
      imap.search();
      assertEquals("<bob@b.test>", imap.getTo(0));
      assertEquals("<1@a.test>", imap.messageId);
      imap.setMessageSet("2");
      imap.fetchMessage();
      assertEquals("multipart/MIXED", imap.bodyType);
      imap.fetchHeaders();
      assertEquals("Subject: (hi)\r\n\r\n", imap.headerText);
      // Older text is written first, so the check below shows that fetchText replaces the file's
      // contents.
      Path file = Files.writeString(dir.resolve("text.txt"), "older text");
      imap.setFilePath(file.toString());
      imap.fetchText();
      assertEquals("Hello\r\n", Files.readString(file));
      imap.setFilePath("");
      imap.setSection("2");
      imap.fetchPart();
      imap.setFlagList("\\Seen");
      imap.setFlags();
      // The next fetch reads the FLAGS reply into flagList; it has no RFC822.SIZE, so its event
      // reports size 0.
      imap.fetchMessage();
      assertEquals("(\\Seen)", imap.flagList);
      imap.setAppendData("Hi\r\n\r\nx");
      imap.appendMessage();
      imap.setMailbox("My Work");
      imap.createMailbox();
      imap.setNewMailbox("Play");
      imap.renameMailbox();
      imap.setMailbox("Play");
      imap.deleteMailbox();
      imap.sendRaw("NOOP");
      imap.setMailbox("Gone");
      ClientException no = assertThrows(ClientException.class, imap::select);
      assertEquals(311, no.getCode());
      assertEquals("11 NO no such mailbox", no.getMessage());
      assertEquals(311, imap.getResultCode());
      assertEquals(no.getMessage(), imap.getResultText());
      // In UID mode the same fetchHeaders sends "UID FETCH", and the header literal is still found
      // after the UID item.
      imap.uidMode = true;
      imap.fetchHeaders();
      assertEquals("Subject: uid\r\n\r\n", imap.headerText);
      imap.disconnect();
      assertEquals(List.of("INBOX/(\\HasNoChildren)", "2|Hi|Mon, 1 Jan 2024|Ann <ann@a.test>|()|42",
          "1|5|text/plain||7BIT|MIXED", "2|8|application/octet-stream|a.bin|BASE64|MIXED", "2|||||42",
          "start", "9 Hello\r\n\r\n", "end", "start", "10 QUJDREVG\r\n", "end", "2||||(\\Seen)|0"),
          events.seen);
    }
  }

  @Test
  void imapTokensAreAtomsQuotedStringsListsAndLiterals() {
    // Quoted strings lose their quotes; a parenthesised list stays one token even when it holds a
    // literal and a quoted ")"; a bare literal {2} yields the next 2 bytes, "fg".
    TextTokenizer tt = new TextTokenizer("a \"b c\" (d {2}\r\n)( \"e)\") {2}\r\nfg \"h i\" j");
    assertEquals("a", tt.nextToken());
    assertEquals("b c", tt.nextToken());
    assertEquals("(d {2}\r\n)( \"e)\")", tt.nextToken());
    assertEquals("fg", tt.nextToken());
    assertEquals("h i", tt.lastToken());
    assertTrue(tt.hasMoreTokens());
    assertEquals("h i", tt.nextToken());
    assertEquals("j", tt.nextToken());
    assertFalse(tt.hasMoreTokens());
  }
}
