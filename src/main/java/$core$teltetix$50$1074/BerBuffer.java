package $core$teltetix$50$1074;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * ASN.1 BER as SNMP uses it. Building: each add* appends one element (tag, length, content);
 * lengths take the short form below 128 and the long form (0x81 n, 0x82 n n, ...) above.
 * Parsing: new BerBuffer(bytes), then decode() unwraps the outer SEQUENCE; each read*(index)
 * reads child number index into a public field. Past the last child read* throws 447; malformed
 * input throws 446.
 */
public class BerBuffer {

  /** The buffer's own tag; readElement sets the tag of the element read. */
  public int tag;
  public int intValue;
  public long unsignedValue;
  public long counter64Value;
  public String oidValue = "";
  public String ipAddress = "";
  public byte[] elementBytes = ComponentBase.EMPTY_BYTES;
  public int elementLength;
  public BerBuffer sequence;

  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  /** Children as {tag, content offset, content length}. */
  private ArrayList<int[]> children = new ArrayList<int[]>();

  public BerBuffer() {
  }

  public BerBuffer(byte[] data) {
    this.data = data;
  }

  /*
   *  Building
   */
  public void addInteger(int value) {
    addTaggedInteger(value, 2);
  }

  /** Minimal big-endian two's complement. */
  public void addTaggedInteger(int value, int tag) {
    addWrapped(BigInteger.valueOf(value).toByteArray(), tag);
  }

  /** value as unsigned 32 bits, with a leading 0 when the top bit is set. */
  public void addUnsigned(int value, int tag) {
    addWrapped(BigInteger.valueOf(value & 0xFFFFFFFFL).toByteArray(), tag);
  }

  /** value as unsigned 64 bits, with a leading 0 when the top bit is set. */
  public void addCounter64(long value, int tag) {
    addWrapped(new BigInteger(Long.toUnsignedString(value)).toByteArray(), tag);
  }

  public void addOid(String oid) throws ClientException {
    addTaggedOid(oid, 6);
  }

  /** Dotted text, a leading dot allowed; "" has no content. First byte 40 * a + b, then base 128. */
  public void addTaggedOid(String oid, int tag) throws ClientException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    String[] ids = oid.startsWith(".") ? oid.substring(1).split("\\.") : oid.split("\\.");
    try {
      for (int i = 1; i < ids.length; i++) {
        long id = Long.parseLong(ids[i]) + ((i == 1) ? 40 * Long.parseLong(ids[0]) : 0);
        for (int shift = 56; shift > 0; shift -= 7) {
          if ((id >>> shift) != 0) {
            content.write((int) (id >>> shift) & 0x7F | 0x80);
          }
        }
        content.write((int) id & 0x7F);
      }
    } catch (NumberFormatException e) {
      throw new ClientException(e);
    }
    addWrapped(content.toByteArray(), tag);
  }

  public void addOctetString(byte[] value) {
    addWrapped(value, 4);
  }

  public void addTaggedOctetString(byte[] value, int tag) {
    addWrapped(value, tag);
  }

  public void addNull(int tag) {
    addWrapped(ComponentBase.EMPTY_BYTES, tag);
  }

  /** A dotted quad as 4 bytes; "" is 0.0.0.0. */
  public void addIpAddress(String address, int tag) throws ClientException {
    byte[] ip = new byte[4];
    String[] parts = (address.length() == 0) ? new String[0] : address.split("\\.");
    try {
      for (int i = 0; i < parts.length; i++) {
        ip[i] = (byte) Integer.parseInt(parts[i]);
      }
    } catch (RuntimeException e) {
      throw new ClientException(e);
    }
    addWrapped(ip, tag);
  }

  public void addWrapped(byte[] content, int tag) {
    int n = content.length;
    int lengthBytes = (n < 128) ? 0 : (n < 256) ? 1 : (n < 65536) ? 2 : 3;
    out.write(tag);
    if (lengthBytes > 0) {
      out.write(0x80 | lengthBytes);
    }
    for (int shift = (lengthBytes == 0) ? 0 : 8 * (lengthBytes - 1); shift >= 0; shift -= 8) {
      out.write(n >> shift);
    }
    out.write(content, 0, n);
  }

  public void addRaw(byte[] bytes) {
    out.write(bytes, 0, bytes.length);
  }

  /** The content so far becomes one SEQUENCE. */
  public void wrapInSequence() {
    byte[] content = out.toByteArray();
    out.reset();
    addWrapped(content, 0x30);
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }

  /*
   *  Parsing
   */
  public void decode() throws ClientException {
    int[] outer = header(0, data.length);
    tag = outer[0];
    split(outer[1], outer[1] + outer[2]);
  }

  public void readInteger(int index) throws ClientException {
    byte[] c = content(index);
    intValue = (c.length == 0) ? 0 : new BigInteger(c).intValue();
  }

  public void readUnsigned(int index) throws ClientException {
    unsignedValue = new BigInteger(1, content(index)).longValue() & 0xFFFFFFFFL;
  }

  public void readCounter64(int index) throws ClientException {
    counter64Value = new BigInteger(1, content(index)).longValue();
  }

  public void readOid(int index) throws ClientException {
    StringBuilder text = new StringBuilder();
    long id = 0;
    for (byte b : content(index)) {
      id = (id << 7) | (b & 0x7F);
      if (b < 0) {
        continue;
      }
      if (text.length() == 0) {
        long first = Math.min(id / 40, 2);
        text.append(first).append('.').append(id - 40 * first);
      } else {
        text.append('.').append(id);
      }
      id = 0;
    }
    oidValue = text.toString();
  }

  public void readIpAddress(int index) throws ClientException {
    StringBuilder text = new StringBuilder();
    for (byte b : content(index)) {
      text.append((text.length() == 0) ? "" : ".").append(b & 0xFF);
    }
    ipAddress = text.toString();
  }

  public void readElement(int index) throws ClientException {
    elementBytes = content(index);
    elementLength = elementBytes.length;
    tag = children.get(index)[0];
  }

  /** sequence becomes the element's children, already decoded, with the element's tag. */
  public void readSequence(int index) throws ClientException {
    int[] child = child(index);
    sequence = new BerBuffer(data);
    sequence.tag = child[0];
    sequence.split(child[1], child[1] + child[2]);
  }

  private int[] child(int index) throws ClientException {
    if (index < 0 || index >= children.size()) {
      throw new ClientException(447, "No element " + index);
    }
    return children.get(index);
  }

  private byte[] content(int index) throws ClientException {
    int[] child = child(index);
    byte[] c = new byte[child[2]];
    System.arraycopy(data, child[1], c, 0, c.length);
    return c;
  }

  private void split(int from, int end) throws ClientException {
    children.clear();
    while (from < end) {
      int[] child = header(from, end);
      children.add(child);
      from = child[1] + child[2];
    }
  }

  /** The element at pos, which must end by end: {tag, content offset, content length}. */
  private int[] header(int pos, int end) throws ClientException {
    if (end - pos < 2) {
      throw malformed();
    }
    int t = data[pos] & 0xFF;
    int length = data[pos + 1] & 0xFF;
    pos += 2;
    if (length >= 0x80) {
      int n = length & 0x7F;
      if (n == 0 || n > 3 || n > end - pos) {
        throw malformed();
      }
      for (length = 0; n > 0; n--) {
        length = (length << 8) | (data[pos++] & 0xFF);
      }
    }
    if (length > end - pos) {
      throw malformed();
    }
    return new int[] {t, pos, length};
  }

  private static ClientException malformed() {
    return new ClientException(446, "Malformed BER data");
  }
}
