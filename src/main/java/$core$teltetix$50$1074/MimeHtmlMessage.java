/*
 * Builds and sends a mail message whose body carries a plain-text and an HTML version of the same
 * content, plus inline images. setHtml either stores the HTML as given or, with useHtml set, feeds
 * it through an HtmlParser whose callbacks rebuild the markup into htmlBuffer, collapse its text
 * into textBuffer, and turn IMG SRC values lacking "://" into cid: references. composeMessage
 * wraps both bodies in a multipart/alternative part and nests that, with one part per image,
 * inside a multipart/related part. The result goes to the SmtpClient superclass. Events reach the
 * owner only when it implements EventSink.
 */
package $core$teltetix$50$1074;

import java.io.File;
import java.util.Vector;

public class MimeHtmlMessage extends SmtpClient {

  /**
   * Whether or not the HTML passed to setHtml is parsed to extract the
   * text and the referenced images.
   */
  public boolean useHtml = false;

  /* Properties. */
  private int state = 0;

  /* Internal objects. */
  private MimeMessage relatedPart;
  private MimeMessage alternativePart;
  /**
   * Parallel to contentIds: index i of both lists describes the same image, and setImageCount and
   * getContentId grow or shrink them together.
   */
  private Vector imagePaths = new Vector();
  private Vector contentIds = new Vector();
  /**
   * Plain-text body; setHtml clears it along with the HTML body in htmlBuffer.
   */
  private StringBuffer textBuffer;
  private StringBuffer htmlBuffer;
  private HtmlParser htmlParser;
  private EventSink listener;

  /* Constructors. */
  public MimeHtmlMessage(Object owner, Object callback) {
    super(owner, callback);

    // Events are dropped when the owner does not implement EventSink.
    if (owner instanceof EventSink) listener = (EventSink) owner;

    /* Create internal components. */
    textBuffer = new StringBuffer();
    htmlBuffer = new StringBuffer();
    relatedPart = new MimeMessage(null, callback);
    alternativePart = new MimeMessage(null, callback);
    // Each parser callback is forwarded to the matching on* method of this instance, which appends
    // to textBuffer and htmlBuffer.
    htmlParser = new HtmlParser(null, callback) {
      public void characters(String c) {
        MimeHtmlMessage.this.onText(c);
      }

      public void tagInfo(String c, String d) {
        MimeHtmlMessage.this.onTagInfo(c, d);
      }

      public void tagName(String c) {
        MimeHtmlMessage.this.onTagName(c);
      }

      public void whitespace(String c) {
        MimeHtmlMessage.this.onWhitespace(c);
      }

      public void entity(String c, StringBuffer t) {
        MimeHtmlMessage.this.onEntity(c, t);
      }

      public void startElement(String t, String tp, String tn, boolean e) {
        MimeHtmlMessage.this.onStartTag(t, tp, tn, e);
      }

      public void endElement(String t, String tp, String tn, boolean e) {
        MimeHtmlMessage.this.onEndTag(t, tp, tn, e);
      }

      public void processingInstruction(String c) {
        MimeHtmlMessage.this.onProcessingInstruction(c);
      }

      public void comment(String c) {
        MimeHtmlMessage.this.onComment(c);
      }

      public void markedSection(String n, String d) {
        MimeHtmlMessage.this.onMarkedSection(n, d);
      }

      public void declaration(String c) {
        MimeHtmlMessage.this.onDeclaration(c);
      }
    };
  }

  /* Public methods. */
  public void composeMessage() throws ClientException {
    doAction(1);
  }

  public void resetMessage() throws ClientException {
    doAction(0);
  }

  public int getState() {
    return state;
  }

  public void doAction(int action) throws ClientException {
    handleAction(action);
  }

