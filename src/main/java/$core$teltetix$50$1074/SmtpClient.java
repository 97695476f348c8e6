/*
 * Drives an SMTP session on top of LineClient's line exchange. Each public action maps to a
 * command code run by execute, which resets state, connects when needed and then runs that
 * command. Connecting reads the greeting, sends EHLO or falls back to HELO, and optionally sends
 * AUTH LOGIN. sendCommand sends one line and reads replies until a final success, following "2xx-"
 * continuation lines and failing on other codes. sendMessage issues RSET, MAIL/SEND/SOML/SAML,
 * RCPT for each address, and then DATA. The DATA block is made of headers built from the fields, a
 * dot-stuffed body from bodyText and/or bodyPath, and a closing ".". Trace and transfer events
 * reach the SmtpListener only while no error is recorded.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * SMTP client. Only one operation (command code 1 to 10) runs at a time. Errors are kept in
 * error and rethrown when the operation ends. Listener events stop once an error is recorded.
 */
public class SmtpClient extends LineClient {

  /*
   Data Members 
  */
  private int command;
  /**
   * Width passed to the codec when encoding header lines.
   */
  public int lineWidth;
  public boolean useEhlo;
  public String sender;
  public String to;
  public String cc;
  public String bcc;
  public String replyTo;
  public String date;
  private String subject;
  private String header;
  private String bodyText;
  public String localHost;
  private String rawCommand;
  public String authUser;
  public String authPassword;
  private byte bodyBytes[];
  /**
   * Set once a 250 reply is seen during STARTTLS negotiation; ensureConnected clears it before
   * each new connection.
   */
  private boolean greeted;
  private SmtpListener listener = null;


  // Handles server replies while negotiating STARTTLS; returns true once the greeting was already answered.
  public boolean handleStartTls(byte[] reply, boolean flag, byte out[][]) {
    String s = ByteCodec.decodeDefault(reply);
    // Only final reply lines are acted on. "250-SIZE" is ignored, while "250 OK" marks greeted and
    // queues STARTTLS. A 220 before greeted queues HELO with the local host name, and after
    // greeted returns true. Any other final code records 161 unless an error already exists.
    if (s.length() <= 3 || s.charAt(3) != '-') {
      if (s.startsWith("220")) {
        if (greeted) {
          return true;
        } else {
          try {
            String hostname = InetAddress.getLocalHost().getHostName();
            out[0] = ByteCodec.encodeAscii("HELO " + hostname + "\r\n");
          } catch (IOException e) {
            error = new ClientException(e);
          }
        }
      } else if (s.startsWith("250")) {
        greeted = true;
        out[0] = ByteCodec.encodeAscii("STARTTLS\r\n");
      } else {
        if (error == null) {
          error = new ClientException(161, s);
        }
      }
    }
    return false;
  }

  /*
   *  Event Delegation Stuff 
   */
  public SmtpClient(Object listener, Object owner) {
    super(listener, owner);

    /*
     *  init data members 
     */
    
    command = 0;
    lineWidth = 72;
    useEhlo = true;
    

    localHost = "";
    rawCommand = "";
    authUser = "";
    authPassword = "";


    greeted = false;

    if (listener instanceof SmtpListener) {
      this.listener = (SmtpListener)listener;
    }


    // CRLF as eol makes extractLine split server replies at CRLF.
    setEol(ComponentBase.CRLF_BYTES);

    try {
      setMaxLineLength(5000);
      // Port 465 when the listener also handles authentication, else 25; setter failures here are
      // ignored.
      setRemotePort(listener instanceof AuthListener ? 465:25);
    } catch (ClientException e) {
    }

    clearFields();
    // Later port or SSL-option changes compare remotePort against this value in updateStatus.
    super.defaultPort = 25;
  }

  public void connect()
    throws ClientException {
    runCommand(1);
  }

  public void quit()
    throws ClientException {
    runCommand(2);
  }

  /**
   * Replaces to with the single address before running EXPN.
   */
  public void expand(String address) throws ClientException {
    setTo(address);
    runCommand(5);
  }

