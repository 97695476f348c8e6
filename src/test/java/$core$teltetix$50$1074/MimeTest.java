/*
 * Tests MimeMessage composing multipart messages and decoding them again, both as bytes in memory
 * and through files, and tests two stream helpers for delimiters and ranges. compose builds a text
 * part and a file attachment, and its output is checked as text and then decoded by a fresh
 * MimeMessage. For file work, setBody carries an encoded file path that saveFile and loadFile use,
 * while the headers stay in getHeaders.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimeTest {

  @TempDir Path dir;

  /**
   * ISO-8859-1 maps each byte to exactly one char, so binary data survives the trip through
   * String.
   */
  private static String text(byte[] b) {
    return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** Composes text + attachment; returns the whole message (headers and body). */
  private byte[] compose(Path attachment, boolean toFile) throws Exception {
    MimeMessage m = new MimeMessage(null, new Object());
    m.setPartCount(2);
    m.setPartBody(0, "Hello =world=\r\n.\r\nline two".getBytes());
    m.setContentType(0, "text/plain");
    // Encoding 1 gives quoted-printable here: the assertions expect "=" as "=3D" and the header
    // naming quoted-printable.
    m.setEncoding(0, 1);
    m.setFilePath(1, attachment.toString());
    if (toFile) {
      File out = dir.resolve("out.eml").toFile();
      m.setBody(ByteCodec.encodeDefault(out.getAbsolutePath()));
      m.saveFile();
      // saveFile writes only the body to the named file, so the headers are prefixed to rebuild
      // the whole message.
      return (m.getHeaders() + text(Files.readAllBytes(out.toPath()))).getBytes("ISO-8859-1");
    }
    m.saveBytes();
    return (m.getHeaders() + text(m.getBody())).getBytes("ISO-8859-1");
  }

  @Test
  void composeAndDecodeMultipartWithAttachment() throws Exception {
    byte[] binary = new byte[3000];
    for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 7);
    Path att = dir.resolve("data.bin");
    Files.write(att, binary);

    for (boolean toFile : new boolean[] {false, true}) {
      byte[] msg = compose(att, toFile);
      String s = text(msg);
      assertTrue(s.contains("multipart/mixed"), s);
      assertTrue(s.contains("Content-Transfer-Encoding: quoted-printable"), s);
      assertTrue(s.contains("Hello =3Dworld=3D"), s);
      assertTrue(s.contains("Content-Transfer-Encoding: base64"), s);
      assertTrue(s.contains("filename=\"data.bin\""), s);

      // decode the bytes and a file holding the same message
      MimeMessage d = new MimeMessage(null, new Object());
      if (toFile) {
        Path f = dir.resolve("in.eml");
        Files.write(f, msg);
        d.setBody(ByteCodec.encodeDefault(f.toString()));
        d.loadFile();
      } else {
        d.setBody(msg);
        d.loadBytes();
      }
      assertEquals(2, d.partCount);
      assertEquals("text/plain", d.getContentType(0));
      assertEquals("Hello =world=\r\n.\r\nline two", text(d.getPartBody(0)));
      assertEquals("data.bin", d.getFileName(1));
      assertEquals("application/octet-stream", d.getContentType(1));
      assertTrue(d.getHeaders(1).contains("Content-Disposition: attachment"));
      assertArrayEquals(binary, d.getPartBody(1));
      // Decoding also writes the attachment to a file whose path getFilePath reports.
      assertArrayEquals(binary, Files.readAllBytes(Path.of(d.getFilePath(1))));
    }
  }

  @Test
  void singlePartMessageGivesItsDecodedBody() throws Exception {
    MimeMessage d = new MimeMessage(null, new Object());
    d.setBody(("Subject: x\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + "SGVsbG8gYm9keQ==").getBytes());
    d.loadBytes();
    assertEquals(1, d.partCount);
    assertEquals("text/plain", d.getContentType(0));
    assertEquals("Hello body", text(d.getPartBody(0)));
  }

  @Test
  void loadedMessageSavesItsPartsAndLoadsASinglePartAfter() throws Exception {
    Path att = dir.resolve("a.txt"), src = dir.resolve("m.eml");
    Files.write(att, new byte[] {1, 2});
    Files.write(src, compose(att, false));
    MimeMessage m = new MimeMessage(null, new Object());
    m.setBody(ByteCodec.encodeDefault(src.toString()));
    m.loadFile();
    assertEquals(1, m.getEncoding(1)); // from the extension table
    m.getBody();
    // With the source path still set as the body, saveFile writes the loaded parts back over the
    // file that was read.
    m.saveFile(); // back into src
    m.loadFile();
    m.setBody(ByteCodec.encodeDefault(dir.resolve("copy.eml").toString()));
    m.saveFile();
    m.loadFile();
    assertArrayEquals(new byte[] {1, 2}, m.getPartBody(1));
    // Headers are cleared first so that the new body is parsed with its own headers as a
    // single-part message.
    m.setHeaders((String) null);
    m.setBody("Subject: x\r\n\r\nbody".getBytes());
    m.loadBytes();
    assertEquals("body", text(m.getPartBody(0)));
  }

  @Test
  void streamsGiveBytesAsUnsignedAndSkipInSteps() throws Exception {
    // A delimiter gives -2 in place of its bytes, other bytes come back as 0 to 255 (0xFF as 255),
    // and the end of input gives -1.
    DelimitedInputStream in = new DelimitedInputStream(new java.io.SequenceInputStream(
        new java.io.ByteArrayInputStream("a--".getBytes()), new java.io.ByteArrayInputStream(
        new byte[] {(byte) 0xFF})), "--".getBytes());
    assertEquals('a', in.read());
    assertEquals(-2, in.read());
    assertEquals(0xFF, in.read());
    assertEquals(-1, in.read());
    java.io.InputStream b = new java.io.BufferedInputStream(
        new java.io.ByteArrayInputStream("0123456789".getBytes()), 4);
    b.read();
    assertEquals('6', new RangeInputStream(b, 5, 2).read());
  }
}