  /**
   * Action 0 resets and returns without touching state, action 1 composes and sends, and any other
   * value is ignored without error.
   */
  private void handleAction(int action) throws ClientException {
    /* Validate the action. */
    switch (action) {
      case 0:
        reset();
        return;
      case 1:
        break;
      default:
        return;
    }
    // The check and the set share the lock, so a compose started while another is running throws
    // instead of interleaving with it.
    synchronized (super.lock) {
      if (state != 0) throw new ClientException(166);
      beginOperation();
      state = action;
    }

    ClientException msgerr = null;
    try {
      /* Create the multipart/alternative part holding the text and HTML bodies. */
      alternativePart.setPartCount(0x02);
      alternativePart.setCharsetMode(getCharsetMode());
      alternativePart.setContentType("multipart/alternative");
      alternativePart.setPartBody(0, codec.encode(textBuffer.toString()));
      alternativePart.setContentType(0, "text/plain");
      alternativePart.setEncoding(0, 0x01);
      alternativePart.setPartBody(1, codec.encode(htmlBuffer.toString()));
      alternativePart.setContentType(1, "text/html");
      alternativePart.setEncoding(1, 0x01);

      String ch = codec.getBodyCharset();
      // A charset parameter is added only when the codec reports a non-empty body charset.
      if (ch.length() > 0) {
        alternativePart.setContentTypeParams(0, "charset=\"" + ch + "\"");
        alternativePart.setContentTypeParams(1, "charset=\"" + ch + "\"");
      }
      alternativePart.perform(4);

      /* Create the outer multipart/related part. */
      relatedPart.setPartCount(0x01 + getImageCount());
      relatedPart.setContentType("multipart/related");
      // Reads the body and headers that alternativePart.perform(4) produced just above, so that
      // call must come first.
      relatedPart.setPartBody(0,alternativePart.getBody());
      relatedPart.setEncoding(0,4);
      relatedPart.setHeaders(0,alternativePart.getHeaders());

      /* Create the image parts. */
      StringBuffer hdr = new StringBuffer();

      for (int i = 0; i < getImageCount(); i++) {
        String fileName = getImageFile(i);
        // Slots left null, for example after setImageCount enlarged the lists, are skipped.
        if (fileName == null) continue;

        relatedPart.setFilePath(i + 0x01,fileName);
        relatedPart.setEncoding(i + 0x01,0x02);

        hdr.setLength(0);
        // The subtype is the text after the last dot, so "pics/logo.png" gives "image/png"; with
        // no dot, lastIndexOf returns -1 and the whole path is used.
        hdr.append("Content-Type: image/" + fileName.substring(fileName.lastIndexOf(".") + 1));
        hdr.append("; name=\"" + new File(fileName).getName() + "\"" + "\r\n");
        hdr.append("Content-Transfer-Encoding: base64\r\n");
        // Passing the explicit index returns the id already stored when onStartTag rewrote this
        // path, so the header matches the cid: in the HTML; otherwise an id is generated now.
        hdr.append("Content-ID: <" + getContentId(i, fileName) + ">" + "\r\n");
        relatedPart.setHeaders(i + 0x01,hdr.toString());
      }

      relatedPart.perform(0x04);

      /* Add the MIME part to the message stream. */
      setHeader(relatedPart.getHeaders());
      // The related part's headers become the message headers, and its body follows a blank line
      // and a preamble line.
      super.setBodyText("\r\n" +
          "This is a message encoded in MIME format.\r\n" +
          ByteCodec.decodeDefault(relatedPart.getBody()));
      super.runCommand(3);
      super.runCommand(2);
    } catch (ClientException e) {
      // A previously recorded error is kept rather than replaced by this one.
      if (error == null) error = e;
    } finally {
      // Runs on success and failure alike; msgerr takes whatever error holds, including errors
      // recorded outside this try block.
      msgerr = error;
      /* Clean up. */
      alternativePart.perform(0x05);
      relatedPart.perform(0x05);
      super.runCommand(4);
      synchronized (super.lock) {
        // State returns to 0 before any rethrow, so a later compose is allowed even after a
        // failure.
        state = 0;
        if (msgerr != null) throw new ClientException(msgerr);
      }
    }
  }

  public int getImageCount() {
    return imagePaths.size();
  }

  public void setImageCount(int count) throws ClientException {
    // Vector.setSize pads both lists with nulls or truncates them.
    imagePaths.setSize(count);
    contentIds.setSize(count);
  }