  /**
   * Code 0 goes straight to interrupt without taking the operation slot, so it can stop a running
   * command.
   */
  public void abort() throws ClientException {
    runCommand(0);
  }

  public void reset() throws ClientException {
    runCommand(4);
  }

  public void mail() throws ClientException {
    runCommand(3);
  }

  public void saml() throws ClientException {
    runCommand(7);
  }

  public void send() throws ClientException {
    runCommand(9);
  }

  public void soml() throws ClientException {
    runCommand(8);
  }

  public void verify(String addr) throws ClientException {
    setTo(addr);
    runCommand(6);
  }


  /**
   * A null s sends nothing and reads the next reply, which is how the greeting is read. 1xx
   * replies and "2xx-" continuations read another line. A final 2xx or any 3xx returns, and
   * anything else throws 161 with the reply text. Example during EXPN: "250-a@x" and then "250
   * b@y" report "a@x" and "b@y" and then return.
   */
  public void sendCommand(String s) throws ClientException {
    if (s != null) {
      trace(0, s);
    }
    sendLine(s, "\r\n");
    boolean failed = false;
    while (true) {
      trace(1, super.response);
      int len = super.response.length();
      if (len > 0) {
        switch (super.response.charAt(0)) {
          case '1':
            break;

          case '2':
            if (len > 3) {
              if (command == 5) {
                notifyExpand(super.response.substring(4));
              }
              if (super.response.charAt(3) == '-') {
                break;
              }
            }
            return;

          case '3':
            return;

          default:
            failed = true;
            break;
        }
      } else {
        failed = true;
      }
      if (failed) {
        throw new ClientException(161, super.response);
      }
      readResponse();
    } 
  }

  /**
   * Example: "Ann <a@x>" gives "a@x". Text without '<' starts at 0, and a missing '>' runs to the
   * end, so "a@x" stays "a@x". The result is capped at 256 characters.
   */
  private String extractAddress(String s) {
    int left = s.indexOf('<') + 1;
    int right = s.indexOf('>');
    if (right == -1) {
      right = s.length();
    }
    if (right - left > 256) {
      right = left + 256;
    }
    return s.substring(left, right);
  }

