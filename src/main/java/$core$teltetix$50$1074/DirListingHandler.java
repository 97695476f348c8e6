package $core$teltetix$50$1074;

import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Data-connection handler for an FtpClient; state picks how received data is used: 1 passes
 * transfer bytes on, 2 reports each raw line, 3 parses each line as a listing entry.
 */
public class DirListingHandler extends LineClient {

  private int state = 0;
  private FtpClient client;

  private boolean hasPending;
  public int byteCount;

  public DirListingHandler(FtpClient client, Object callback) throws ClientException {
    super(null, callback);
    this.client = client;
    setSslOption(client.getSslOption());
  }

  public DirListingHandler(FtpClient client, Socket s, Object callback) throws ClientException {
    super(null, s, callback);
    this.client = client;
    setSslOption(client.getSslOption());
  }

  /** The data connection goes to the address the server gave; the certificate is the server's. */
  public String getSslHost() {
    return client.getRemoteHost();
  }

  /**
   * The start is reported, the data is drained until the server closes the data connection, and
   * the end is reported; the caller then reads the control reply.
   */
  private void finishCommand() throws ClientException {
    client.fireStartTransfer();
    setAcceptData(true);
    awaitClose();
  }

  public void receiveData() throws ClientException {
    // A non-empty local target sends received data to the local file, and the client gets only the
    // byte counts.
    hasPending = super.filePath.length() != 0;
    if (hasPending) openFile();
    // Counting starts at byteCount, so a preset value carries on into this transfer.
    if (hasPending) truncate((long) byteCount);
    state = 1;

    // Transfer type 1 splits on CRLF; any other type uses no delimiter.
    setEol(client.transferType == 1 ? ComponentBase.CRLF_BYTES : ComponentBase.EMPTY_BYTES);
    finishCommand();
    closeFile();
  }

  public void receiveListing(int mode) throws ClientException {
    state = mode;
    setEol(ComponentBase.CRLF_BYTES);
    finishCommand();
  }

  public void awaitClose() throws ClientException {
    super.waitUntilIdle();
    client.fireEndTransfer();
  }

  public void onDataIn(byte[] text, boolean eof) {
    switch (state) {
    case 1:
      // At eof the count also includes the CRLF length, so the total is CRLF bytes above the
      // received data.
      byteCount += text.length;
      try {
        if (hasPending) {
          writeToFile(text, eof ? ComponentBase.LINE_SEPARATOR_BYTES : ComponentBase.EMPTY_BYTES);
          if (eof) byteCount += ComponentBase.CRLF_BYTES.length;
          client.transferred(byteCount,ComponentBase.EMPTY_BYTES);
        } else {
          client.transferred(byteCount, text);
          if (eof) {
            byteCount += ComponentBase.CRLF_BYTES.length;
            client.transferred(byteCount, ComponentBase.CRLF_BYTES);
          }
        }
      } catch (ClientException e) {
        // A write failure is reported once and the data channel is closed; an error while closing
        // is ignored.
        client.errorOccurred(e);
        try {
          changeConnection(false, 0);
        } catch (ClientException e2) {
        }
      }
      break;
    case 2:
      client.dirListEntry(ByteCodec.decodeDefault(text),"",false,0,"");
      break;
    case 3:
      parseListLine(ByteCodec.decodeDefault(text));
      break;
    }
  }

  /**
   * A line starting with a digit is read as DOS dir format, anything else as Unix ls -l. Any parse
   * failure is swallowed, and the raw line is still reported with whatever fields were filled; an
   * empty line reports only the raw line.
   */
  public void parseListLine(String line) {

    /* Ignore the Total line */
    if (line.startsWith("total")) return;

    String name = "", date = "";
    boolean isDirectory = false;
    int size = 0;

    try {

      /* The line is either in DOS dir format or in Unix ls -l format. */
      StringTokenizer parts = new StringTokenizer(line);
      char firstChar = line.charAt(0);
      if ((firstChar >= '0') && (firstChar <= '9')) {
        /* DOS format */
        date = parts.nextToken();
        date = date + " " + parts.nextToken();
        String next = parts.nextToken();
        isDirectory = next.equalsIgnoreCase("<DIR>");
        if (!isDirectory) {
          StringBuffer sb = new StringBuffer();;
          // Only digits are kept, so "1,234" gives 1234. A size above Integer.MAX_VALUE or with no
          // digits throws, leaving the name empty.
          for (int i = 0, il = next.length(); i < il; i++) {
            char c = next.charAt(i);
            if ((c >= '0') && (c <= '9')) sb.append(c);
          }
          size = Integer.parseInt(sb.toString());
        }
      }
      else {
        /* UNIX format
         * Example: -r-xr-xr-x 1 user group 44444 Oct 21 15:29 filename.txt
         * Example: lrw-rw-rw- 1 user group 11 Jan 27 11:33 link_file -> linked_file.txt
         */
        isDirectory = (firstChar == 'd');
        parts.nextToken(); // permissions
        parts.nextToken(); // links
        parts.nextToken(); // user
        // A numeric fourth token is the size, or a numeric group when a number follows; otherwise
        // that token is the group and the size comes next.
        String next = parts.nextToken();
        try {
          /* Numeric, so take it as the size. */
          size = Integer.parseInt(next);
          date = parts.nextToken();
          try {
            /* A further numeric field is the size; the first was the group. */
            size = Integer.parseInt(date);
            date = parts.nextToken();
          } catch (Exception e) {
          }
        }
        catch (Exception e) {
          /* Not numeric, so it was the group field. Get the size as next. */
          try {
            size = Integer.parseInt(parts.nextToken());
          } catch (Exception e1) {
          }
          date = parts.nextToken();
        }
        // Builds a date such as "Oct 21 15:29" or "Jan 27 2004".
        date += " " + parts.nextToken();  // day
        date += " " + parts.nextToken();  // time or year
      }

      /* may have spaces in the name */
      StringBuffer sb = new StringBuffer(parts.nextToken());
      try {
        // An empty delimiter set returns the rest of the line, leading space included. "link_file
        // -> linked_file.txt" and names with inner spaces are kept whole.
        sb.append(parts.nextToken(""));
      } catch (NoSuchElementException e) {
      }
      name = sb.toString();
    }
    catch (Exception ignore) {
    }

    client.dirListEntry(line,name,isDirectory,size,date);
  }

  /**
   * Only the count is forwarded, never the data.
   */
  public void notifyTransfer(int bytesRead, byte[] text) {
    client.transferred(bytesRead, ComponentBase.EMPTY_BYTES);
  }

  public void handleCallback(Object chain, String subject, String issuer,
                String status, boolean[] accept) {
    accept[0] = true;
  }

  public void notifyMessage(String message) {
    client.notifyMessage("[DI] "+message);
  }
}
