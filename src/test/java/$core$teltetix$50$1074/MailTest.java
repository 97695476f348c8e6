/*
 * Drives the SMTP client, the Filemailer built on it, the event-queue wait in ClientBase and the
 * about panel's text. One Filemailer serves the whole class, and its listener appends to a shared
 * events list that tests clear before they use it. The SMTP scripts answer every command with 250
 * except those that serve handles. Tests that share mailer must set each value they depend on,
 * since an earlier test may leave attachments, recipients or other headers behind.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JEditorPane;
import javax.swing.text.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import teltetix.*;

class MailTest {

  @TempDir Path dir;
  static Filemailer mailer;
  /**
   * This is the standard output captured while the Filemailer was built, and bannerMillis is how
   * long the construction took.
   */
  static String banner;
  static long bannerMillis;
  /**
   * The list is a copy-on-write list, since listener calls may come from threads other than the
   * test thread.
   */
  static final List<String> events = new CopyOnWriteArrayList<>();

  /** One Filemailer for the class: each new one shows the banner and waits 3 s. */
  @BeforeAll
  static void newFilemailer() throws Exception {
    // Standard output is swapped only around the constructor and is restored in finally, even if
    // construction throws.
    PrintStream out = System.out;
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    System.setOut(new PrintStream(seen, true));
    long start = System.currentTimeMillis();
    try {
      mailer = new Filemailer();
    } finally {
      System.setOut(out);
    }
    bannerMillis = System.currentTimeMillis() - start;
    banner = seen.toString();
    mailer.addFilemailerEventListener(new FilemailerEventListener() {
      public void endTransfer(FilemailerEndTransferEvent e) { events.add("end"); }
      public void error(FilemailerErrorEvent e) { events.add("error " + e.errorCode); }
      // The direction is recorded before the text; the assertions expect "0 DATA" for the client's
      // command and "1 354 go on" for the server's reply.
      public void PITrail(FilemailerPITrailEvent e) { events.add(e.direction + " " + e.message); }
      public void startTransfer(FilemailerStartTransferEvent e) { events.add("start"); }
      public void transfer(FilemailerTransferEvent e) { events.add("transfer"); }
    });
  }

  /** An SMTP peer: 550 for RCPT to nobody, the DATA text (unstuffed) into data. */
  static ScriptedServer.Script smtp(AtomicReference<String> data) {
    return peer -> {
      peer.sendLines("220 ready");
      serve(peer, data);
    };
  }

  /**
   * The loop runs until QUIT or the end of input. DATA text is read up to the lone dot, and each
   * "\r\n.." is turned back into "\r\n.", so data holds the text the client meant to send.
   */
  static void serve(ScriptedServer.Peer peer, AtomicReference<String> data) throws Exception {
    for (String line; (line = peer.readLine()) != null; ) {
      if (line.startsWith("RCPT TO: <nobody")) {
        peer.sendLines("550 No such user");
      } else if (line.equals("DATA")) {
        peer.sendLines("354 go on");
        data.set(peer.readDotted().replace("\r\n..", "\r\n."));
        peer.sendLines("250 queued");
      } else if (line.equals("QUIT")) {
        peer.sendLines("221 bye");
        return;
      } else {
        peer.sendLines("250 ok");
      }
    }
  }

  @Test
  void smtpClientSessionWithAuthVerifyExpandRawCommandAndMail() throws Exception {
    AtomicReference<String> data = new AtomicReference<>();
    List<String> expanded = new CopyOnWriteArrayList<>();
    // EHLO advertises AUTH LOGIN, and the client must answer each 334 prompt with the base64 line
    // expected here for the user and password set below.
    try (ScriptedServer server = new ScriptedServer(peer -> {
      peer.sendLines("220 ready");
      peer.expect("EHLO ");
      peer.sendLines("250-hello", "250 AUTH LOGIN");
      peer.expect("AUTH LOGIN");
      peer.sendLines("334 VXNlcm5hbWU6");
      peer.expect("dXNlcg==");
      peer.sendLines("334 UGFzc3dvcmQ6");
      peer.expect("c2VjcmV0");
      peer.sendLines("235 ok");
      peer.expect("VRFY bob");
      peer.sendLines("250 Bob <bob@x>");
      peer.expect("EXPN list");
      peer.sendLines("250-A <a@x>", "250 B <b@x>");
      peer.expect("NOOP");
      peer.sendLines("250 ok");
      serve(peer, data);
    })) {
      Path body = dir.resolve("body.txt");
      Files.writeString(body, "file\r\n.\r\nend\r\n");
      SmtpClient client = new SmtpClient(new SmtpListener() {
        public void firePITrail(int dir, String message) { }
        public void fireStartTransfer() { }
        public void fireTransfer(int bytesTransferred) { }
        public void fireEndTransfer() { }
        public void fireError(int errorCode, String message) { }
        public void fireExpand(String path) { expanded.add(path); }
      }, new Object());
      client.setHost("127.0.0.1");
      client.setPort(server.port());
      client.setAuthUser("user");
      client.setAuthPassword("secret");
      client.connect();
      client.verify("bob");
      // verify keeps the server's whole reply line in the to field.
      assertEquals("250 Bob <bob@x>", client.to);
      client.expand("list");
      assertEquals(List.of("A <a@x>", "B <b@x>"), expanded);
      // The script expects NOOP before any mail command, so setting the raw command sends it at
      // once.
      client.setRawCommand("NOOP");
      client.setSender("Me <me@x>");
      client.setTo("to@x");
      client.setCc("cc@x");
      client.setBcc("nobody@x"); // a refused Bcc is skipped
      client.setSubject("Hi");
      client.setBodyText("text\r\n.\r\n");
      client.setBodyPath(body.toString());
      // The headers appear in the order To, From, Subject, Cc, and the refused Bcc is absent. The
      // text body comes before the file body, and both keep their lone-dot lines, because the
      // stuffing is undone by serve.
      client.mail();
      assertEquals("To: to@x\r\nFrom: Me <me@x>\r\nSubject: Hi\r\nCc: cc@x\r\n\r\n"
          + "text\r\n.\r\nfile\r\n.\r\nend\r\n\r\n", data.get());
      client.setTo("nobody@x");
      ClientException refused = assertThrows(ClientException.class, client::mail);
      // A refused To ends the mail with code 161 and the server's line as the message.
      assertEquals(161, refused.getCode());
      assertEquals("550 No such user", refused.getMessage());
      client.reset(); // the body goes too
      client.setSender("me@x");
      client.setTo("to@x");
      client.mail();
      assertEquals("To: to@x\r\nFrom: me@x\r\n\r\n\r\n", data.get());
      client.quit();
      assertFalse(client.isConnected());
    }
  }

  @Test
  void filemailerShowsTheBannerThenSendsTwoAttachments() throws Exception {
    // The banner and its timing were captured once in newFilemailer.
    assertTrue(banner.contains("This application uses an evaluation version"), banner);
    assertTrue(bannerMillis >= 2900, "the banner waits");
    byte[] a = "first\r\n.\r\nlast\r\n".getBytes();
    byte[] b = new byte[5000];
    // Every tenth byte is a newline followed by a dot, so raw lines starting with "." appear, and
    // the other bytes cover most values through i * 31.
    for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 10 == 0 ? '\n' : i % 10 == 1 ? '.' : i * 31);
    Path fa = Files.write(dir.resolve("a.txt"), a);
    Path fb = Files.write(dir.resolve("b.bin"), b);
    AtomicReference<String> data = new AtomicReference<>();
    events.clear();
    try (ScriptedServer server = new ScriptedServer(smtp(data))) {
      mailer.setMailServer("127.0.0.1");
      mailer.setMailPort(server.port());
      mailer.setFrom("me@x");
      mailer.setSendTo("to@x");
      mailer.setSubject("Files");
      mailer.setMessageText("See the files.\r\n.\r\nBye\r\n");
      mailer.addAttachment(fa.toString());
      mailer.addAttachment(fb.toString());
      mailer.send();
      // Attachment indexes start at 1: the second file added is index 2.
      assertEquals(fb.toString(), mailer.getAttachments(2));
      String multipart = data.get();
      // a plain mail after it carries the other headers and no multipart label
      mailer.setAttachmentCount(0);
      mailer.setOtherHeaders("X-Tag: 1");
      mailer.send();
      assertTrue(data.get().contains("\r\nX-Tag: 1\r\n\r\nSee") && !data.get().contains("multipart"), data.get());
      // The multipart text is put back so that it, and not the plain mail, is decoded below.
      data.set(multipart);
    }
    MimeMessage got = new MimeMessage(null, new Object());
    got.setBody(data.get().getBytes(StandardCharsets.ISO_8859_1));
    got.loadBytes();
    // The three parts are the message text and the two attachments, each checked byte for byte.
    assertEquals(3, got.partCount);
    assertEquals("See the files.\r\n.\r\nBye\r\n", new String(got.getPartBody(0)));
    assertEquals("a.txt", got.getFileName(1));
    assertArrayEquals(a, got.getPartBody(1));
    assertArrayEquals(b, got.getPartBody(2));
    assertTrue(events.contains("0 DATA") && events.contains("1 354 go on"), events.toString());
    assertTrue(events.containsAll(List.of("start", "transfer", "end")), events.toString());
    assertFalse(events.toString().contains("error"), events.toString());
  }

  @Test
  void filemailerErrorsReachTheCallerAndTheListener() throws Exception {
    // Earlier tests leave attachments and a sender on the shared mailer, so both are set here.
    mailer.setAttachmentCount(0);
    mailer.setFrom("me@x");
    try (ScriptedServer server = new ScriptedServer(smtp(new AtomicReference<>()))) {
      mailer.setMailServer("127.0.0.1");
      mailer.setMailPort(server.port());
      mailer.setSendTo("");
      // An empty recipient gives 165, and a recipient the server refuses gives 161 with the
      // server's reply line.
      assertEquals(165, assertThrows(TelteTixException.class, mailer::send).getCode());
      mailer.setSendTo("nobody@x");
      TelteTixException refused = assertThrows(TelteTixException.class, mailer::send);
      assertEquals(161, refused.getCode());
      assertEquals("550 No such user", refused.getMessage());
    }
    // A port is bound and then released, so the send below has no listener to connect to.
    int closed;
    try (ServerSocket s = ScriptedServer.listen()) {
      closed = s.getLocalPort();
    }
    mailer.setMailPort(closed);
    events.clear();
    assertThrows(TelteTixException.class, mailer::send);
    // The connect failure must reach the listener as error 162 as well as being thrown.
    assertTrue(events.contains("error 162"), events.toString());
  }

  @Test
  void waitingInAGuiClientDispatchesAwtEventsOnTheDispatchThreadOnly() throws Exception {
    CountDownLatch busy = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // This runnable holds the dispatch thread until release, so the next queued event stays
    // pending during the first wait.
    EventQueue.invokeLater(() -> {
      busy.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
      }
    });
    busy.await();
    CompletableFuture<Boolean> ran = new CompletableFuture<>();
    EventQueue.invokeLater(() -> ran.complete(EventQueue.isDispatchThread()));
    ClientBase client = new ClientBase(new Object());
    client.setUseEventQueue(true); // as Filemailer.setGuiAvailable(true)
    synchronized (client.lock) {
      // From a thread other than the dispatch thread, the wait must not run queued events itself,
      // so ran completes only later and reports true.
      client.waitFor(50);
    }
    release.countDown();
    assertTrue(ran.get(5, TimeUnit.SECONDS));

    boolean[] dispatched = new boolean[2];
    // On the dispatch thread the wait pumps pending events, so the event queued just before it has
    // run by the time it returns.
    EventQueue.invokeAndWait(() -> { // on the dispatch thread, the wait dispatches what is pending
      EventQueue.invokeLater(() -> dispatched[0] = true);
      synchronized (client.lock) {
        try {
          client.waitFor(50);
        } catch (ClientException e) {
        }
      }
      dispatched[1] = dispatched[0];
    });
    assertTrue(dispatched[1]);
  }

  @Test
  void aboutPanelShowsTheEvaluationWording() throws Exception {
    Document doc = ((JEditorPane) new AboutPropertyEditor().getCustomEditor()).getDocument();
    assertTrue(doc.getText(0, doc.getLength()).contains("uses an evaluation version"));
  }
}