  /**
   * Removing CR and LF keeps a field value from spilling into extra protocol lines.
   */
  private static String stripLineBreaks(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\r' && c != '\n') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Needs sender and to (codes 164 and 165). A rejected To or Cc address aborts the send, but a
   * rejected Bcc address is skipped, and Bcc never appears in the headers.
   */
  private void sendMessage(String s1)
    throws ClientException {
    if (sender.length() == 0) {
      throw new ClientException(164);
    }
    if (to.length() == 0) {
      throw new ClientException(165);
    }
    sendCommand("RSET");
    sendCommand(s1 + " FROM: <" + stripLineBreaks(extractAddress(sender)) + ">");
    for (TagTokenizer tokenizer = new TagTokenizer(to); tokenizer.hasMoreElements();) {
      Object s2 = tokenizer.nextElement();
      sendCommand("RCPT TO: <" + stripLineBreaks(String.valueOf(s2)) + ">");
    }

    for (TagTokenizer tokenizer1 = new TagTokenizer(cc); tokenizer1.hasMoreElements();) {
      Object s3 = tokenizer1.nextElement();
      sendCommand("RCPT TO: <" + stripLineBreaks(String.valueOf(s3)) + ">");
    }

    for (TagTokenizer tokenizer2 = new TagTokenizer(bcc); tokenizer2.hasMoreElements();) {
      Object s4 = tokenizer2.nextElement();
      try {
        sendCommand("RCPT TO: <" + stripLineBreaks(String.valueOf(s4)) + ">");
      } catch (ClientException clientexception) {
      }
    }

    sendCommand("DATA");
    StringBuffer _buf = new StringBuffer();
    _buf.append(codec.encodeHeaderForMode("To: " + stripLineBreaks(to), lineWidth) + "\r\n");
    _buf.append(codec.encodeHeaderForMode("From: " + stripLineBreaks(sender), lineWidth) + "\r\n");
    if (codec.getBodyCharset().length() > 0) {
      int ctPos = header.toLowerCase().indexOf("content-type:");
      // Adds Content-Type unless the custom header has one at the start of a line. Example: "X-N:
      // content-type: x\r\n" has ctPos 5, but lastIndexOf gives -1 and -1+2 is 1, not 5, so the
      // header is still added.
      if (ctPos == -1 || (ctPos > 0 && header.lastIndexOf("\r\n", ctPos) + 2 != ctPos)) {
        _buf.append(codec.encodeHeader("Content-Type: text/plain; charset=" + codec.getBodyCharset(), lineWidth) + "\r\n");
      }
    }
    if (subject.length() > 0) {
      _buf.append(codec.encodeHeaderForMode("Subject: " + stripLineBreaks(subject), lineWidth) + "\r\n");
    }
    if (replyTo.length() > 0) {
      _buf.append(codec.encodeHeaderForMode("Reply-To: " + stripLineBreaks(replyTo), lineWidth) + "\r\n");
    }
    if (date.length() > 0) {
      _buf.append(codec.encodeHeader("Date: " + stripLineBreaks(date), lineWidth) + "\r\n");
    }
    if (cc.length() > 0) {
      _buf.append(codec.encodeHeaderForMode("Cc: " + stripLineBreaks(cc), lineWidth) + "\r\n");
    }
    // normalizeHeaders guarantees header ends in exactly one CRLF. The next CRLF is the blank line that
    // ends the header section.
    if (header.length() > 0) {
_buf.append(header);
    }
    _buf.append("\r\n");
    writeString(_buf.toString());
    // The in-memory body and the bodyPath file can both be sent, in that order. Each is
    // dot-stuffed and resets fileOffset so transfer counts start from 0.
    byte _bodyBytes[] = getBodyBytes();
    if (_bodyBytes.length > 0) {
      super.fileOffset = 0;
      notifyStartTransfer();
      writeData(ByteCodec.dotStuff(new ByteBuffer().set(_bodyBytes)).toBytes(), 2);
      notifyEndTransfer();
    }
    if (super.bodyPath.length() > 0) {
      super.fileOffset = 0;
      notifyStartTransfer();
      sendFromPath(false, 2);
      notifyEndTransfer();
    }
    // The CRLF before "." ends the last body line, so the terminating dot stands on its own line.
    writeString("\r\n");
    sendCommand(".");
  }

  /**
   * Chooses the opening verb for the message; codes other than 3, 7, 8 and 9 do nothing.
   */
  private void dispatch(int aCommand)
    throws ClientException {
    switch (aCommand) {
      default:
        break;

      case 3: // '\003'
        sendMessage("MAIL");
        break;

      case 9: // '\t'
        sendMessage("SEND");
        break;

      case 8: // '\b'
        sendMessage("SOML");
        break;

      case 7: // '\007'
        sendMessage("SAML");
        break;
    }
  }

  private void expn()
    throws ClientException {
    sendCommand(codec.encodeHeaderForMode("EXPN " + stripLineBreaks(to), lineWidth));
  }

  private void vrfy()
    throws ClientException {
    sendCommand(codec.encodeHeaderForMode("VRFY " + stripLineBreaks(to), lineWidth));
    // After VRFY, to holds the server's final reply line rather than the address asked about.
    to = super.response;
  }

  /**
   * Also clears credentials and bodyPath; reset (code 4) runs only this and sends nothing.
   */
  private void clearFields() {
    authPassword = "";
    authUser = "";
    super.bodyPath = "";
    bodyText = "";
    bodyBytes = null;
    header = "";
    subject = "";
    date = "";
    replyTo = "";
    bcc = "";
    cc = "";
    to = "";
    sender = "";
  }

  /**
   * Does nothing when already connected. The blank test uses localHost before stripping, and the
   * system host name is used only when it is empty. Any failure after opening sends QUIT through
   * disconnectIfConnected and rethrows the original exception.
   */
  private void ensureConnected()
    throws ClientException {
    if (!isConnected()) {
      String _localHost = stripLineBreaks(localHost);
      if (localHost.length() == 0) {
        try {
          _localHost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException _ex) {
          throw new ClientException(_ex);
        }
      }
      trace(2, "Connecting to mail server.");
      greeted = false;
      openConnection();
      try {
        // The greeting is read here unless an SSL option is set and sslStartMode is 2.
        if (getSslOption().equals("") || super.sslStartMode != 2) {
          sendCommand(null);
        }
        boolean needHelo = true;
        if (useEhlo) {
          try {
            sendCommand("EHLO " + _localHost);
            needHelo = false;
          } catch (ClientException _ex) {
          }
        }
        if (needHelo) {
          sendCommand("HELO " + _localHost);
        }
        // AUTH LOGIN runs only when both user and password are non-empty; each is encoded by
        // DataCodec and sent as its own line, and sendCommand accepts the 3xx prompts.
        if (authUser.length() > 0 && authPassword.length() > 0) {
          sendCommand("AUTH LOGIN");
          DataCodec encoder = new DataCodec(null, lock);
          encoder.format = 1;
          encoder.setDecodedData(ByteCodec.encodeDefault(authUser));
          encoder.runAction(4);
          sendCommand(ByteCodec.decodeDefault(encoder.encodedData));
          encoder.setDecodedData(ByteCodec.encodeDefault(authPassword));
          encoder.runAction(4);
          sendCommand(ByteCodec.decodeDefault(encoder.encodedData));
        }
      } catch (ClientException ce) {
        try {
          disconnectIfConnected();
        } catch (ClientException _ex) {
        }
        throw ce;
      }
    }
  }

  /**
   * setConnected(false) runs in finally, so the client counts as disconnected even if QUIT fails.
   */
  private void disconnectIfConnected()
    throws ClientException {
    if (isConnected()) {
      try {
        trace(2, "Forcing disconnection from SMTP server.");
        sendCommand("QUIT");
      } finally {
        setConnected(false);
      }
    }
  }

  public void beginOperation() {
    super.resetState();
    codec.reset();
  }


  public void runCommand(int aCommand) throws ClientException {
    execute(aCommand);
  }

  /**
   * On the way out it frees the slot and rethrows any recorded error, including one set by another
   * thread while the command itself returned normally. Code 201 also drops the connection first.
   */
  private void execute(int aCommand) throws ClientException {
    if (aCommand == 0) {
      interrupt();
      return;
    }
    synchronized (lock) {
      // A second operation while one is running fails with 166. beginOperation also clears
      // error.
      if (command != 0) {
        throw new ClientException(166);
      }
      beginOperation();
      command = aCommand;
    }
    try {
      switch (aCommand) {
        case 1: // '\001'
          ensureConnected();
          break;

        case 2: // '\002'
          disconnectIfConnected();
          break;

        case 3: // '\003'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
          ensureConnected();
          dispatch(aCommand);
          break;

        case 5: // '\005'
          ensureConnected();
          expn();
          break;

        case 6: // '\006'
          ensureConnected();
          vrfy();
          break;

        // An empty rawCommand only makes sure the connection is open.
        case 10: // '\n'
          ensureConnected();
          if (rawCommand.length() > 0) {
            sendCommand(rawCommand);
          }
          break;

        case 4: // '\004'
          clearFields();
          break;
      }
    } catch (ClientException e) {
      if (error == null) {
        error = e;
      }
    } finally {
      synchronized (lock) {
        command = 0;
        if (error != null) {
          if (error.getCode() == 201) {
            try {
              changeConnection(false, 0L);
            } catch (ClientException e) {
            }
          }
          throw error;
        }
      }
    }
  }

  public int getState() {
    return command;
  }

  /**
   * The setters turn null into "" so later length checks never see null.
   */
  public void setAuthUser(String _v) {
    authUser = _v == null ? "" : _v;
  }

  public void setAuthPassword(String _v) {
    authPassword = _v == null ? "" : _v;
  }

  public String getHost() {
    return remoteHost;
  }

  public void setHost(String hostname)
    throws ClientException {
    try {
      setRemoteHost(hostname);
    } catch (ClientException e) {
      throw e;
    }
  }

  public int getPort() {
    return super.remotePort;
  }

  public void setPort(int _v)
    throws ClientException {
    setRemotePort(_v);
  }

  public void setSender(String _v) {
    sender = _v == null ? "" : _v;
  }

  public void setTo(String _v) {
    to = _v == null ? "" : _v;
  }

  public void setCc(String _v) {
    cc = _v == null ? "" : _v;
  }

  public void setBcc(String _v) {
    bcc = _v == null ? "" : _v;
  }

  public void setReplyTo(String _v) {
    replyTo = _v == null ? "" : _v;
  }

  public void setDate(String _v) {
    date = _v == null ? "" : _v;
  }

  public void setDateValue(String _v) {
    date = _v == null ? "" : _v;
  }

  /**
   * Returns the subject as encoded by the codec at lineWidth, not the text given to setSubject.
   */
  public String getSubject() {
    return codec.encodeHeaderForMode(subject, lineWidth);
  }

  public void setSubject(String _v) {
    subject = _v == null ? "" : _v;
  }

  public String getHeader() {
    return header;
  }

  public void setHeader(String _v) {
    // Stored cut to its first header block and ending in one CRLF, which sendMessage relies on.
    header = LineClient.normalizeHeaders(_v);
  }

  /**
   * Encoded once by codec and cached until setBodyText. An encoding failure gives an empty
   * body.
   */
  public byte[] getBodyBytes() {
    // Example: setBodyText("hi") clears the cache, and the next call encodes "hi" once.
    if (bodyBytes == null) {
      try {
        bodyBytes = codec.encode(bodyText);
      } catch (ClientException e) {
        bodyBytes = ComponentBase.EMPTY_BYTES;
      }
    }
    return bodyBytes;
  }

  public String getBodyText() {
    return ByteCodec.decodeDefault(getBodyBytes());
  }

  public void setBodyText(String _v)
    throws ClientException {
    bodyText = _v == null ? "" : _v;
    bodyBytes = null;
  }

  public void setLocalHost(String _v) throws ClientException {
    localHost = _v == null ? "" : _v;
  }

  public void setLineWidth(int _v) {
    // Negative widths are stored as 0.
    lineWidth = _v > 0 ? _v : 0;
  }

  /**
   * Runs the command immediately as code 10, so it throws 166 while another operation is running.
   */
  public void setRawCommand(String _v)
    throws ClientException {
    rawCommand = _v == null ? "" : _v;
    execute(10);
  }

  /**
   * The base call wakes waiters first; a connect failure is then reported to the listener as code
   * 162.
   */
  public void onConnected(ClientException _ex) {
    super.onConnected(_ex);
    if (_ex != null) {
      onError(new ClientException(162));
    } else {
      trace(2, "Connected.");
    }
  }

  public void onDisconnected(ClientException _ex) {
    super.onDisconnected(_ex);
    if (_ex != null) {
      onError(new ClientException(162));
    } else {
      trace(2, "Disonnected.");
    }
  }

  /**
   * Direction 0 is used for sent lines, 1 for received replies and 2 for status text; nothing is
   * traced once an error is recorded.
   */
  public void trace(int aDirection, String aData) {
    synchronized (lock) {
      if (error == null) {
        if (listener != null) {
          listener.firePITrail(aDirection, aData);
        }
      }
    }
  }

  public void notifyExpand(String mailAddress) {
    synchronized (lock) {
      if (error == null) {
        if (listener != null) {
          listener.fireExpand(mailAddress);
        }
      }
    }
  }

  public void notifyStartTransfer() {
    synchronized (lock) {
      if (error == null) {
        if (listener != null) {
          listener.fireStartTransfer();
        }
      }
    }
  }

  /**
   * Called through onDataSent with the running byte total for the current transfer.
   */
  public void notifyTransfer(int bytesTransferred, byte text[]) {
    if (error == null) {
      if (listener != null) {
        listener.fireTransfer(bytesTransferred);
      }
    }
  }

  public void notifyEndTransfer() {
    synchronized (lock) {
      if (error == null) {
        if (listener != null) {
          listener.fireEndTransfer();
        }
      }
    }
  }

  /**
   * Fires even when error is set.
   */
  public void onError(ClientException exception) {
    if (listener != null) {
      listener.fireError(exception.getCode(), exception.getMessage());
    }
  }
}