  public String getImageId(int imageIndex) throws ClientException {
    try {
      // An out-of-range index makes Vector throw ArrayIndexOutOfBoundsException, which is turned
      // into ClientException(301), as in the other image accessors.
      return (String) contentIds.get(imageIndex);
    }
    catch (ArrayIndexOutOfBoundsException exc) {
      throw new ClientException(301);
    }
  }

  public void setImageId(int imageIndex, String value) throws ClientException {
    try {
      contentIds.set(imageIndex, value);
    }
    catch (ArrayIndexOutOfBoundsException exc) {
      throw new ClientException(301);
    }
  }

  public String getImageFile(int imageIndex) throws ClientException {
    try {
      return (String) imagePaths.get(imageIndex);
    }
    catch (ArrayIndexOutOfBoundsException exc) {
      throw new ClientException(301);
    }
  }

  public void setImageFile(int imageIndex, String value) throws ClientException {
    try {
      imagePaths.set(imageIndex, value);
    }
    catch (ArrayIndexOutOfBoundsException exc) {
      throw new ClientException(301);
    }
  }

  public String getHtml() {
    return htmlBuffer.toString();
  }

  /**
   * Both buffers are cleared first, so text set earlier with setMessageText is lost; without
   * useHtml the text body stays empty until setMessageText is called afterwards.
   */
  public void setHtml(String value) throws ClientException {
    htmlParser.reset();
    textBuffer.setLength(0);
    htmlBuffer.setLength(0);

    if (!useHtml) {
      /* If not parsing the HTML, then copy the content as is. */
      if (value != null) htmlBuffer.append(value);
    } else {
      /* Parse the HTML and extract the text and images. */
      if (value != null) htmlParser.parse(value);
      // Flush runs even for a null value, letting the parser emit anything it still holds.
      htmlParser.flush();
    }
  }

  public String getMessageText() {
    return textBuffer.toString();
  }

  public void setMessageText(String value) {
    textBuffer.setLength(0);
    if (value != null) textBuffer.append(value);
  }

  public void onError(ClientException value) {
    if (listener != null) listener.fireError(value.getCode(), value.getMessage());
  }

  public void trace(int direction, String text) {
    if (listener != null) listener.firePITrail(direction, text);
  }

  public void notifyStartTransfer() {
    if (listener != null) listener.fireStartTransfer();
  }

  public void notifyTransfer(int bytesTransferred, byte[] text) {
    // Progress events stop once an error has been recorded.
    if (listener != null && error == null) listener.fireTransfer(bytesTransferred);
  }

  public void notifyEndTransfer() {
    if (listener != null) listener.fireEndTransfer();
  }

