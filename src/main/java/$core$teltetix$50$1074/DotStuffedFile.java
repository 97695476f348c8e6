/*
 * Reads a file opened read-only and doubles each '.' that begins a line, so "a\n.b" reads as
 * "a\n..b". When a read asks for more than is buffered, the buffer is replaced by one of the
 * requested size holding the leftover bytes plus new file data. atLineStart and the unconsumed
 * bytes carry over between calls, and the start of the file counts as a line start.
 */
package $core$teltetix$50$1074;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file, doubling every '.' that starts a line.
 */
public class DotStuffedFile extends RandomAccessFile 
{
  private byte[] buffer = new byte[0];
  private int bufferPos = 0;
  private int available = 0;
  private boolean atLineStart = true;

  public DotStuffedFile(String name) throws FileNotFoundException 
  {
    super(name, "r");
  }

  public int read(byte[] buf) throws IOException 
  {
    return read(buf, 0, buf.length);
  }

  public int read(byte[] buf, int off, int len) throws IOException 
  {
    if (len > available) 
    {
      byte[] old = buffer;
      buffer = new byte[len];
      System.arraycopy(old, bufferPos, buffer, 0, available);
      int temp = super.read(buffer, available, len - available);

      if (temp == -1) 
      {
        if (available == 0)
          return -1;
      }
      else 
      {
        available += temp;
      }

      bufferPos = 0;
    }

    int pos = 0;
    int limit = bufferPos + available;

    while (pos < len && bufferPos < limit) 
    {
      // Writes the extra dot without advancing bufferPos; the next pass copies the original dot
      // with atLineStart now false.
      if (buffer[bufferPos] == '.' && atLineStart)
      {
        buf[off + pos++] = '.';
        atLineStart = false;
      }
      else 
      {
        atLineStart = buffer[bufferPos] == '\n';
        buf[off + pos++] = buffer[bufferPos++];
      }
    }

    available = limit - bufferPos;
    return pos;
  }
}
