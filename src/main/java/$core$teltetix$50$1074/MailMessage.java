/*
 * Sends a mail through the inherited SMTP client. Without attachments it sends plain text from
 * part 0; with attachments it sends a MIME message built in a file from the dispatcher. The parts
 * live in a MimeMessage: part 0 is the body set by setBody, and later parts are files added by
 * addPart. send runs the transfer under a state flag and throws the first error only after
 * cleanup. The notify and trace methods forward events to an EventSink when one was given.
 */
package $core$teltetix$50$1074;

import java.io.File;

public class MailMessage extends SmtpClient {

  private EventSink listener;
  private int state = 0;
  private MimeMessage mimePart;
  private String otherHeaders = "";


  public MailMessage(Object listener, Object component) {
    super(listener, component);

    if (listener instanceof EventSink) {
      this.listener = (EventSink) listener;
    }

    mimePart = new MimeMessage(null, component);

    try {
      // Starts with a single part, the body.
      selectPart(0);
    } catch (ClientException ex) {
    }
  }

  public void addPart(String fileName) throws ClientException {
    // With only the body present, getLastPartIndex is 0, so the first file becomes part 1 and the
    // part count grows to 2.
    int newPart = getLastPartIndex() + 1;

    selectPart(newPart);
    setPartFile(newPart, fileName);
  }

  public void send() throws ClientException {
    setState(1);
  }

  public void stop() throws ClientException {
    setState(0);
  }

  public int getState() {
    return state;
  }

  public void setState(int state) throws ClientException {
    applyState(state);
  }

  private void applyState(int newState) throws ClientException {
    if (newState == 0) {
      interrupt();
    } else if (newState == 1) {
      File file = null;
      ClientException pendingError;
      synchronized (lock) {
        if (state != 0) {
          // A second send while one is running fails with error 166.
          throw new ClientException(166);
        }
        beginOperation();
        state = newState;
      }
      try {
        if (getLastPartIndex() > 0) { // mime encoded message (attachments)
          file = dispatcher.getFile();

          // The path of the file from the dispatcher is handed to the MimeMessage before
          // perform(3). That file then becomes the SMTP body path, after a short preamble.
          mimePart.setBody(ByteCodec.encodeDefault(file.getAbsolutePath()));
          mimePart.perform(3);
          super.setHeader(getOtherHeaders() + mimePart.getHeaders());
          super.setBodyText("\r\nThis is a message encoded in MIME format.\r\n\r\n");
          setBodyPath(file.getAbsolutePath());
        } else { // normal text message
          super.setBodyText(getMessageText());
          super.setBodyPath("");
          super.setHeader(getOtherHeaders());
        }
        super.runCommand(3);
      } catch (ClientException ex) {
        if (error == null) {
          error = ex;
        }
      } finally {
        // Keeps the first error so a failure in super.runCommand(2) cannot replace it.
        pendingError = error;
        try {
          super.runCommand(2);
        } catch (ClientException ex) {
          if (error == null) {
            error = ex;
          }
        }
        if (pendingError != null) {
          error = pendingError;
        }

        try {
          if (file != null) {
            file.delete();
          }
        } catch (SecurityException ex) {
          if (error == null) {
            error = new ClientException(304);
          }
        }

        synchronized (lock) {
          // State returns to 0 on every path, so a later send is accepted.
          state = 0;

          if (error != null) {
            throw error;
          }
        }
      }
    }
  }

  public String getOtherHeaders() {
    return otherHeaders;
  }

  public void setOtherHeaders(String headers) {
    otherHeaders = LineClient.normalizeHeaders(headers);
  }

  public int getLastPartIndex() {
    return mimePart.partCount - 1;
  }

  public void selectPart(int index) throws ClientException {
    // Index 2 gives three parts; any negative index gives one.
    mimePart.setPartCount( (index > -1) ? index + 1 : 1);
  }

  public String getPartFile(int index) throws ClientException {
    return mimePart.getFilePath(index);
  }

  public void setPartFile(int index, String fileName) throws ClientException {
    mimePart.setFilePath(index, fileName);
  }

  public String getMessageText() {
    try {
      // Decodes with the body charset. In mode 0 that charset is empty, so ByteCodec.decode ends
      // in its Latin-1 fallback.
      return ByteCodec.decode(mimePart.getPartBody(0), codec.getBodyCharset());
    } catch (ClientException ex) {
    }
    return "";
  }

  public void setBody(String body) throws ClientException {
    // A non-empty body charset is named in the part's Content-Type parameters.
    if (codec.getBodyCharset().length() != 0) {
      mimePart.setEncoding(0, 0);
      mimePart.setContentTypeParams(0, "charset=\"" + codec.getBodyCharset() + "\"");
    } else {
      mimePart.setEncoding(0, 1);
    }
    mimePart.setContentType(0, "text/plain");

    // Null stores an empty body; other text is encoded with the body charset or the platform
    // default.
    mimePart.setPartBody(0, (body == null) ? ComponentBase.EMPTY_BYTES : codec.encode(
        body));
  }

  public void onError(ClientException ex) {
    if (listener != null) {
      listener.fireError(ex.getCode(), ex.getMessage());
    }
  }

  public void trace(int type, String message) {
    if (listener != null) {
      listener.firePITrail(type, message);
    }
  }

  public void notifyStartTransfer() {
    if (listener != null) {
      listener.fireStartTransfer();
    }
  }

  public void notifyTransfer(int bytesTransferred, byte[] data) {
    if (listener != null) {
      // Only the byte count is passed on.
      listener.fireTransfer(bytesTransferred);
    }
  }

  public void notifyEndTransfer() {
    if (listener != null) {
      listener.fireEndTransfer();
    }
  }
}
