/*
 * Runs FTP commands over a line-based control connection: each public command passes an operation
 * code to doOperation, which guards it under lock, connects and logs in on demand, dispatches it
 * and rethrows the first recorded error. sendCommand writes one command and reads replies until a
 * final one. Transfers and listings first open a data connection, passive from the PASV reply or
 * active through PORT and an accepted socket, and hand it to a DirListingHandler. They then read
 * the closing reply. Listener events are forwarded only while no error is held.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class FtpClient extends LineClient 
{
  private String siteCommand = "";

  /**
   * Set by passive or port for one transfer and cleared in that transfer's finally block;
   * setTimeout and interrupt forward to it while it is set.
   */
  private DirListingHandler dataChannel; // data connection
  
  /**
   * Code of the operation in progress, 0 when idle; doOperation restores the previous value when
   * an operation ends.
   */
  public int operation = 0;

  /**
   * 1 sends TYPE A and 2 sends TYPE I; store passes whether it is 1 to sendFile.
   */
  public int transferType = 0;
  
  /**
   * Unless it is "0", passive and port send REST with it before the command for getFile and
   * putFile, and retrieve and store parse it into the data channel.
   */
  public String restartOffset = "0";

  public boolean passive = false;

  public String userName;

  public String password;

  /**
   * The remote directory set with CWD and read back with PWD.
   */
  private String directory;

  /**
   * The remote file used by the transfer, delete, rename, directory and
   * listing commands.
   */
  public String fileName;
  
  /**
   * The new name sent with RNTO.
   */
  public String renameTarget;

  private FtpListener listener = null;

  public FtpClient(Object listener, Object lock)
  {
    super(listener, lock);

    if (listener instanceof FtpListener)
      this.listener = (FtpListener)listener;

    try
    {
      // Port 990 when the listener implements AuthListener, 21 otherwise; a failure to set it is
      // ignored.
      setRemotePort(listener instanceof AuthListener ? 990 : 21);
    }
    catch (ClientException ex)
    {
    }

    clearStrings();
    setEol(ComponentBase.CRLF_BYTES);
    defaultPort = 21;

  }

  /**
   * Judges each server line before TLS starts: a continuation line (fourth character '-') is
   * skipped, the 220 greeting puts AUTH SSL into output[0], and a 234 reply returns true. Any
   * other reply records a ClientException unless one is already held. For "220-Hello" followed by
   * "220 Ready", only the second line sends AUTH SSL.
   */
  public boolean handleStartTls(byte[] msg, boolean ssl, byte[][] output)
  {
    String s = ByteCodec.decodeDefault(msg);

    if (s.length() > 3 && s.charAt(3) == '-')
    {
      return false;
    }

    if (s.startsWith("220"))
    {
      byte[] b = ByteCodec.encodeAscii("AUTH SSL\r\n");
      output[0] = b;
    }
    else if(s.startsWith("234"))
    {
      return true;
    }
    else if(error == null)
    {
      error = new ClientException(141, s);
    }
    return false;
  }

  public void abort() throws ClientException
  {
    executeOperation(1);
  }

  public void appendFile() throws ClientException
  {
    executeOperation(12);
  }

  public void deleteFile() throws ClientException
  {
    executeOperation(6);
  }


  public void getFile() throws ClientException
  {
    executeOperation(4);
  }


  /**
   * Operation 0 sends no command; doOperation only interrupts the control and data connections.
   */
  public void disconnect() throws ClientException
  {
    executeOperation(0);
  }


  public void nameList() throws ClientException
  {
    executeOperation(8);
  }


  public void list() throws ClientException
  {
    executeOperation(9);
  }


  public void quit() throws ClientException
  {
    executeOperation(3);
  }


  public void connect() throws ClientException
  {
    executeOperation(2);
  }


  public void makeDirectory() throws ClientException
  {
    executeOperation(10);
  }


  public void removeDirectory() throws ClientException
  {
    executeOperation(11);
  }


  public void rename() throws ClientException
  {
    executeOperation(7);
  }


  public void storeUnique() throws ClientException
  {
    executeOperation(13);
  }


  public void putFile() throws ClientException
  {
    executeOperation(5);
  }

  public void setTimeout(int s)
  {
    synchronized (lock)
    {
      if(dataChannel != null)
      {
        dataChannel.setTimeout(s);
      }
      super.setTimeout(s);

    }
  }


  private void clearStrings()
  {
    renameTarget = "";
    fileName = "";
    directory = "";
    filePath = "";
    password = "";
    userName = "";
  }


  /**
   * Sends command, then inspects response and calls readResponse until a final reply arrives. 1xx
   * lines are preliminary and 2xx and 3xx return, while short, malformed, 4xx or 5xx replies throw
   * ClientException with the reply text. Callers pass null after a transfer to process its closing
   * reply, and no trail event is fired for it.
   */
  private void sendCommand(String command) throws ClientException
  {
    if (command != null)
    {
      firePITrail(0, command);
    }

    sendLine(command, "\r\n");

    boolean fail = false;
    // code of a multi-line reply whose closing line is still awaited
    String stopReply = "";

    while (true)
    {
      firePITrail(1, response);

      // Inside a multi-line reply, lines are skipped until one starts with the opening code:
      // "230-Welcome" sets stopReply to 230, and "230 Done" clears it and is then judged as a
      // normal reply.
      if (stopReply.length() > 0)
      {
        if (response.startsWith(stopReply))
        {
          stopReply = "";
        }
      }

      if (stopReply.length() == 0)
      {

        if (response.length() < 4)
        {
          fail = true;
        }
        else if (response.charAt(3) == '-')
        {
          try
          {
            // Only a numeric three-character prefix opens a multi-line reply; any other prefix
            // fails.
            Integer.parseInt(response.substring(0, 3));
            stopReply = response.substring(0, 3);
          }
          catch (NumberFormatException e)
          {
            fail = true;
          }
        }
        else
        {
          switch (response.charAt(0))
          {
            case '1':
              break;
            case '2':
            case '3':
              return;
            case '4':
              // A 426 reply to ABOR is read past; any other 4xx reply falls through to failure.
              if (command != null)
              {
                if (command.equalsIgnoreCase("ABOR") &&
                    response.startsWith("426"))
                {
                  break;
                }
              }
            default:
              fail = true;
              break;
          }
        }
      }

      if (fail)
      {
        throw new ClientException(141, response);
      }

      readResponse();
    }
  }


  public void setUserName(String un)
  {
    userName = (un != null) ? un : "";
  }


  public void setPassword(String pw)
  {
    password = (pw != null) ? pw : "";
  }

  public void setDirectory(String dir) throws ClientException
  {
    synchronized (lock)
    {
      directory = (dir != null) ? dir : "";

      if (isConnected())
      {
        // Changes directory on the server at once only when connected; otherwise only the stored
        // value changes.
        doOperation(16);
      }
    }
  }

  public String getCurrentDirectory()
  {
    synchronized (lock)
    {
      if (isConnected())
      {
        try
        {
          // Parses the PWD reply: for 257 "/home" the path starts at index 5 and ends at the next
          // quote, giving /home. A failed command or parse leaves the directory empty.
          doOperation(17);
          int index = response.indexOf("\"", 5);
          directory = response.substring(5, index);
        }
        catch (Exception e)
        {
          directory = "";
        }
      }
      return directory;
    }
  }


  public void setFileName(String filePath)
  {
    fileName = (filePath != null) ? filePath : "";
  }


  public void setRenameTarget(String rt)
  {
    renameTarget = (rt != null) ? rt : "";
  }


  public void setTransferType(int type) throws ClientException
  {
    synchronized (lock)
    {
      if (isConnected())
      {
        // Sends TYPE only while connected, and login reapplies the stored type. Operations 14 and
        // 15 are allowed while another operation runs, so listDirectory can switch type during a
        // listing.
        if (type == 1)
        {
          doOperation(14);
        }
        else if (type == 2)
        {
          doOperation(15);
        }
      }
      transferType = type;
    }
  }


  public void setRestartOffset(String offset)
  {
    restartOffset = (offset != null && offset.length() != 0) ? offset : "0";
  }


  /**
   * Sends PASV and reads the address inside the parentheses: (h1,h2,h3,h4,19,137) gives host
   * h1.h2.h3.h4 and port 19 * 256 + 137 = 5001. Missing parentheses, fewer than six fields or a
   * non-numeric port throws ClientException.
   */
  private void passive(String command) throws ClientException
  {
    sendCommand("PASV");

    int index1 = response.indexOf("(");
    int index2 = 0;

    if (index1 != -1)
    {
      index2 = response.indexOf(")", index1);
    }

    if (index1 != -1 && index2 != -1)
    {

    }
    else
    {
      throw new ClientException(141);
    }

    String addresspart = response.substring(index1 + 1, index2);
    StringTokenizer st = new StringTokenizer(addresspart, ",");

    if (st.countTokens() < 6)
    {
      throw new ClientException(141);
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < 3; i++)
    {
      sb.append(st.nextToken()).append(".");
    }

    sb.append(st.nextToken());

    String host = sb.toString();

    int port;

    try
    {
      port = Integer.parseInt(st.nextToken()) * 256 +
           Integer.parseInt(st.nextToken());
    }
    catch (NumberFormatException e)
    {
      throw new ClientException(141);
    }

    // The data connection copies the control connection's SSL, buffer size and connect timeout,
    // and copies the firewall settings only when a firewall host is set.
    dataChannel = new DirListingHandler(this, lock);
    dataChannel.setSslAccept(getSslAccept());
    dataChannel.setSslOption(getSslOption());
    dataChannel.setRemoteHost(host);
    dataChannel.setRemotePort(port);
    dataChannel.setInputBufferSize(getInputBufferSize());
    dataChannel.setConnectTimeout(connectTimeout);
     
    if (!(getFirewallHost().equals("")))
    {
       dataChannel.setFirewallHost(getFirewallHost());
       dataChannel.setFirewallPort(getFirewallPort());
       dataChannel.setFirewallUser(getFirewallUser());
       dataChannel.setFirewallPassword(getFirewallPassword());
       dataChannel.setFirewallType(getFirewallType());
     }

    if (operation == 5 || operation == 4)
    {
      if (!restartOffset.equals("0"))
      {
        sendCommand("REST " + restartOffset);
      }
    }

    // The data connection is opened before the command is sent. A reply starting with 5 fails the
    // transfer; any other reply is accepted without waiting for a final one.
    dataChannel.openConnection();
    writeString(command + "\r\n");
    firePITrail(0, command);
    readResponse();
    firePITrail(1, response);

    if (response.startsWith("5"))
    {
      throw new ClientException(142, response);
    }
  }

  private void port(String command) throws ClientException
  {
    ServerSocket serverSocket = null;

    try
    {
      // Listens on an ephemeral port at the local host address and announces it with PORT as the
      // address parts followed by the port's high and low bytes; local port 5001 ends in 19,137.
      InetAddress address = InetAddress.getByName(getLocalHostName());
      serverSocket =
           new ServerSocket(0, 50, address);
      // The 100 ms accept timeout lets the loop recheck the connection and error state between
      // tries; the timeout is an InterruptedIOException, which just loops.
      serverSocket.setSoTimeout(100);

      StringBuffer sb = new StringBuffer();
      StringTokenizer st = new StringTokenizer(address.
                                               getHostAddress(), ".");

      while (st.hasMoreTokens())
      {
        sb.append(st.nextToken() + ",");
      }

      int localPort = serverSocket.getLocalPort();
      sb.append(localPort / 256).append(",").append(localPort % 256);

      sendCommand("PORT " + sb.toString());

      if (operation == 5 || operation == 4)
      {
        if (!restartOffset.equals("0"))
        {
          sendCommand("REST " + restartOffset);
        }
      }

      writeString(command + "\r\n");
      firePITrail(0, command);
      readResponse();
      firePITrail(1, response);

      if (response.startsWith("5"))
      {
        throw new ClientException(142, response);
      }

      while (isConnected() && error == null)
      {
        try
        {

          Socket socket = serverSocket.accept();
          dataChannel = new DirListingHandler(this, socket, lock);
          dataChannel.setSslAccept(getSslAccept());
          dataChannel.setAcceptData(false);
          // The accepted socket is already connected, so the handler is marked connected instead
          // of opening a connection.
          dataChannel.setConnected(true);
          break;
        }
        catch (InterruptedIOException e)
        {
        }
        catch (IOException e)
        {
          throw new ClientException(142);
        }
      }
    }
    catch (IOException e)
    {
      throw new ClientException(142);
    }
    finally
    {
      if (serverSocket != null)
      {
        try
        {
          serverSocket.close();
        }
        catch (IOException e)
        {

        }
      }
    }
  }

  private void openDataConnection(String command) throws ClientException
  {
    if (passive)
    {
      passive(command);
    }
    else
    {
      port(command);
    }
  }

  private void retrieve() throws ClientException
  {
    if (fileName.length() == 0)
    {
      throw new ClientException(146);
    }

    openDataConnection("RETR " + fileName);
    dataChannel.filePath = filePath;

    try 
    {
     
      // The transfer byte count starts at the restart offset; an unparseable offset leaves it
      // unchanged.
      dataChannel.byteCount = Integer.parseInt(restartOffset);
        
    } 
    catch(Exception e) 
    {
    }
    
    boolean received = false;
    try
    {
      dataChannel.setChunkSize(20000);
      dataChannel.setInputBufferSize(20000);
      dataChannel.receiveData();
      received = true;
    }
    finally
    {
      try
      {
        if (dataChannel != null)
        {
          dataChannel.setConnected(false);
        }
        // A failed transfer's closing reply is read too; the transfer's error is the one thrown.
        if (!received)
        {
          sendCommand(null);
        }
      }
      catch (ClientException e)
      {

      }
      
      dataChannel = null;
    }

    // Reads the closing reply after a successful receive; after a failure the exception has
    // already left the method.
    sendCommand(null);
  }


  private void store(int operation) throws ClientException
  {
    String command = null;

    // STOU needs no file name; STOR and APPE require one and throw ClientException when it is
    // empty.
    if (operation == 13)
    {
      command = "STOU";
    }
    else if (fileName.length() == 0)
    {
      throw new ClientException(146);
    }
    else if (operation == 5)
    {
      command = "STOR " + fileName;
    }
    else if (operation == 12)
    {
      command = "APPE " + fileName;
    }

    openDataConnection(command);

    dataChannel.filePath = filePath;
    try 
    {
    
      dataChannel.fileOffset = Integer.parseInt(restartOffset);
   
    } 
    catch(Exception e) 
    {
    }

    fireStartTransfer();
    boolean sent = false;

    try
    {
      dataChannel.setOutputBufferSize(20000);
      dataChannel.sendFile(2, 
        transferType ==1);
      sent = true;
    }
    catch (ClientException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        dataChannel.setConnected(false);
        // A failed transfer's closing reply is read too; the transfer's error is the one thrown.
        if (!sent)
        {
          sendCommand(null);
        }
      }
      catch (ClientException e)
      {

      }
      dataChannel = null;
    }

    sendCommand(null);

    fireEndTransfer();
  }

  private void listDirectory(int listType) throws ClientException
  {
    // Listings run in TYPE A: type 2 is switched to 1 here and restored in the finally block, even
    // when the listing fails.
    boolean typeChanged = (transferType == 2);

    try
    {
      if (typeChanged)
      {
        setTransferType(1);
      }

      switch (listType)
      {
        case 8:
        {
          String currentDir =
               (fileName.length() > 0) ? " " + fileName : "";
          // fileName is an optional argument to NLST or LIST; the handler receives 2 for NLST and
          // 3 for LIST.
          openDataConnection("NLST" + currentDir);
          dataChannel.receiveListing(2);
          break;
        }
        case 9:
        {
          String currentDir =
               (fileName.length() > 0) ? " " + fileName : "";
          openDataConnection("LIST" + currentDir);
          dataChannel.receiveListing(3);
          break;
        }
      }
    }
    finally
    {
      if (typeChanged)
      {
        setTransferType(2);
      }

      try
      {
        if (dataChannel != null)
        {
          dataChannel.setConnected(false);
        }
      }
      catch (ClientException e)
      {
      }

      dataChannel = null;
    }

    sendCommand(null);
  }

  private void login() throws ClientException
  {
    if (!isConnected())
    {
      firePITrail(2, "Connecting to FTP server.");
      openConnection();

      // The server greeting is read here unless an SSL option is set and sslStartMode is 2.
      if (getSslOption().equals("") || sslStartMode != 2)
      {
        sendCommand(null);
      }
    }

    // USER and PASS are sent only when set, and the stored transfer type is then reapplied.
    if (userName.length() > 0)
    {
      sendCommand("USER " + userName);
    }

    if (password.length() > 0)
    {
      sendCommand("PASS " + password);
    }

    setTransferType(transferType);
  }

  private void logout() throws ClientException
  {
    if (isConnected())
    {
      try
      {
        firePITrail(2, "Forcing disconnection from FTP server.");
        sendCommand("QUIT");
      }
      finally
      {
        // The connection is marked closed even when QUIT fails.
        setConnected(false);
      }
    }
  }

  public void setSiteCommand(String site) throws ClientException
  {
    siteCommand = (site != null) ? site : "";
    // Runs at once, connecting and logging in first when needed.
    doOperation(18);
  }

  public void interrupt()
  {
    synchronized (lock)
    {
      super.interrupt();
      
      if (dataChannel != null)
      {
        dataChannel.interrupt();
      }
    }
  }


  public void executeOperation(int operation) throws ClientException
  {
    doOperation(operation);
  }

  private void doOperation(int op) throws ClientException
  {
    // Operation 0 skips the busy check and returns at once, so it works while another operation is
    // in progress.
    if (op == 0)
    {
      interrupt();
      return;
    }

    int oldOp = operation;

    synchronized (lock)
    {
      // A new operation is refused while one runs, except the TYPE changes 14 and 15 that listings
      // issue internally.
      if (operation != 0 &&
          op != 14 && op != 15)
      {
        throw new ClientException(143);
      }

      resetState();

      // Any operation except connect or quit connects first through a nested doOperation(2), which
      // restores operation before this one is set; getFile on a closed connection logs in, then
      // retrieves.
      if (!isConnected() && op != 2 &&
          op != 3)
      {
        doOperation(2);
      }

      operation = op;
    }

    try
    {
      switch (op)
      {
        case 2:
          login();
          break;

        case 3:
          logout();
          break;

        case 1:
          sendCommand("ABOR");
          break;

        case 5:
        case 12:
        case 13:
          store(op);
          break;

        case 4:
          retrieve();
          break;

        case 6:
          sendCommand("DELE " + fileName);
          break;

        case 7:
          sendCommand("RNFR " + fileName);
          sendCommand("RNTO " + renameTarget);
          break;

        case 8:
        case 9:
          listDirectory(op);
          break;

        case 10:
          sendCommand("MKD " + fileName);
          break;

        case 11:
          sendCommand("RMD " + fileName);
          break;

        case 16:
          if (directory.equals(".."))
          {
            sendCommand("CDUP");
          }
          else
          {
            sendCommand("CWD " + directory);
          }
          break;
        case 17:
          sendCommand("PWD");
          break;

        case 18:
          sendCommand(siteCommand);
          break;

        case 14:
          sendCommand("TYPE A");
          break;

        case 15:
          sendCommand("TYPE I");
          break;
      }
    }
    catch (ClientException e)
    {
      // Only the first error is kept; the finally block throws it after restoring the previous
      // operation.
      if (error == null)
      {
        error = e;
      }
    }
    finally
    {
      synchronized (lock)
      {
        operation = oldOp;

        if (error != null)
        {
          // For error code 201 the connection is dropped before the error is thrown.
          if (error.getCode() == 201)
          {
            try
            {
              changeConnection(false, 0L);
            }
            catch (ClientException ex)
            {
            }
          }

          throw error;
        }
      }
    }
  }

  /**
   * Callers here pass 0 for commands sent, 1 for server replies and 2 for status text.
   */
  public void firePITrail(int direction, String message)
  {
    synchronized (lock)
    {
      if (error == null)
      {
        if (listener != null)
        {
          listener.firePITrail(direction, message);
        }
      }
    }
  }

  public void fireStartTransfer()
  {
    synchronized (lock)
    {
      if (error == null)
      {
        if (listener != null)
        {
          listener.fireStartTransfer();
        }
      }
    }
  }

  /**
   * Unlike the start and end events, this is forwarded without taking lock.
   */
  public void transferred(int numBytes, byte[] text)
  {
    if (error == null)
    {
      if (listener != null)
      {
        listener.fireTransfer(numBytes, text);
      }
    }
  }

  public void fireEndTransfer()
  {
    synchronized (lock)
    {
      if (error == null)
      {
        if (listener != null)
        {
          listener.fireEndTransfer();
        }
      }
    }
  }


  public void dirListEntry(
    String direntry, String infoStr, boolean isDir, int size, String date)
  {
    if (error == null)
    {
      if (listener != null)
      {
        listener.fireDirList(direntry, infoStr, isDir, size, date);
      }
    }
  }

  /**
   * A null exception is reported as code 0 with the message OK.
   */
  public void errorOccurred(ClientException ex)
  {
    if (error == null)
    {
      if (listener != null)
      {
        if (ex != null)
        {
          listener.fireError(ex.getCode(), ex.getMessage());
        }
        else
        {
          listener.fireError(0, "OK");
        }
      }
    }
  }
}
