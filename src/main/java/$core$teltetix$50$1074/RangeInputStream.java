package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InputStream;

/**
 * Skips to a start position and then reads at most the given number of
 * bytes; a size of -1 reads to the end of the stream.
 */
public class RangeInputStream extends InputStream
{
  private InputStream stream;
  private long remaining;
  private IOException error = null;

  public RangeInputStream(InputStream in, long position, long size) 
  {
    stream = in;

    try 
    {
      // skip may skip fewer bytes than asked; the end of the stream fails with EOFException.
      stream.skipNBytes(position);
    }
    catch (IOException e) 
    {
      error = e;
    }

    remaining = size;
  }

  public int read() throws IOException 
  {
    if (error != null)
      throw error;

    if (remaining == -1)
      return stream.read();

    if (remaining > 0) 
    {
      remaining--;
      return stream.read();
    }

    return -1;
  }

  public void close() throws IOException 
  {
    stream.close();
  }
}
