package $core$teltetix$50$1074;

/**
 *  SNPP (Simple Network Paging Protocol) client for sending pages to an SNPP server.
 */

public class SnppClient extends LineClient {

  /**
   * Opcode in progress, 0 when idle. A second operation started while one runs fails with 323.
   */
  public int pendingOperation;

  public String pagerId;
  public String pageMessage;
  public String callId;
  private String pendingText;

  private SnppListener listener;


  public SnppClient(Object cL, Object tobj) {
	super(cL,tobj);
    listener = null;

    pendingOperation = 0;

    if (cL instanceof SnppListener)
    listener = (SnppListener)cL;

    setEol(ComponentBase.CRLF_BYTES);

    try {
      setRemotePort(444);
    }
    catch (ClientException e) {
    }
    resetFields();
	}

  /**
   * Connects to the SNPP server if not connected; sends CALL when a call id is set.
   */
  public void connect() throws ClientException {
    execute(1);
	}

  /**
   * Sends QUIT and closes the connection if connected.
   */
  public void disconnect() throws ClientException {
    execute(2);
	}

  /**
   * Clears the pager id, message, call id and pending text.
   */
  public void reset() throws ClientException {
    execute(4);
	}

  /**
   * Connects if needed and sends the page.
   */
  public void send() throws ClientException {
    execute(3);
	}

  /**
   * Writes Cmd followed by CRLF, then reads until a final reply. A null Cmd skips the trace;
   * ensureConnected passes null right after connecting.
   */
  public void sendCommand(String Cmd) throws ClientException {

    boolean bFailed = false;

    if (Cmd != null) {
      trace(0, Cmd);
    }

    sendLine(Cmd, "\r\n");

    // 1xx and 214 replies continue with more lines; 2xx, 3xx, 8xx and 9xx end the reply
    while (true) {
      trace(1, super.response);

      // An empty reply, or one starting with any other digit, fails with 321 carrying the reply
      // text.
      if (super.response.length() > 0) {

        switch (super.response.charAt(0)) {

          case '1':
            break;
          case '2':
            if (super.response.startsWith("214")) {
              break;
            }
            return;
          case '3':
          case '8':
          case '9':
            return;
          default:
            bFailed = true;
            break;
        }
      }
      else {
        bFailed = true;
      }

      if (bFailed) {
        throw new ClientException(321, super.response);
      }

      readResponse();

    }

  }

  private void sendPage() throws ClientException {
    // An empty pager id fails with 324 before anything is sent.
    if (pagerId.length() == 0) {
      throw new ClientException(324);
    }

    sendCommand("PAGE "+pagerId);
    // A message with a line break goes through DATA and ends with a line holding only ".". For
    // example, "a\nb" is written as "a\nb\r\n.\r\n".
    if (pageMessage.indexOf('\n') != -1) {
      sendCommand("DATA");
      sendCommand(pageMessage+"\r\n.");
    }
    else {
      sendCommand("MESS "+pageMessage);
    }
    sendCommand("SEND");
	}

  private void resetFields() {
    pagerId = "";
    pageMessage = "";
    callId = "";
    pendingText = "";
	}

  private void ensureConnected() throws ClientException {
    if (isConnected()) {
      return;
    }
    trace(2, "Connecting to SNPP server.");
    openConnection();

    // If the greeting or CALL fails, the connection is closed, close errors are dropped, and the
    // first error is rethrown.
    try {

      sendCommand(null);

      if (callId.length() > 0)
      sendCommand("CALL "+callId);

    }
    catch (ClientException e) {
      try {
        closeConnection();
      }
      catch (ClientException ignored) {
      }
      throw e;
    }
	}

  private void closeConnection() throws ClientException {

    if (!isConnected()) {
      return;
    }

    // The connected flag is cleared even when QUIT fails.
    try {
      trace(2, "Forcing disconnection from SNPP server.");
      sendCommand("QUIT");
    }
    finally {
      setConnected( false);
    }
	}

  public void execute(int opcode) throws ClientException {

    runOperation(opcode);
	}

  private void runOperation(int opcode) throws ClientException {

    // Opcode 0 clears data without taking the lock or checking for a running operation.
    if (opcode == 0) {
      interrupt();
      return;
	}
    
    synchronized (lock) {
      if (pendingOperation != 0) {
        throw new ClientException(323);
      }
      resetState();
      pendingOperation = opcode;
    }

    try {
      try {
        // Unknown opcodes do nothing and raise no error.
        switch (opcode) {

          case 1:
            ensureConnected();
            break;
          case 2:
            closeConnection();
            break;
          case 4:
            resetFields();
            break;
          case 3:
            ensureConnected();
            sendPage();
            break;
          case 5:
            if (pendingText.length() > 0)
            sendCommand(pendingText);
            break;
        }
      }
      catch (ClientException e) {
        // An error already recorded during the operation is kept in place of e.
        if (error == null) {
          error = e;
        }
      }

    }
    finally {

      // pendingOperation is released before the error is thrown. Code 201 also shuts the
      // connection down first.
      synchronized (lock) {
        pendingOperation = 0;
        if (error != null) {
          if (error.getCode() == 201) {
            try {
              changeConnection(false, 0L);
            }
            catch (ClientException ignored) {
            }
          }
          throw error;
        }
      }

    }
	}

  /**
   * Returns the SNPP server's host.
   */
  public String getLastResponse() {
    return super.remoteHost;
  }

  public void open(String host) throws ClientException {
    try {
      setRemoteHost(host);
    }
    catch (ClientException e) {
      throw e;
    }
	}

  public int getStatus() {
    return super.remotePort;
  }

  public void setPort(int value) throws ClientException {
    setRemotePort(value);
  }

  /**
   * The pager's ID, sent with the PAGE command.
   */
  public void setPagerId(String pId) {
    pagerId = (pId != null) ? pId : "";
    return;
  }

  /**
   * The contents of the page to send.
   *
   *    A message containing a line break is sent with the SNPP 'DATA' command,
   *    otherwise a single line of text is sent with the 'MESS' command.
   */
  public void setMessage(String message) {
    pageMessage = (message != null) ? message : "";
    return;
  }

  /**
   * Optional call identifier, sent with the CALL command after connecting.
   */
  public void setCallId(String cId) {
    callId = (cId != null) ? cId : "";
    return;
  }

  /**
   * The text to send to the server.
   *
   * @param txt <p>Text to send to the server.</p>
   */
  public void sendText(String txt) throws ClientException {
    pendingText = (txt != null) ? txt : "";
    runOperation(5);
	}

  @Override
  public void onConnected(ClientException e) {

    super.onConnected(e);

    // Any connect error is reported as 322; the original error goes only to super.
    if (e == null) {
      trace(2, "Connected.");
    }
    else {
      reportError(new ClientException(322));
    }
  }

  @Override
  public void onDisconnected(ClientException e) {

    super.onDisconnected(e);

    if (e == null) {
      trace(2, "Disconnected.");
    }
    else {
      reportError(new ClientException(322));
    }
  }

  public void trace(int trailType, String msg) {

    if (listener != null) {
      listener.firePITrail(trailType, msg);
    }
  }

  public void reportError(ClientException e) {

    if (listener != null) {
      listener.fireError(e.getCode(), e.getMessage());
    }
  }

}
