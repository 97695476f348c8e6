/*
 * Counts the bytes read through a wrapped stream and reports progress to a MimeMessage as
 * startValue plus the fraction of total read, scaled to the span up to endValue. A report is made
 * only after more than threshold bytes since the last one. For total 10000, start 0 and end 100,
 * threshold is 100, so reading 150 bytes reports 1.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream 
{
  private InputStream in;
  private long total;
  private int startValue;
  private int endValue;
  private long bytesRead = 0;
  private long lastReported = 0;
  private long threshold;
  private Object lock;
  private MimeMessage listener;

  public ProgressInputStream(InputStream in, long size, int startValue,
    int endValue, MimeMessage listener, Object lock)
  {
    this.in = in;
    total = size;
    this.startValue = startValue;
    this.endValue = endValue;
    this.listener = listener;
    this.lock = lock;

    // With an empty or reversed span, threshold is fixed at 1000000 bytes.
    threshold = endValue > startValue ? 
      total / (endValue - startValue) : 1000000;
  }

  private void updateProgress(int bytes) 
  {
    bytesRead += bytes;

    if (bytesRead - lastReported > threshold)
    {
      synchronized (lock)
      {
        listener.reportProgress(startValue + (int)(bytesRead * (endValue - 
          startValue) / total));
        lastReported = bytesRead;
      }
    }
  }

  public int read() throws IOException 
  {
    int ret = in.read();
    updateProgress(ret == -1 ? 0 : 1);
    return ret;
  }

  public int read(byte[] b) throws IOException 
  {
    int ret = in.read(b);
    updateProgress(Math.max(ret, 0));
    return ret;
  }

  public int read(byte[] b, int off, int len) throws IOException 
  {
    int ret = in.read(b, off, len);
    updateProgress(Math.max(ret, 0));
    return ret;
  }

  public long skip(long n) throws IOException 
  {
    // Skipped bytes are counted without a report; the next read that passes threshold includes
    // them.
    long ret = in.skip(n);
    bytesRead += ret;
    return ret;
  }

  public void close() throws IOException 
  {
    in.close();
  }
}