  /**
   * Runs of whitespace collapse to one space: with the buffer ending "a" and the value "  b\tc",
   * the first space is kept, the second is dropped and the tab becomes a space, giving "a b c". A
   * buffer ending in '\n' also counts as a space. htmlBuffer gets the value unchanged.
   */
  public void onText(String value) {
    boolean prevIsSpace = false;

    if (textBuffer.length() > 0) {
      char ch = textBuffer.charAt(textBuffer.length() - 1);
      prevIsSpace = (ch == ' ' || ch == '\n');
    }

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case ' ':
        case '\n':
        case '\t':
        case '\r':
          if (!prevIsSpace) {
            textBuffer.append(' ');
            prevIsSpace = true;
          }
          break;
        default:
          textBuffer.append(ch);
          prevIsSpace = false;
      }
    }
    htmlBuffer.append(value);
  }

  public void onTagInfo(String tagType, String tagName) {}

  public void onTagName(String tag) {}

  public void onWhitespace(String value) {
    // Adds at most one space and never at the start of the text.
    if (textBuffer.length() > 0) {
      char ch = textBuffer.charAt(textBuffer.length() - 1);
      if (ch != ' ' && ch != '\n') textBuffer.append(' ');
    }

    htmlBuffer.append(value);
  }

  /**
   * Five named entities replace the first character of newChar, which therefore must be non-empty,
   * and truncate it to length 1; any other entity leaves newChar unchanged.
   */
  public void onEntity(String entityName, StringBuffer newChar) {
    if (entityName.equalsIgnoreCase("lt")) {
      newChar.setCharAt(0,'<');
    } else if (entityName.equalsIgnoreCase("gt")) {
      newChar.setCharAt(0,'>');
    } else if (entityName.equalsIgnoreCase("amp")) {
      newChar.setCharAt(0, '&');
    } else if (entityName.equalsIgnoreCase("nbsp")) {
      newChar.setCharAt(0,' ');
    } else if (entityName.equalsIgnoreCase("quot")) {
      newChar.setCharAt(0,'"');
    } else {
      return;
    }
    newChar.setLength(0x01);
  }

  /* Local helper method for finding or creating content IDs. */
  private String getContentId(int imageIndex, String imageName) {
    // Index -1 means look the path up; an unknown path is appended to both lists with a null id.
    if (imageIndex == -1) imageIndex = imagePaths.indexOf(imageName);
    if (imageIndex == -1) {
      imageIndex = imagePaths.size();
      imagePaths.add(imageName);
      contentIds.add(null);
    }

    String cid = (String) contentIds.get(imageIndex);
    if (cid == null) {
      StringBuffer sb = new StringBuffer();
      // Letters and digits are kept, and other characters become their decimal code, so "a.gif"
      // gives "a46gif".
      for (int i = 0; i < imageName.length(); i++) {
        char ch = imageName.charAt(i);
        if (Character.isLetterOrDigit(ch)) sb.append(ch);
        else sb.append((int) ch);
      }
      cid = sb.toString();
      contentIds.set(imageIndex, cid);
    }
    return cid;
  }

  public void onStartTag(String tagType, String tagPrefix, String tagName, boolean tagE) {
    htmlBuffer.append("<" + tagName);

    /* Handle the parsed tag (mostly without change). */
    for (int i = 0x01; i <= htmlParser.getAttributeCount(); i++) {
        String attrName = htmlParser.getAttributeName(i);
        htmlBuffer.append(" " + attrName);

        String attrValue = htmlParser.getAttributeValue(i);
        // An attribute with an empty value is written as a bare name.
        if (attrValue.length() > 0) {
        htmlBuffer.append("=\"");
        // A SRC lacking "://" is registered as an image and replaced, so src="logo.png" becomes
        // src="cid:logo46png" and composeMessage attaches that file.
        if (tagName.equalsIgnoreCase("IMG") && attrName.equalsIgnoreCase("SRC") && attrValue.indexOf("://") == -1) {
          htmlBuffer.append("cid:" + getContentId(-1,attrValue));
        } else {
          htmlBuffer.append(attrValue);
        }
        htmlBuffer.append("\"");
      }
    }
    htmlBuffer.append(">");

    /* Attempt to reformat the text according to the tag type. */
    if (tagName.equalsIgnoreCase("P")) {
      textBuffer.append("\r\n\r\n");
    } else if (tagName.equalsIgnoreCase("BR") || tagName.equalsIgnoreCase("LI") ||
        tagName.equalsIgnoreCase("DT") || tagName.equalsIgnoreCase("DD") ||
        tagName.equalsIgnoreCase("UL") || tagName.matches("[hH][1-6]")) {
      textBuffer.append("\r\n");
    }
  }

  public void onEndTag(String tagType, String tagPrefix, String tagName, boolean tagE) {
    // End tags change only the HTML; no line break is added to the text.
    htmlBuffer.append("</" + tagName + ">");
  }

  public void onProcessingInstruction(String bang) {
    htmlBuffer.append("<?" + bang + ">");
  }

  public void onComment(String comment) {
    htmlBuffer.append("<!--" + comment + "-->");
  }

  public void onMarkedSection(String bang, String comment) {
    // Markup the parser reports separately is rebuilt in its source form, so the HTML body keeps
    // it.
    htmlBuffer.append("<![ " + bang + " [" + comment + "]]>");
  }

  public void onDeclaration(String unkn) {
    htmlBuffer.append("<!" + unkn + ">");
  }
}
