/*
 * Tests NntpClient against a scripted news server on loopback. The shared NEWS script answers each
 * command with canned replies and asserts the exact command text it receives. Events turns
 * listener callbacks into strings so a test can compare the whole sequence at once. Each test
 * builds a client with client(), drives one feature (group listing, fetching to memory and file,
 * overview and pattern search, posting) and checks both the client's fields and the event log. A
 * failed assertion inside the script reaches the test when try-with-resources closes the server.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NntpClientTest {

  /**
   * The second header is folded onto an indented continuation line; the fetch test expects it in
   * the log as ": (Me)".
   */
  static final String HEAD = "Subject: Hello news\r\nFrom: me@test\r\n  (Me)\r\n";
  /**
   * On the wire the body's first line is dot-stuffed, so the client must drop one dot to give
   * ".dotted first".
   */
  static final String BODY = "..dotted first\r\nsecond\r\n";

  /** A news server on one connection: the first POST is accepted and checked, later ones get 440. */
  static final ScriptedServer.Script NEWS = peer -> {
    peer.sendLines("200 news.test ready");
    // Counts POST commands on this connection; the post-increment means the first POST sees 0 and
    // is accepted, and every later one gets 440.
    int posts = 0;
    // Serves commands until the client closes the stream or sends QUIT.
    for (String cmd; (cmd = peer.readLine()) != null; ) {
      // Dispatches on the first word only; cases that care about arguments check the whole line
      // with assertEquals.
      switch (cmd.split(" ")[0]) {
        // LIST lines give name, last, first and the posting flag, and zero padding is included to
        // test the number parsing: "alt.test 0000000012 0000000003 y" must be logged as "alt.test
        // 3-12 true".
        case "LIST": peer.sendLines("215 list", "alt.test 0000000012 0000000003 y", "comp.x 5 1 n", "."); break;
        // The argument must be exactly the string passed to setCheckDate.
        case "NEWGROUPS": assertEquals("NEWGROUPS 240101 000000", cmd);
          peer.sendLines("231 new", "alt.new 2 1 y", "."); break;
        // The GROUP reply carries count, first and last, which the first test reads back as 10, 3
        // and 12.
        case "GROUP": peer.sendLines("211 10 3 12 alt.test"); break;
        case "XOVER": assertEquals("XOVER 3-12", cmd);
          // A single overview line of nine tab-separated fields, logged in the same order by
          // fireGroupOverview.
          peer.sendLines("224 overview",
              "3\tHello news\tme@test\t1 Jan 2024\t<a@test>\t<r@test>\t120\t4\tXref: x", "."); break;
        case "XPAT": assertEquals("XPAT Subject 1-3 *news*", cmd);
          peer.sendLines("221 matches", "1 Old news here", "3 Hello news", "."); break;
        // An ARTICLE reply is headers, a blank line, the stuffed body, then the terminating dot
        // line.
        case "ARTICLE": peer.send("220 3 <a@test>\r\n" + HEAD + "\r\n" + BODY + ".\r\n"); break;
        case "HEAD": peer.send("221 3 <a@test>\r\n" + HEAD + ".\r\n"); break;
        case "BODY": peer.send("222 3 <a@test>\r\n" + BODY + ".\r\n"); break;
        case "POST":
          if (posts++ > 0) {
            peer.sendLines("440 posting not allowed");
            break;
          }
          peer.sendLines("340 send article");
          // readDotted keeps the stuffing, so the expected text shows the client doubling the
          // leading dots, adding headers in the order From, Subject, Newsgroups, and appending CR
          // LF to a last line that had none.
          assertEquals("From: me@test\r\nSubject: Hi\r\nNewsgroups: alt.test\r\n\r\n"
              + "..lead\r\nmid\r\n..end\r\n", peer.readDotted());
          peer.sendLines("240 posted");
          break;
        case "QUIT": peer.sendLines("205 bye"); return;
        default: peer.sendLines("500 what?");
      }
    }
  };

  /** Records the news events (the protocol trail and transfer bytes aside). */
  static class Events implements NewsListener {
    final List<String> log = new ArrayList<>();
    public void fireStartTransfer() { log.add("start"); }
    public void fireEndTransfer() { log.add("end"); }
    public void fireError(int code, String description) { log.add("error " + code); }
    public void fireGroupList(String name, int first, int last, boolean posting) {
      log.add(name + " " + first + "-" + last + " " + posting);
    }
    public void fireGroupOverview(int n, String subject, String author, String date, String id,
        String refs, int bytes, int lines, String extra) {
      log.add(String.join("|", "" + n, subject, author, date, id, refs, "" + bytes, "" + lines, extra));
    }
    public void fireGroupSearch(int number, String value) { log.add("found " + number + " " + value); }
    public void fireHeader(String name, String value) { log.add(name + ":" + value); }
    public void firePITrail(int direction, String message) {}
    public void fireTransfer(int count, byte[] text, boolean eol) {}
  }

  /**
   * Never calls connect; the tests rely on the first command opening the connection and on
   * disconnect closing it.
   */
  static NntpClient client(Events events, ScriptedServer server) throws Exception {
    NntpClient news = new NntpClient(events, new Object());
    news.setServer("127.0.0.1");
    news.setServerPort(server.port());
    news.setTimeout(10);
    return news;
  }

  @Test
  void listsGroupsAndNewGroupsAndSelectsAGroup() throws Exception {
    try (ScriptedServer server = new ScriptedServer(NEWS)) {
      Events events = new Events();
      NntpClient news = client(events, server);
      news.getList();
      news.setCheckDate("240101 000000");
      news.getNewGroups();
      // The two LIST lines and the one NEWGROUPS line become three fireGroupList events, with
      // "comp.x 5 1 n" logged as "comp.x 1-5 false".
      assertEquals(List.of("alt.test 3-12 true", "comp.x 1-5 false", "alt.new 1-2 true"), events.log);
      news.setCurrentGroup("alt.test");
      assertArrayEquals(new int[] {10, 3, 12},
          new int[] {news.articleTotal, news.firstArticle, news.lastArticle});
      news.disconnect();
      assertFalse(news.isConnected());
    }
  }

  @Test
  void aListingCutOffFailsAndTheNextConnectionReadsItsReplies() throws Exception {
    java.util.concurrent.atomic.AtomicInteger connections = new java.util.concurrent.atomic.AtomicInteger();
    try (ScriptedServer server = new ScriptedServer(peer -> {
      // getAndIncrement returns 0 only for the first connection, so every later one runs the full
      // NEWS script.
      if (connections.getAndIncrement() > 0) {
        NEWS.run(peer);
        return;
      }
      peer.sendLines("200 news.test ready");
      peer.expect("LIST");
      peer.sendLines("215 list", "alt.test 0000000012 0000000003 y");
    })) {
      NntpClient news = client(new Events(), server);
      assertEquals(32000, assertThrows(ClientException.class, news::getList).getCode());
      news.setCurrentGroup("alt.test");
      // A value of 10 shows the GROUP reply was read from the new connection.
      assertEquals(10, news.articleTotal);
    }
  }

  @Test
  void fetchesBodyArticleAndHeadToMemoryAndFileThenOverviewAndSearch(@TempDir Path dir) throws Exception {
    try (ScriptedServer server = new ScriptedServer(NEWS)) {
      Events events = new Events();
      NntpClient news = client(events, server);
      Path file = dir.resolve("article.txt");
      news.setFilePath(file.toString());
      news.setCurrentArticle("3");
      news.getBody(); // before any ARTICLE: the first line is unstuffed and the end is seen
      assertEquals(".dotted first\r\nsecond\r\n", news.getArticleText());
      assertEquals(".dotted first\r\nsecond\r\n", Files.readString(file));
      assertEquals(List.of("start", "end"), events.log);

      events.log.clear();
      // The file is first filled with HEAD + BODY; after the header fetch the assertions expect it
      // to hold only the unstuffed body again.
      Files.writeString(file, HEAD + BODY);
      news.getHeaders();
      // The header events come before the start and end transfer events.
      assertEquals(List.of("Subject:Hello news", "From:me@test", ": (Me)", "start", "end"), events.log);
      assertEquals(HEAD, news.getArticleHeaders());
      assertEquals(".dotted first\r\nsecond\r\n", news.getArticleText());
      assertEquals(".dotted first\r\nsecond\r\n", Files.readString(file));

      news.getArticleHead();
      assertEquals(HEAD, news.getArticleHeaders());
      // Unlike getHeaders, getArticleHead leaves the article text empty.
      assertEquals("", news.getArticleText());

      events.log.clear();
      news.setOverviewRange("3-12");
      news.getOverview();
      news.setSearchHeader("Subject");
      news.setSearchPattern("*news*");
      news.setSearchRange("1-3");
      news.getXpat();
      assertEquals(List.of("3|Hello news|me@test|1 Jan 2024|<a@test>|<r@test>|120|4|Xref: x",
          "found 1 Old news here", "found 3 Hello news"), events.log);
      news.disconnect();
    }
  }

  @Test
  void postsADotStuffedArticleAndReportsARefusal() throws Exception {
    try (ScriptedServer server = new ScriptedServer(NEWS)) {
      // A null listener is passed, so posting must work with no one receiving events.
      NntpClient news = client(null, server);
      news.setFrom("me@test");
      news.setNewsgroups("alt.test");
      news.setSubject("Hi");
      // Has leading dots and no final CR LF, which the script's expected text checks.
      news.setArticleText(".lead\r\nmid\r\n.end");
      news.post();
      ClientException refused = assertThrows(ClientException.class, news::post);
      // The refusal carries code 181, and its message is the server's reply line as received.
      assertEquals(181, refused.getCode());
      assertEquals("440 posting not allowed", refused.getMessage());
      news.disconnect();
    }
  }
}
