/*
 * Holds a growable byte array plus a count of valid bytes, used to build up, search, trim and
 * decode byte content. Appends grow the array with spare room and copy the valid prefix, while set
 * and put can adopt a caller's array without copying, so the buffer then shares it. The charset
 * from setCharset is used only by decode.
 */
package $core$teltetix$50$1074;

public class ByteBuffer {
  private String charset;
  /**
   * Only the first length bytes are meaningful; the array may be longer, or shared with a caller
   * after set or put.
   */
  public byte[] data = new byte[256];
  public int length;

  public ByteBuffer setCharset(String charset) {
    this.charset = charset;
    return this;
  }

  public void clear() {
    length = 0;
    // An array grown by append or adopted through set is replaced with a fresh 256-byte one.
    if (data.length != 256) {
      data = new byte[256];
    }
  }

  public ByteBuffer set(byte[] data, int length) {
    this.data = data;
    this.length = length;
    return this;
  }

  public ByteBuffer set(byte[] data) {
    return set(data, data.length);
  }

  // An empty buffer takes over the given array instead of copying it.
  public ByteBuffer put(byte[] bytes) {
    return (length == 0) ? set(bytes) : append(bytes);
  }

  public ByteBuffer append(byte[] bs) {
    if (bs != null) {
      int len = length + bs.length;
      if (data.length < len) {
        // Adds a quarter of headroom so repeated appends reallocate less often: needing 100 bytes
        // allocates 125.
        byte[] rbuf = new byte[len + len/4];
        System.arraycopy(data, 0, rbuf, 0, length);
        data = rbuf;
      }
      System.arraycopy(bs, 0, data, length, bs.length);
      length += bs.length;
    }
    return this;
  } 

  public ByteBuffer append(byte[] b, int s, int e) {
    if (b != null) {
      int len = length + (e - s);
      if (data.length < len) {
        byte[] rbuf = new byte[len + len/4];
        System.arraycopy(data, 0, rbuf, 0, length);
        data = rbuf;
      }
      System.arraycopy(b, s, data, length, (e - s));
      length += (e - s);
    }
    return this;
  } 
  
  public ByteBuffer remove(int k, int l) {
    if (0 <= k && k < l && l <= length) {
      // Shifts the tail left over the half-open range [k, l); a range outside 0..length, or an
      // empty one, leaves the buffer unchanged.
      System.arraycopy(data, l, data, k, length - l);
      length -= (l - k);
    }
    return this;
  }
  
  public static int indexOf(byte[] bytes, byte[] pattern, int offset, int length) {
    if (pattern.length == 0) {
    	return -1;
    }
    byte first = pattern[0];
    // Last start index where the whole pattern still fits; with length 10 and a 3-byte pattern,
    // max is 8, so starts 0 to 7 are tried.
    int max = (length - pattern.length + 1);
    for (int i = offset; i < max; i++) {
      if (bytes[i] != first) {
        continue;
      }
      search:
      {
        for (int j = 1; j < pattern.length; j++) {
          if (bytes[i + j] != pattern[j]) {
            break search;
          }
        }
        return i;
      }
    }
    return -1;    
  }
  
  public int indexOf(byte[] pattern, int offset) {
    return indexOf(data, pattern, offset, length);
  }
  
  public int indexOf(byte[] pattern) {
    return indexOf(data, pattern, 0, length);
  }
  
  public byte[] toBytes() {
    // Returns a copy trimmed to length, so later changes to the buffer do not affect it.
    byte[] rbuf = new byte[length];
    System.arraycopy(data, 0, rbuf, 0, length);
    return rbuf;
  }

  public byte[] toBytes(int s, int l) {
    byte[] rbuf = new byte[l - s];
    System.arraycopy(data, s, rbuf, 0, l -s);
    return rbuf;
  }

  @Override
  public String toString() {
    return ByteCodec.decodeDefault(data, 0, length);
  }

  public String decode() throws ClientException {
    return ByteCodec.decode(data, 0, length, charset);
  }
}
