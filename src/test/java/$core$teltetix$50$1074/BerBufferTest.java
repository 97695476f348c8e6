/*
 * Round-trips values through BerBuffer. Each test appends elements to one buffer, wraps them in a
 * sequence, reparses the bytes with a fresh BerBuffer and reads the elements back by their index
 * in append order. The expected hex pins the BER layout of each element: a tag, a length, then the
 * content in the fewest bytes.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class BerBufferTest {

  /**
   * Decoding parses the outer sequence so that later reads index its elements, which means the
   * caller must have called wrapInSequence first.
   */
  static BerBuffer decoded(BerBuffer built) throws ClientException {
    BerBuffer in = new BerBuffer(built.toByteArray());
    in.decode();
    return in;
  }

  @Test
  void numbersTakeTheFewestBytesSignedOrUnsigned() throws Exception {
    BerBuffer out = new BerBuffer();
    for (int v : new int[] {0, 127, 128, -129, Integer.MIN_VALUE}) {
      out.addInteger(v);
    }
    out.addUnsigned(-1, 66);
    out.addCounter64(-1L, 70);
    out.wrapInSequence();
    // Worked: 128 needs a leading 00 (02 02 00 80) to stay positive, and -129 is ff7f. Unsigned -1
    // under tag 0x42 takes five content bytes (00 ffffffff) and counter64 -1 takes nine. The seven
    // elements total 3+3+4+4+6+7+11 = 38 = 0x26 bytes.
    assertEquals("3026" + "020100" + "02017f" + "02020080" + "0202ff7f" + "020480000000" + "420500ffffffff"
        + "460900ffffffffffffffff", HexFormat.of().formatHex(out.toByteArray()));
    BerBuffer in = decoded(out);
    // Index 4 is the fifth element appended, Integer.MIN_VALUE.
    in.readInteger(4);
    assertEquals(Integer.MIN_VALUE, in.intValue);
    in.readUnsigned(5);
    assertEquals(4294967295L, in.unsignedValue);
    in.readCounter64(6);
    // Read as an unsigned string, because 2^64-1 does not fit a signed long.
    assertEquals("18446744073709551615", Long.toUnsignedString(in.counter64Value));
  }

  @Test
  void oidsAndAddressesRoundTrip() throws Exception {
    BerBuffer out = new BerBuffer();
    // A leading dot is dropped, so ".1.3.6" encodes like "1.3.6" as 2b06, and the empty OID
    // becomes 0600. The first two arcs combine as 40*a+b: 1.3 gives 43 = 0x2b, and 2.999 gives
    // 1079 = 8*128+55, which is 88 37 in base 128.
    String[] oids = {"1.3.6.1.4.1.2680.1.128", ".1.3.6", "", "2.999"};
    for (String oid : oids) {
      out.addOid(oid);
    }
    out.addIpAddress("127.0.0.1", 64);
    // An empty address encodes as four zero bytes. It is never read back.
    out.addIpAddress("", 64);
    assertEquals("060a2b0601040194780181000602" + "2b06" + "0600" + "06028837" + "40047f000001" + "400400000000",
        HexFormat.of().formatHex(out.toByteArray()));
    out.wrapInSequence();
    BerBuffer in = decoded(out);
    for (int i = 0; i < oids.length; i++) {
      in.readOid(i);
      // Reads give the OID without its leading dot.
      assertEquals(oids[i].replaceFirst("^\\.", ""), in.oidValue);
    }
    in.readIpAddress(4);
    assertEquals("127.0.0.1", in.ipAddress);
  }

  @Test
  void lengthsTakeTheShortFormBelow128AndTheLongFormAbove() throws Exception {
    BerBuffer out = new BerBuffer();
    for (int n : new int[] {127, 128, 256}) {
      out.addOctetString(new byte[n]);
    }
    // Empty content under tag 0xA2 makes a constructed element that readSequence accepts.
    out.addWrapped(new BerBuffer().toByteArray(), 0xA2);
    byte[] bytes = out.toByteArray();
    assertEquals("047f", HexFormat.of().formatHex(bytes, 0, 2));
    // The first element is 2+127 = 129 bytes, so the second starts at 129. A length of 128 takes
    // the long form 81 80, which makes a 3-byte header and ends that element at 260.
    assertEquals("048180", HexFormat.of().formatHex(bytes, 129, 132));
    assertEquals("04820100", HexFormat.of().formatHex(bytes, 260, 264));
    out.wrapInSequence();
    // The content is 129+131+260+2 = 522 = 0x20a bytes, which needs the two-byte long form 82 02
    // 0a.
    assertEquals("3082020a", HexFormat.of().formatHex(out.toByteArray(), 0, 4));

    BerBuffer in = decoded(out);
    in.readElement(2);
    assertEquals(256, in.elementLength);
    in.readSequence(3);
    assertEquals(0xA2, in.sequence.tag);
    // Index 4 lies past the last element, so readSequence throws code 447.
    assertEquals(447, assertThrows(ClientException.class, () -> in.readSequence(4)).getCode());
    // a length past the end, and a long form with no length bytes
    for (String bad : new String[] {"30050201", "3080"}) {
      BerBuffer broken = new BerBuffer(HexFormat.of().parseHex(bad));
      // Both inputs fail inside decode with code 446, before any read.
      assertEquals(446, assertThrows(ClientException.class, broken::decode).getCode());
    }
  }
}
