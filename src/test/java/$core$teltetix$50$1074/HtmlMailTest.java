/*
 * Tests MimeHtmlMessage end to end. HTML mail with local images is sent to the scripted SMTP
 * server in MailTest, and the captured DATA is parsed back with MimeMessage to check the
 * multipart/related and multipart/alternative structure, the part bodies and the cid links. A
 * refused recipient must surface as a ClientException. A second test covers how the HTML is
 * rewritten and turned into plain text.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlMailTest {

  @TempDir Path dir;

  /**
   * Sets the headers when given, then the body, then parses the whole. With null headers the body
   * must carry its own headers.
   */
  static MimeMessage load(String headers, byte[] body) throws Exception {
    MimeMessage m = new MimeMessage(null, new Object());
    if (headers != null) m.setHeaders(headers);
    m.setBody(body);
    m.loadBytes();
    return m;
  }

  @Test
  void htmlMailGoesAsRelatedAlternativeWithCidImagesAndARefusalReachesTheCaller() throws Exception {
    // The PNG bytes include NUL, LF, '.' and CR, so the transfer must keep binary content and
    // leading dots intact.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, '\n', '.', '\r'};
    Path a = Files.write(dir.resolve("a.png"), png);
    Path b = Files.write(dir.resolve("b.gif"), "GIF89a".getBytes());
    List<String> events = new CopyOnWriteArrayList<>();
    AtomicReference<String> data = new AtomicReference<>();
    try (ScriptedServer server = new ScriptedServer(MailTest.smtp(data))) {
      MimeHtmlMessage mail = new MimeHtmlMessage(new EventSink() {
        public void fireError(int e, String m) { events.add("error " + e); }
        public void firePITrail(int direction, String p) { events.add(direction + " " + p); }
        public void fireStartTransfer() { events.add("start"); }
        public void fireTransfer(int bytesTransferred) { events.add("transfer"); }
        public void fireEndTransfer() { events.add("end"); }
      }, new Object());
      mail.useHtml = true;
      // Both quote styles and an upper-case tag must be recognised as images.
      mail.setHtml("<p>Look:<img src=\"" + a + "\"> <IMG SRC='" + b + "'></p>");
      mail.setHost("127.0.0.1");
      mail.setPort(server.port());
      mail.setSender("me@x");
      mail.setTo("to@x");
      mail.composeMessage();
      // The captured DATA text is parsed as ISO-8859-1 so that each character maps back to one
      // byte.
      MimeMessage related = load(null, data.get().getBytes(StandardCharsets.ISO_8859_1));
      assertEquals("multipart/related", related.getContentType());
      // Three parts: the alternative part and the two images.
      assertEquals(3, related.partCount);
      MimeMessage alternative = load(related.getHeaders(0), related.getPartBody(0));
      assertEquals("multipart/alternative", alternative.getContentType());
      assertEquals("text/plain", alternative.getContentType(0));
      // The plain text is derived from the HTML: the paragraph yields a blank line, and the space
      // between the two images is kept.
      assertEquals("\r\n\r\nLook: ", new String(alternative.getPartBody(0)));
      assertEquals("text/html", alternative.getContentType(1));
      String html = new String(alternative.getPartBody(1));
      for (int i = 1; i <= 2; i++) {
        String cid = related.getContentId(i);
        // The Content-ID comes in angle brackets, and the HTML refers to it without them after
        // "cid:".
        assertTrue(html.contains("=\"cid:" + cid.substring(1, cid.length() - 1) + "\""), html);
      }
      assertEquals("image/png", related.getContentType(1));
      assertArrayEquals(png, related.getPartBody(1));
      assertEquals("GIF89a", new String(related.getPartBody(2)));
      // PITrail direction 0 marks a line sent and 1 a line received.
      assertTrue(events.containsAll(List.of("0 DATA", "1 354 go on", "start", "transfer", "end")), events.toString());

      mail.setSender("me@x");
      mail.setTo("nobody@x");
      ClientException refused = assertThrows(ClientException.class, mail::composeMessage);
      // A refused recipient gives code 161, with the server's reply as the message.
      assertEquals(161, refused.getCode());
      assertEquals("550 No such user", refused.getMessage());
    }
  }

  @Test
  void imageSourcesBecomeCidReferencesAndOtherMarkupIsKept() throws Exception {
    MimeHtmlMessage mail = new MimeHtmlMessage(null, new Object());
    mail.useHtml = true;
    mail.setHtml("<!DOCTYPE html><html><!-- note --><body class=main>"
        + "<p>Tom &amp; Jerry&copy;<br/><img alt='a' src=\"img/a.png\" width=2>"
        + "<img src=\"http://h/b.png\" hidden><script>if (a<b) x();</script>"
        + "<![CDATA[c]]><?pi?>< 1</p></body></html>");
    // Attribute values gain quotes, &amp; is decoded while &copy; is kept, and <br/> becomes <br>.
    // The local image's src becomes a cid built from its path, with '/' and '.' written as their
    // character codes 47 and 46. The remote image, the script body and the comment are left alone,
    // and CDATA is written back with spaces.
    assertEquals("<!DOCTYPE html><html><!-- note --><body class=\"main\">"
        + "<p>Tom & Jerry&copy;<br><img alt=\"a\" src=\"cid:img47a46png\" width=\"2\">"
        + "<img src=\"http://h/b.png\" hidden><script>if (a<b) x();</script>"
        + "<![ CDATA [c]]><?pi?>< 1</p></body></html>", mail.getHtml());
    // Only the local image counts, because the http source stays a link.
    assertEquals(1, mail.getImageCount());
    assertEquals("img/a.png", mail.getImageFile(0));
    // Tags are dropped and <br> becomes CRLF, while the script's text and the stray "< 1" are
    // kept.
    assertEquals("\r\n\r\nTom & Jerry&copy;\r\nif (a<b) x();< 1", mail.getMessageText());
  }
}
