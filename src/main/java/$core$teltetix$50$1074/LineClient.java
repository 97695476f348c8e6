/*
 * Gives a line-based client on top of SocketConnection. Callers send bytes and then block on the
 * shared lock until onDataIn builds a full line from the incoming bytes into response. Incoming
 * bytes collect in buffer, and extractLine cuts them at eol or, with no eol, at maxLineLength.
 * Files are streamed out from filePath or bodyPath in chunks, and received data can be written to
 * outFile. When the listener is an AuthListener, authentication callbacks are routed through
 * handleCallback. While hasLogin is set, they are held until fireCallback runs them. resetState
 * should run before each operation, because it sets the timeout base and clears error.
 */
package $core$teltetix$50$1074;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

public class LineClient
  extends SocketConnection {

  /*
   *  Data Members 
   */
  private ByteBuffer buffer;
  /**
   * Last complete reply line without its eol; readResponse sets it to null and loops until
   * onDataIn or extractLine fills it.
   */
  public String response;
  public String filePath;
  public String bodyPath;
  /**
   * Set by resetState to the operation's start time in milliseconds, or 0 when timeoutSeconds
   * is 0. Passed to every send and wait.
   */
  public long timeout;
  /**
   * Start position for sendFile, and also the running total that onDataSent adds each send's count
   * to.
   */
  public int fileOffset;
  /**
   * Compared with remotePort in updateStatus to choose sslStartMode.
   */
  public int defaultPort;
  /**
   * Copied from "SSL option is non-empty" by resetState; when true, handleCallback defers the
   * callback instead of calling the listener directly.
   */
  private boolean hasLogin;
  private RandomAccessFile outFile;
  /**
   * The pending fields hold one deferred authentication callback, from handleCallback until
   * fireCallback runs it.
   */
  private boolean pendingCallback;
  private Object pendingOwner;
  private String pendingMessage;
  private String pendingName;
  private String pendingText;
  private boolean pendingFlags[];
  private AuthListener authListener;

  /*
   *  Event Delegation Stuff 
   */
  public LineClient(Object listener, Object owner) {
    this(listener, ((Socket) (null)), owner);
  }

  public LineClient(Object listener, Socket socket, Object owner) {
    super(listener, socket, owner);
    buffer = new ByteBuffer();
    response = null;
    filePath = "";
    bodyPath = "";
    outFile = null;
    fileOffset = 0;
    // Only an AuthListener gets the auth handler and progressCallback; otherwise authListener
    // stays null.
    if ((listener instanceof AuthListener)) {
      super.authHandler = new AuthListener() {

        public void onMessage(String s) {
          notifyMessage(s);
        }

        public void onAuthenticate(Object chain, String subject, String issuer, String status, boolean accept[]) {
          handleCallback(chain, subject, issuer, status, accept);
        }

      };
      progressCallback = new WaitCallback() {

        public void onWait(int millisecondsTimeout)
          throws ClientException {
          fireCallback(millisecondsTimeout);
        }

      };
      authListener = (AuthListener)listener;
    }
    // Goes through the override below, so 60 is stored as given.
    setTimeout(60);
  }

  /****************************************************************
   * SocketConnection overrides.
   ***************************************************************/

  public void setSslOption(String _v)
    throws ClientException {
    super.setSslOption(_v);
    updateStatus();
  }

  public void setRemotePort(int _v)
    throws ClientException {
    super.setRemotePort(_v);
    updateStatus();
  }

  /**
   * An empty SSL option leaves sslStartMode unchanged.
   */
  private void updateStatus() {
    if (getSslOption().equals("")) {
      return;
    } else {
      // For example, with defaultPort 25, port 25 gives mode 2 and port 465 gives mode 1.
      super.sslStartMode = super.remotePort != defaultPort ? 1 : 2;
      return;
    }
  }

  /**
   * Example: 0 becomes 2147483, which getTimeout reports back as 0, and 3000000 becomes 2147482,
   * so only an input of 0 is stored as 2147483.
   */
  public void setTimeout(int seconds) {
    if (seconds >= 2147483) {
      seconds = 2147482;
    } else if (seconds == 0) {
      seconds = 2147483;
    }
    super.setTimeout(seconds);
  }

  public int getTimeout() {
    return super.getTimeout() != 2147483 ? timeoutSeconds : 0;
  }

  public void setFilePath(String _v) {
    synchronized (lock) {
      filePath = _v == null ? "" : _v;
    }
  }

  public void setBodyPath(String _v) {
    synchronized (lock) {
      bodyPath = _v == null ? "" : _v;
    }
  }

  /**
   * Sends the bytes and then blocks until one reply line is in response.
   */
  public void writeBytes(byte data[])
    throws ClientException {
    sendBytes(data, timeout, 1);
    readResponse();
  }

  /**
   * A null line sends nothing but still waits for a reply, which lets a caller read an unsolicited
   * line such as a greeting.
   */
  public void sendLine(String line, String eol)
    throws ClientException {
    if (line != null) {
      sendBytes(ByteCodec.encodeDefault(line + eol), timeout, 1);
    }
    readResponse();
  }

  /**
   * The int argument is passed on as the third argument of sendBytes, while the field timeout is
   * always the deadline base.
   */
  public void writeText(String text, int timeout)
    throws ClientException {
    writeData(ByteCodec.encodeDefault(text), timeout);
  }

  public void writeString(String s)
    throws ClientException {
    writeData(ByteCodec.encodeDefault(s), 1);
  }

  public void writeRange(byte[] data, int off, int len, int flag)
    throws ClientException {
    sendBytesRange(data, off, len, timeout, flag);
  }

  /**
   * The parameter named timeout is the third argument of sendBytes; this.timeout, set by
   * resetState, is the second.
   */
  public void writeData(byte[] data, int timeout)
    throws ClientException {
    sendBytes(data, this.timeout, timeout);
  }

  public void writeData(byte[] data)
    throws ClientException {
    writeData(data, 1);
  }

  /**
   * Returns at once if already connected; otherwise it requests the connection and waits on events
   * until isConnected is true.
   */
  public void openConnection()
    throws ClientException {
    synchronized (lock) {
      if (isConnected()) {
        return;
      }
      setAcceptData(false);
      buffer.clear();
      changeConnection(true, timeout);
      while (!isConnected()) {
        waitForEvent(timeout);
      }
    }
  }

  /**
   * Blocks, accepting data, until the connection is closed.
   */
  public void waitUntilIdle()
    throws ClientException {
    synchronized (lock) {
      setAcceptData(true);
      while (isConnected()) {
        waitForEvent(timeout);
      }
    }
  }

  /**
   * Returns the text up to and including the first CRLF that ends the header block. Example: "A:
   * 1" becomes "A: 1\r\n\r\n" and the result is "A: 1\r\n". "A: 1\r" gets only "\n\r\n" added,
   * giving the same result. "A\r\n\r\nB" is cut at the embedded blank line to "A\r\n". Null or
   * empty gives "".
   */
  public static String normalizeHeaders(String src) {
    if (src == null || src.length() == 0) {
      return "";
    }
    String hdr;
    if (src.endsWith("\r")) {
      hdr = src + "\n" + "\r" + "\n";
    } else {
      hdr = src + "\r" + "\n" + "\r" + "\n";
    }
    int headerEnd = hdr.indexOf("\r\n\r\n");
    return hdr.substring(0, headerEnd + 2);
  }

  /**
   * Records code 301 unless an error is already set, drops the connection and wakes every waiter,
   * so readResponse sees the disconnect and throws that error.
   */
  public void interrupt() {
    synchronized (lock) {
      if (error == null) {
        error = new ClientException(301);
      }
      try {
        changeConnection(false, 0L);
      } catch (ClientException ce) {
      }
      lock.notifyAll();
    }
  }

  public void resetState() {
    synchronized (lock) {
      timeout = timeoutSeconds == 0 ? 0L : System.currentTimeMillis();
      hasLogin = !getSslOption().equals("");
      error = null;
    }
  }

  /****************************************************************
   * File Utilities
   ***************************************************************/
  public void openFile()
    throws ClientException {
    try {
      outFile = new RandomAccessFile(filePath, "rw");
    } catch (FileNotFoundException fe) {
      throw new ClientException(303);
    } catch (IOException ie) {
      throw new ClientException(304);
    }
  }

  /**
   * Needs openFile to have run first; it moves the file pointer to len and cuts the file there.
   */
  public void truncate(long len)
    throws ClientException {
    try {
      outFile.seek(len);
      outFile.setLength(len);
    } catch (IOException ie) {
      throw new ClientException(ie);
    }
  }

  /**
   * Does nothing when no file is open. A write failure closes the file before throwing 304, so
   * later calls become no-ops.
   */
  public void writeToFile(byte[] data, byte extra[])
    throws ClientException {
    if (outFile == null) {
      return;
    }
    try {
      outFile.write(data);
      if (extra.length > 0) {
        outFile.write(extra);
      }
    } catch (IOException ie) {
      closeFile();
      throw new ClientException(304);
    }
  }

  /****************************************************************
   * Streaming Utilities
   ***************************************************************/
  public void sendFile(int timeout)
    throws ClientException {
    sendFile(timeout, false);
  }

  /**
   * With translate set, it skips fileOffset characters and sends text line by line with CRLF
   * endings. Otherwise it seeks fileOffset bytes and sends the rest unchanged. Any IOException
   * becomes 302.
   */
  public void sendFile(int timeout, boolean translate)
    throws ClientException {
    try {
      if (translate) {
        FileReader _reader = new FileReader(filePath);
        _reader.skip(fileOffset);
        sendLines(new BufferedReader(_reader), timeout);
      } else {
        RandomAccessFile _raf = new RandomAccessFile(filePath, "r");
        _raf.seek(fileOffset);
        sendBinary(_raf, timeout);
      }
    } catch (IOException ie) {
      throw new ClientException(302);
    }
  }

  /**
   * Each line read loses its terminator and gets CRLF, whatever the file used; the reader is
   * closed on every path.
   */
  public void sendLines(BufferedReader reader, int timeout)
    throws ClientException {
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        writeText(line, timeout);
        writeData(ComponentBase.CRLF_BYTES, timeout);
      }
    } catch (IOException ie) {
      throw new ClientException(5);
    } finally {
      try {
        reader.close();
      } catch (IOException io) {
      }
    }
  }

  /**
   * Sends 20000-byte chunks until read returns -1; the finally closes the file even when a send
   * throws.
   */
  private void sendBinary(RandomAccessFile in, int timeout)
    throws ClientException {
    int _BUFSIZE = 20000;
    byte _buf[] = new byte[_BUFSIZE];
    try {
      int read;
      do {
        try {
          read = in.read(_buf);
        } catch (IOException ie) {
          throw new ClientException(5);
        }
        if (read == -1) {
          return;
        }
        writeRange(_buf, 0, read, timeout);
      } while (true);
    } finally {
      try {
        in.close();
      } catch (IOException io) {
      }
    }
  }

  /**
   * With raw false, the body is read through DotStuffedFile; only a missing file is mapped to 302.
   */
  public void sendFromPath(boolean raw, int timeout)
    throws ClientException {
    RandomAccessFile in;
    try {
      if (raw) {
        in = new RandomAccessFile(bodyPath, "r");
      } else {
        in = new DotStuffedFile(bodyPath);
      }
      sendBinary(in, timeout);
    } catch (FileNotFoundException fe) {
      throw new ClientException(302);
    }
  }

  /**
   * Can be called repeatedly; close failures are ignored and outFile is always cleared.
   */
  public void closeFile() {
    if (outFile != null) {
      try {
        outFile.close();
      } catch (IOException ie) {
      }
    }
    outFile = null;
  }

  /**
   * Example with eol CRLF and buffer "250 OK\r\n354": pos is 6, response becomes "250 OK", 8 bytes
   * are removed and "354" stays for the next call. With an empty eol, a line is cut every
   * maxLineLength bytes once that many have arrived.
   */
  public boolean extractLine() {
    int pos = -1;
    int endLen = 0;
    byte _eol[] = eol;
    if (_eol.length > 0) {
      pos = buffer.indexOf(_eol);
      endLen = _eol.length;
    } else {
      if (super.maxLineLength <= buffer.length) {
        pos = super.maxLineLength;
      }
    }
    if (pos != -1) {
      response = ByteCodec.decodeDefault(buffer.data, 0, pos);
      buffer.remove(0, pos + endLen);
      return true;
    } else {
      return false;
    }
  }

  /**
   * A stored error is thrown first. A line already in the buffer is returned without waiting.
   * Otherwise data is accepted until a line arrives, and losing the connection throws the stored
   * error or 32000.
   */
  public void readResponse()
    throws ClientException {

    /*
     *  Just return if we already have a waiting line 
     */
    synchronized (lock) {
      if (error != null) {
        throw error;
      }
      response = null;
      if (buffer.length > 0 && extractLine()) {
        return;
      }

      /*
       *  Read until we have a complete line, or errors 
       */
      setAcceptData(true);
      while (response == null) {
        if (!isConnected()) {
          if (error == null) {
            throw new ClientException(32000);
          } else {
            throw error;
          }
        }
        waitForEvent(timeout);
      }
    }
  }

  /****************************************************************
   * Callback Support
   ***************************************************************/

  private void waitForCallback() {
    // Wakes other waiters, then polls every 50 ms until fireCallback clears pendingCallback or an
    // error is recorded; interrupts are ignored.
    lock.notifyAll();
    while (pendingCallback && error == null) {
      try {
        lock.wait(50L);
      } catch (InterruptedException ec) {
      }
    }
  }

  /**
   * Invoked from progressCallback.onWait; it runs the stored callback on that thread, then clears
   * the flag and wakes the thread blocked in waitForCallback.
   */
  public void fireCallback(int timeout)
    throws ClientException {
    if (!pendingCallback) {
      return;
    }
    authListener.onAuthenticate(pendingOwner, pendingMessage, pendingName, pendingText, pendingFlags);
    pendingCallback = false;
    lock.notifyAll();
  }

  public void notifyMessage(String message) {
    authListener.onMessage(message);
  }

  /**
   * Without hasLogin the listener is called at once; otherwise the arguments are stored and this
   * thread blocks until fireCallback has run them.
   */
  public void handleCallback(Object obj, String text1, String text2, String text3, boolean accept[]) {
    if (!hasLogin) {
      authListener.onAuthenticate(obj, text1, text2, text3, accept);
      return;
    }
    pendingCallback = true;
    pendingOwner = obj;
    pendingMessage = text1;
    pendingName = text2;
    pendingText = text3;
    pendingFlags = accept;
    waitForCallback();
  }

  /****************************************************************
   * Callback Methods
   ***************************************************************/
  public void onConnected(ClientException ce) {
    lock.notifyAll();
  }

  public void onDisconnected(ClientException e) {
    lock.notifyAll();
  }

  /**
   * An empty buffer with eolFound means data is already one whole line. Otherwise bytes are
   * appended and a line is tried for. Only when a line is ready does it stop accepting data and
   * wake readResponse.
   */
  public void onDataIn(byte data[], boolean eolFound) {
    if (buffer.length == 0 && eolFound) {
      response = ByteCodec.decodeDefault(data);
    } else {
      buffer.append(data);
      if (eolFound) {
        // The end of line is put back so extractLine can find it.
        buffer.put(eol);
      }
      if (!extractLine()) {
        return;
      }
    }
    setAcceptData(false);
    lock.notifyAll();
  }

  public void onError(ClientException ce) {
  }

  /**
   * The first argument, named timeout, is added to fileOffset. Example: sends of 20000 and 5000
   * from 0 report 20000 and then 25000.
   */
  public void onDataSent(int timeout, byte data[]) {
    if (error == null) {
      fileOffset += timeout;
      notifyTransfer(fileOffset, data);
    }
  }

  /**
   * Empty hook; SmtpClient overrides it to report transfer progress.
   */
  public void notifyTransfer(int timeout, byte text[]) {
  }

  public void readyToSend() {
    lock.notifyAll();
  }
}
