package $core$teltetix$50$1074;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 (format 1) and quoted-printable (format 2) for byte arrays and for streams.
 * The byte form: set the data, choose the format, then runAction(4) encodes decodedData into
 * encodedData and runAction(3) decodes encodedData into decodedData. Encoded base64 bytes have no
 * line breaks; decoding quoted-printable bytes also turns '_' into a space, as encoded words need.
 * The stream form copies input to output: base64 in lines of 76 chars, quoted-printable with soft
 * breaks, both without a line end after the last line.
 */
public class DataCodec {

  public int format = 1;
  public byte[] encodedData = ComponentBase.EMPTY_BYTES;
  public byte[] decodedData = ComponentBase.EMPTY_BYTES;
  public InputStream input;
  public OutputStream output;

  private static final byte[] HEX = "0123456789ABCDEF".getBytes();

  public DataCodec(Object listener, Object lock) {
  }

  public void setDecodedData(byte[] data) {
    decodedData = (data == null) ? ComponentBase.EMPTY_BYTES : data;
  }

  public void setEncodedData(byte[] data) {
    encodedData = (data == null) ? ComponentBase.EMPTY_BYTES : data;
  }

  /**
   * 3 decodes, 4 encodes; any other action fails with 127.
   */
  public void runAction(int action) throws ClientException {
    try {
      if (action == 4) {
        encodedData = (format == 1) ? Base64.getEncoder().encode(decodedData) : qpEncode(decodedData);
      } else if (action == 3) {
        decodedData = (format == 1) ? Base64.getMimeDecoder().decode(encodedData) : qpDecode(encodedData, true);
      } else {
        throw new ClientException(127);
      }
    } catch (IllegalArgumentException e) {
      throw new ClientException(e);
    }
  }

  public void base64Encode() throws IOException {
    byte[] buf = new byte[57 * 64];
    int n;
    boolean first = true;
    while ((n = readFully(input, buf)) > 0) {
      byte[] chunk = new byte[n];
      System.arraycopy(buf, 0, chunk, 0, n);
      if (!first) {
        output.write(ComponentBase.CRLF_BYTES);
      }
      output.write(Base64.getMimeEncoder(76, ComponentBase.CRLF_BYTES).encode(chunk));
      first = false;
    }
  }

  public void base64Decode() throws IOException {
    copy(Base64.getMimeDecoder().wrap(input), output);
  }

  public void quotedPrintableEncode() throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    copy(input, all);
    output.write(qpEncode(all.toByteArray()));
  }

  public void quotedPrintableDecode() throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    copy(input, all);
    output.write(qpDecode(all.toByteArray(), false));
  }

  private static int readFully(InputStream in, byte[] buf) throws IOException {
    int total = 0;
    int n;
    while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
      total += n;
    }
    return total;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
  }

  /**
   * RFC 2045: a CRLF or LF in the data is a hard line break (written as CRLF); '=', controls, 8-bit
   * bytes and a space or tab before a line end are written as =XX; lines longer than 76 chars get
   * a soft break "=" CRLF.
   */
  private static byte[] qpEncode(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int col = 0;
    for (int i = 0; i < data.length; i++) {
      int b = data[i] & 0xFF;
      if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
        continue;
      }
      if (b == '\n') {
        out.write('\r');
        out.write('\n');
        col = 0;
        continue;
      }
      boolean lineEnd = i + 1 == data.length || data[i + 1] == '\n'
          || (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n');
      boolean plain = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
      int width = plain ? 1 : 3;
      if (col + width > 75) {
        out.write('=');
        out.write('\r');
        out.write('\n');
        col = 0;
      }
      if (plain) {
        out.write(b);
      } else {
        out.write('=');
        out.write(HEX[b >> 4]);
        out.write(HEX[b & 0x0F]);
      }
      col += width;
    }
    return out.toByteArray();
  }

  private static byte[] qpDecode(byte[] data, boolean underscore) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < data.length; i++) {
      int b = data[i];
      if (b == '_' && underscore) {
        out.write(' ');
      } else if (b != '=') {
        out.write(b);
      } else if (i + 1 < data.length && data[i + 1] == '\n') {
        i += 1;
      } else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
        i += 2;
      } else {
        int hi = (i + 2 < data.length) ? Character.digit(data[i + 1], 16) : -1;
        int lo = (hi >= 0) ? Character.digit(data[i + 2], 16) : -1;
        if (lo < 0) {
          out.write(b);
        } else {
          out.write(hi * 16 + lo);
          i += 2;
        }
      }
    }
    return out.toByteArray();
  }
}
