/*
 * Buffers a stream and splits it at a delimiter: both read methods return -2 when pos reaches
 * nextDelimiter and step past it, so readString and skipToDelimiter each consume one section. fill
 * and resize move the unread bytes to the front and read more. Each is followed by findDelimiter,
 * which recomputes nextDelimiter and safeEnd for the new pos and limit. Read failures in fill and
 * resize are kept in ioError and thrown by the next read.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers a stream and reports each occurrence of the delimiter by
 * returning -2 from read.
 */
public class DelimitedInputStream extends InputStream
{
  private InputStream stream;
  private boolean hasMore = true;
  private byte[] delimiter;
  private int bufferSize = 20000;
  private int totalRead = 0;
  private int pos = 0;
  /**
   * Lies past every position pos can hold, so no delimiter matches before the first read; that
   * read sees pos 0 at safeEnd 0 and fills the buffer.
   */
  private int nextDelimiter = bufferSize + 1;
  private int safeEnd = 0;
  private int limit = 0;
  private byte[] buffer = new byte[bufferSize];

  public IOException ioError = null;

  public DelimitedInputStream(InputStream in, byte[] delimiter) 
  {
    stream = in;
    this.delimiter = delimiter;
  }

  private void findDelimiter() 
  {
    // From safeEnd on, a delimiter could be cut off by limit: limit 100 with a 4-byte delimiter
    // gives 97, and a read at 97 refills first.
    safeEnd = limit - delimiter.length + 1;
    int temp = ByteBuffer.indexOf(buffer, delimiter, pos, limit);
    nextDelimiter = temp != -1 ? temp : limit + 1;
  }

  public void setDelimiter(byte[] del) 
  {
    delimiter = del;
    if (pos + delimiter.length > limit)
      fill();
    findDelimiter();
  }

  private void fill() 
  {
    int offset = limit - pos;
    System.arraycopy(buffer, pos, buffer, 0, offset);
    pos = 0;

    try 
    {
      int temp = stream.read(buffer, offset, bufferSize - offset);

      if (!(hasMore = temp != -1))
        temp = 0;

      limit = offset + temp;
      totalRead += temp;
    }
    catch (IOException ex) 
    {
      ioError = ex;
    }
  }

  private void resize(int size) 
  {
    int offset = limit - pos;
    byte[] dest = buffer;
    bufferSize = size;
    buffer = new byte[bufferSize];

    System.arraycopy(dest, pos, buffer, 0, offset);
    pos = 0;

    try 
    {
      int temp = stream.read(buffer, offset, bufferSize - offset);

      if (!(hasMore = temp != -1))
        temp = 0;

      limit = offset + temp;
      totalRead += temp;
    }
    catch (IOException ex) 
    {
      ioError = ex;
    }
  }

  public int read() throws IOException 
  {
    if (ioError != null)
      throw ioError;

    // Once the stream has ended, the rest of the buffer is returned as plain bytes with no
    // delimiter check.
    if (!hasMore)
      return pos < limit ? buffer[pos++] & 0xFF : -1;

    if (pos == nextDelimiter) 
    {
      pos += delimiter.length;
      findDelimiter();
      return -2;
    }

    // A delimiter that ends at the end of the data leaves pos past safeEnd.
    if (pos >= safeEnd) 
    {
      fill();
      findDelimiter();
      return this.read();
    }

    return buffer[pos++] & 0xFF;
  }

  public int read(byte[] dest, int off, int len) throws IOException 
  {
    if (ioError != null)
      throw ioError;

    if (!hasMore) 
    {
      int length = len < limit - pos ? len : limit - pos;

      if (length == 0)
        return -1;

      System.arraycopy(buffer, pos, dest, off, length);
      pos += length;
      return length;
    }

    if (pos == nextDelimiter) 
    {
      pos += delimiter.length;
      findDelimiter();
      return -2;
    }

    // Copies only up to a buffered delimiter: with pos 10, nextDelimiter 15 and len 100, 5 bytes
    // are copied and the next call returns -2.
    if (pos + len >= nextDelimiter && nextDelimiter < limit) 
    {
      int temp = nextDelimiter - pos;
      System.arraycopy(buffer, pos, dest, off, temp);
      pos = nextDelimiter;
      return temp;
    }

    if (pos + len > limit) 
    {
      // More is asked for than is buffered, so the buffer is remade at len plus the delimiter
      // length and refilled.
      resize(len + delimiter.length);
      findDelimiter();
      return this.read(dest, off, len);
    }

    if (pos + len > safeEnd) 
    {
      fill();
      findDelimiter();
      return this.read(dest, off, len);
    }

    System.arraycopy(buffer, pos, dest, off, len);
    pos += len;
    return len;
  }

  public String readString() throws ClientException 
  {
    byte[] buf = new byte[20000];
    ByteBuffer sb = new ByteBuffer();

    try 
    {
      int temp;

      while ((temp = read(buf)) >= 0)
        sb.append(buf, 0, temp);
    }
    catch (IOException e) 
    {
      throw new ClientException(e);
    }

    return ByteCodec.decodeDefault(sb.toBytes());
  }

  public long getPosition() 
  {
    // Bytes consumed so far, delimiters included: totalRead 500, limit 120 and pos 20 give 400.
    return totalRead - (limit - pos);
  }

  public boolean skipToDelimiter() throws ClientException 
  {
    byte[] buf = new byte[20000];
    int chr;

    try 
    {
      while ((chr = read(buf)) >= 0);
    }
    catch (IOException e) 
    {
      throw new ClientException(5);
    }

    // True when the loop stopped at a delimiter, false when it stopped at end of stream.
    return chr == -2;
  }

  public void close() throws IOException 
  {
    stream.close();
  }
}
