/*
 * Tests DataCodec and ByteCodec on byte arrays and on streams, covering Base64, quoted-printable,
 * MIME encoded words in headers, header folding and SMTP-style dot stuffing. Stream tests set the
 * codec's public input and output fields directly and then call the encode or decode method.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodecTest {

  private static byte[] latin1(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String latin1(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /**
   * Action 4 encodes decodedData into encodedData. Any other action reads encodedData into
   * decodedData; the tests pass 3 to decode.
   */
  private static byte[] bytes(DataCodec c, int action, byte[] in) throws Exception {
    if (action == 4) c.setDecodedData(in); else c.setEncodedData(in);
    c.runAction(action);
    return action == 4 ? c.encodedData : c.decodedData;
  }

  @Test
  void base64BytesHaveNoLineBreaksAndStreamsWrapAt76() throws Exception {
    DataCodec c = new DataCodec(null, new Object());
    byte[] data = new byte[200];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    // The byte form matches the JDK's basic encoder, so it contains no line breaks.
    String enc = latin1(bytes(c, 4, data));
    assertEquals(java.util.Base64.getEncoder().encodeToString(data), enc);
    assertArrayEquals(data, bytes(c, 3, latin1(enc)));

    c.input = new ByteArrayInputStream(data);
    c.output = new ByteArrayOutputStream();
    c.base64Encode();
    // 200 bytes make 268 Base64 characters, which the stream form splits into lines of 76, 76, 76
    // and 40 joined by CRLF.
    String[] lines = c.output.toString().split("\r\n");
    assertEquals(76, lines[0].length());
    assertEquals(enc, String.join("", lines));
    c.input = new ByteArrayInputStream(c.output.toString().getBytes());
    c.output = new ByteArrayOutputStream();
    c.base64Decode();
    assertArrayEquals(data, ((ByteArrayOutputStream) c.output).toByteArray());

    // '@' is not in the Base64 alphabet, so decoding throws.
    assertThrows(ClientException.class, () -> bytes(c, 3, latin1("@@@=")));
  }

  @Test
  void quotedPrintableBothWays() throws Exception {
    DataCodec c = new DataCodec(null, new Object());
    c.format = 2;
    String text = "caf\u00e9 = ok \r\nend\t\r\n" + "x".repeat(100);
    c.input = new ByteArrayInputStream(latin1(text));
    c.output = new ByteArrayOutputStream();
    c.quotedPrintableEncode();
    String enc = c.output.toString();
    // é becomes =E9 and '=' becomes =3D. Whitespace right before a line break is encoded (=20,
    // =09) so that it survives transport.
    assertTrue(enc.startsWith("caf=E9 =3D ok=20\r\nend=09\r\n"), enc);
    // The run of 100 x's must be soft-broken, because no line may exceed 76 characters.
    for (String line : enc.split("\r\n")) assertTrue(line.length() <= 76, line);
    c.input = new ByteArrayInputStream(enc.getBytes());
    c.output = new ByteArrayOutputStream();
    c.quotedPrintableDecode();
    assertEquals(text, latin1(((ByteArrayOutputStream) c.output).toByteArray()));
    // the byte form decodes encoded words: '_' is a space
    assertEquals("a b=c", latin1(bytes(c, 3, latin1("a_b=3Dc"))));
  }

  @Test
  void encodedWordsBothWaysInMode1() throws Exception {
    ByteCodec codec = new ByteCodec();
    codec.setMode(1);
    String subject = "Subject: \u65e5\u672c\u8a9e test";
    // Folding to 76 columns puts the Japanese text into ISO-2022-JP B-encoded words after the
    // plain "Subject: " prefix.
    String folded = codec.encodeHeaderForMode(subject, 76);
    assertTrue(folded.startsWith("Subject: =?ISO-2022-JP?B?"), folded);
    assertEquals(subject, codec.decodeHeader(folded));
    assertEquals("caf\u00e9 au lait", codec.decodeHeader("=?ISO-8859-1?Q?caf=E9_au_lait?="));
    assertEquals("\u00e9t\u00e9", codec.decodeHeader("=?ISO-8859-1?Q?=E9t=E9?="));
    codec.setMode(0);
    assertEquals("=?x?B?YQ==?=", codec.decodeHeader("=?x?B?YQ==?="));
  }

  @Test
  void longHeaderWithoutSpacesIsKeptNotLooped() {
    // The 120-character word has no space to fold at, so the test checks that encodeHeader ends
    // without losing text.
    String value = "X-Long: " + "a".repeat(120) + " tail";
    String folded = new ByteCodec().encodeHeader(value, 76);
    // Folding inserts CRLF plus a space, and these replacements undo it to recover the value.
    assertEquals(value, folded.replace("\r\n ", " ").replace("  ", " "));
  }

  @Test
  void dotStuffing(@TempDir Path dir) throws Exception {
    // A dot is doubled at the start of the data and after each line break, whether CRLF or a bare
    // LF. A dot inside a line is left alone.
    assertEquals("..a\r\n..b\r\nc.d", latin1(ByteCodec.dotStuff(new ByteBuffer().set(latin1(".a\r\n.b\r\nc.d"))).toBytes()));
    assertEquals("\n..a\n..b", latin1(ByteCodec.dotStuff(new ByteBuffer().set(latin1("\n.a\n.b"))).toBytes()));

    Path f = dir.resolve("body.txt");
    Files.write(f, latin1("a\r\n.\r\n.b"));
    // DotStuffedFile stuffs while it reads: the lone "." line and the final ".b" each gain a dot.
    try (DotStuffedFile in = new DotStuffedFile(f.toString())) {
      byte[] buf = new byte[100];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      assertEquals("a\r\n..\r\n..b", out.toString());
    }
  }

  @Test
  void bufferDecodesItsSliceInItsCharset() throws Exception {
    // setCharset returns the buffer, so it can be chained. decode then reads the bytes in that
    // charset; without a charset, ASCII text still comes back intact.
    ByteBuffer b = new ByteBuffer().setCharset("UTF-8");
    b.append("\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8));
    assertEquals("\u00e9t\u00e9", b.decode());
    ByteBuffer plain = new ByteBuffer();
    plain.append(latin1("no charset"));
    assertEquals("no charset", plain.decode());
  }
}
