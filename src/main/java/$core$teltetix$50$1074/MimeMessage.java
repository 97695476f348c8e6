package $core$teltetix$50$1074;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * A component for reading and composing MIME messages.
*/
public class MimeMessage extends ClientBase
{
  /**
   * Indexes into this array are the values getEncoding returns and setEncoding accepts.
   */
  private static final String[]  ENCODINGS = {
        "7bit",
        "quoted-printable",
        "base64",
        "8bit",
        "binary"
  };

  /**
   * Indexes into ENCODINGS.
   */
  private static final int
    QUOTED_PRINTABLE = 1,
    BASE64 =           2;

  /**
   * Operation codes.
   */
  private static final int
    LOAD_FILE =  1,
    LOAD_BYTES = 2,
    SAVE_FILE =  3,
    SAVE_BYTES = 4,
    RESET =      5;

  /**
   * A random number generator used to generate a boundaries.
   */
  private Random random = null;

  /**
   * A helper class to perform Base64 and Quoted-Printable encoding and decoding.
   */
  private DataCodec transfer;

  /**
   * The operation currently in progress.
   */
  public int activeOperation;

  /**
   * The operation performed to load the current data.
   */
  private int storageMode;

  /**
   * The boundary string used to delimit attached components.
   */
  public String boundary;

  // The boundary prefix.
  private String BOUNDARY_PREFIX;

  /**
   * The number of message parts contained in the MIME message. 
   */
  public int partCount;

  /**
   * Slots 0 to MESSAGE-1 belong to parts, and slot MESSAGE to the whole message. After a load,
   * offsets and lengths locate each body in the source. bodies[MESSAGE] then holds the loaded
   * bytes, or the file name for a file.
   */
  private long[] bodyOffsets;
  private long[] bodyLengths;
  private byte[][] bodies;

  /**
    *  A table for mapping file extensions to MIME content types and transfer encodings.
    */ 
  private static final Hashtable EXTENSION_TYPES = createExtensionTypes();

  /**
   * Each entry maps an extension to a pair of content type and transfer encoding.
   */
  private static Hashtable createExtensionTypes() {
    Hashtable ht = new Hashtable();
    String[] htm = {"text/plain", ENCODINGS[QUOTED_PRINTABLE]};
    String[] txt = {"text/plain", ENCODINGS[QUOTED_PRINTABLE]};
    String[] jpg = {"image/jpg", ENCODINGS[BASE64]};
    // Binary files take base64: quoted-printable would turn a lone LF byte into CRLF.
    String[] gif = {"image/gif", ENCODINGS[BASE64]};
    String[] bmp = {"image/bmp", ENCODINGS[BASE64]};
    String[] exe = {"application/stream", ENCODINGS[BASE64]};  
    ht.put("htm", htm);
    ht.put("txt", txt);
    ht.put("jpg", jpg);
    ht.put("gif", gif);
    ht.put("bmp", bmp);
    ht.put("exe", exe);
    return ht;
  }
  
  /**
   * Constants for part fields.
   */
  private static final int 
    HEADERS =            0,
    CONTENT_TYPE =       1,
    CONTENT_TYPE_PARAMS =2,
    CONTENT_ID =         3,
    CONTENT_DISPOSITION= 4,
    CONTENT_DISP_PARAMS= 5,
    ENCODING =           6,
    FILE_NAME =          7,
    NAME =               8,
    FILE_PATH =          9;

  /**
   * Fields for each part.
   */
  private String[][] fields;

  /**
   * The field holding the message headers.
   */
  private static final int MESSAGE = 100;

  public MimeMessage(Object p,Object ctx)
  {
    super(ctx);
    transfer = new DataCodec(null, new Object());
    activeOperation = 0;
    storageMode = 0;
    boundary = "";
    BOUNDARY_PREFIX = "boundary";
    partCount = 0;
    bodyOffsets = new long[MESSAGE + 1];
    bodyLengths = new long[MESSAGE + 1];
    bodies = new byte[MESSAGE + 1][];
    fields  = new String[MESSAGE + 1][FILE_PATH + 1];

    // p is used only when it is a ProgressListener.
    if (p instanceof ProgressListener)
      listener = (ProgressListener) p;

    resetState();
  }

  /**
   * Every field is set to "" and every body to ComponentBase.EMPTY_BYTES, so the getters never return null.
   * boundary and partCount are left as they are.
   */
  private void resetState()
  {
    // Clear all fields.
    for (int i = 0; i <= MESSAGE ; i++)
      for(int j = 0; j <= FILE_PATH ; j++)
          fields[i][j] = "";

    for (int i = 0; i <= MESSAGE ; i++) {
      bodies[i] = ComponentBase.EMPTY_BYTES;
      bodyOffsets[i] = bodyLengths[i] = 0;
      fields[i][ENCODING] = "";
    }

    fields[MESSAGE][ENCODING] = "";
  }

  /**
   * Loads the named local file into the MIME message and parses it.
   */
  public void loadFile() throws ClientException
  {
    perform(LOAD_FILE);
  }

  /**
   * Loads a byte array containing the MIME message.
   */
  public void loadBytes() throws ClientException
  {
    perform(LOAD_BYTES);
  }

  /**
   * Writes the MIME message to the named local file.
   */
  public void saveFile() throws ClientException
  {
    perform(SAVE_FILE);
  }

  /**
   * Writes the MIME message to a byte array.
   */
  public void saveBytes() throws ClientException
  {
    perform(SAVE_BYTES);
  }

  /**
   * Clears all fields of the component.
   */
  public void reset() throws ClientException
  {
    perform(RESET);
  }

//
// Property Get/Set methods.
//

  public void setBoundary(String boundary) throws ClientException 
  {
    this.boundary = boundary != null ? boundary : "";
    buildHeaders(MESSAGE);
  }
   
  public String getContentType() {
    return fields[MESSAGE][CONTENT_TYPE];
  }
 
  public void setContentType(String ctype) throws ClientException
  {
    fields[MESSAGE][CONTENT_TYPE] = ctype != null ? ctype : "";
    buildHeaders(MESSAGE);
  }

  public String getContentTypeParams() 
  {
    return fields[MESSAGE][CONTENT_TYPE_PARAMS];
  }

  public void setContentTypeParams(String params) throws ClientException
  {
    fields[MESSAGE][CONTENT_TYPE_PARAMS] = params != null ? params : "";
    buildHeaders(MESSAGE);
  }

  public byte[] getBody() 
  {
    // For a loaded message the body is extracted again on each call, and any error gives an empty
    // array. The loaded source, or its file name, stays in bodies[MESSAGE] for the parts.
    if (storageMode == LOAD_BYTES ||
        storageMode == LOAD_FILE) {
      byte[] loaded = bodies[MESSAGE];
      try { loadPart(MESSAGE, false); return bodies[MESSAGE]; }
      catch (ClientException e) { return ComponentBase.EMPTY_BYTES; }
      finally { bodies[MESSAGE] = loaded; }
    }
    return bodies[MESSAGE];
  }

  public void setBody(byte[] data,int off, int len) throws ClientException
  {
    byte[] val = new byte[len];
    System.arraycopy(data,off,val,0,len);
    setBody(val);
  }

  public void setBody(byte[] data) throws ClientException
  {
    bodies[MESSAGE] = data != null ? data : ComponentBase.EMPTY_BYTES;
  }

  public void setPartBody(int partNo,byte[] data,int off, int len) throws ClientException
  {
    byte[] val = new byte[len];
    System.arraycopy(data,off,val,0,len);
    setPartBody(partNo, val);
  }
 
  public String getHeaders() 
  {
    return fields[MESSAGE][HEADERS];
  }

  public void setHeaders(String hdrs) throws ClientException
  {
    // Headers are stored as given, apart from normalising the ending, and no fields are parsed
    // from them.
    fields[MESSAGE][HEADERS] = hdrs != null ? headerBlock(hdrs) : "";
  }

 /**
   * Returns whether the specified index is a valid part in this component.
   */
  private boolean isValidPart(int partNo)
  {
    return partNo >= 0 && partNo < partCount;
  }
  
  private void checkPart(int partNo) throws ClientException
  {
    if (!isValidPart(partNo))
      throw new ClientException(280);
  }

  public String getContentId(int partNo) 
  {
    return isValidPart(partNo) ? fields[partNo][CONTENT_ID] : "";
  }

  public void setContentId(int partNo,String cid) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][CONTENT_ID] = cid != null ? cid : "";
    buildHeaders(partNo);
  }

  public String getContentType(int partNo) 
  {
    return isValidPart(partNo) ? fields[partNo][CONTENT_TYPE] : "";
  }

  public void setContentType(int partNo,String ctype) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][CONTENT_TYPE] = ctype != null ? ctype : "";
    buildHeaders(partNo);
  }

  public String getContentTypeParams(int partNo) 
  {
    return isValidPart(partNo) ? fields[partNo][CONTENT_TYPE_PARAMS]: "";
  }


  public void setContentTypeParams(int partNo,String params) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][CONTENT_TYPE_PARAMS] = params != null ? params : "";
    buildHeaders(partNo);
  }

  public String getDisposition(int partNo) 
  {
    return isValidPart(partNo) ? fields[partNo][CONTENT_DISPOSITION] : "";
  }

  public void setDisposition(int partNo,String disp) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][CONTENT_DISPOSITION] = disp != null ? disp : "";
    buildHeaders(partNo);
  }

  public String getDispositionParams(int partNo) 
  {
    return isValidPart(partNo) ? fields[partNo][CONTENT_DISP_PARAMS] : "";
  }

  public void setDispositionParams(int partNo,String params) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][CONTENT_DISP_PARAMS] = params != null ? params : "";
    buildHeaders(partNo);
  }

  private static final int encodingIndex(String encoding)
    {
    // Matching ignores case. An unknown or empty encoding counts as 7bit, index 0.
    for (int i = 0; i < 5; i++)
      if (ENCODINGS[i].equalsIgnoreCase(encoding))
        return i;
    return 0;
  }

/**
    * Returns the transfer encoding of the part as an index into
    * 7bit, quoted-printable, base64, 8bit and binary.
    */
  public int getEncoding(int partNo) 
  {
    return isValidPart(partNo) ? encodingIndex(fields[partNo][ENCODING]) : -1;
  }

/**
    * Sets the transfer encoding of the part as an index into
    * 7bit, quoted-printable, base64, 8bit and binary.
    */
  public void setEncoding(int partNo,int value) throws ClientException
  {
    checkPart(partNo);
    // Values outside 0 to 4 fall back to 7bit.
    if (value < 0 || value > 4)
      value = 0;
    fields[partNo][ENCODING] = ENCODINGS[value];
    buildHeaders(partNo);
  }

  private void loadPart(int partNo,boolean loadToFile) throws ClientException
  {
    // The file being read from.
    InputStream f  = null;
    // This will represent a temporary file if loadToFile is true.
    File temp = null;

    try {
      // Open the input file.
      switch (storageMode) {
        case LOAD_BYTES:
          // A part is reread from the loaded source on every call, through a range over that
          // part's offset and length.
          f = new ByteArrayInputStream(savedBody);
          break;
        case LOAD_FILE:
          try { f = new FileInputStream(ByteCodec.decodeDefault(savedBody)); }
          catch (FileNotFoundException e) {
            throw new ClientException(4);
          }
          break;
      }
     
      // Map the body to the buffer.
      transfer.input = new RangeInputStream(f, bodyOffsets[partNo], bodyLengths[partNo]);

      // Open a temp file or ByteArrayOutputStream to hold the output.
      try {
        if (loadToFile) {
          temp = ClientBase.dispatcher.getFile();
          transfer.output = new FileOutputStream(temp);
        }
        else
          transfer.output = new ByteArrayOutputStream();
      }
      catch (IOException e) {
        throw new ClientException(3);
      }

      // Decode the part contents.
      try {
        // For MESSAGE this is always -1, since MESSAGE is never below partCount, so the
        // whole-message range is copied without decoding.
        switch (getEncoding(partNo)) {
          case QUOTED_PRINTABLE:
            transfer.quotedPrintableDecode();
            break;
          case BASE64:
            transfer.base64Decode();
            break;
          default:
          {
            byte[] buf = new byte[20000];
            int n;
            while ((n = transfer.input.read(buf)) > 0)
              transfer.output.write(buf,0,n);
            break;
          }
        }
      }
      catch (IOException e2) {
        throw new ClientException(6);
      }

      if (loadToFile) 
          fields[partNo][FILE_PATH] = temp.getAbsolutePath();
      else
          bodies[partNo] = ((ByteArrayOutputStream) transfer.output).toByteArray();
    }
    finally {
      // Clearing the shared streams here keeps a failed decode from leaving them set for the next
      // read or write.
      if (transfer.input != null) try { transfer.input.close(); } catch (IOException ee) {}
      if (transfer.output != null) try { transfer.output.close(); } catch (IOException ee) {}
      transfer.input = null;
      transfer.output = null;
    }
  }

  /**
   * Returns the pathname of a file containing the content. 
   */
  public String getFilePath(int partNo) throws ClientException
  {
    if (!isValidPart(partNo)) return "";
    String result = fields[partNo][FILE_PATH];
    // A path found here is returned as is, whether the caller set it or an earlier load left it.
    // Otherwise the decoded part is written to a temporary file once, and its path is cached. From
    // then on writePart reads the part from that file.
    if (result.length() > 0) return result;

    if (storageMode == LOAD_BYTES ||
        storageMode == LOAD_FILE) {
      loadPart(partNo, true);
      return fields[partNo][FILE_PATH];
    }

    return "";
  }

  /**
   * Sets the pathname of the file holding the part's content.
   * If the part's content type and encoding are both empty, they
   * are set according to the file extension, and the part is
   * presented as an attachment with the original filename.
   */ 
  public void setFilePath(int partNo,String path) throws ClientException
  {
    checkPart(partNo);
    // Set the filepath property.
    fields[partNo][FILE_PATH] = path = path != null ? path : "";

    // Set content-type and encoding based on the file extension
    // only if the type and encoding are currently empty.
    if (fields[partNo][ENCODING].length() == 0 &&
        fields[partNo][CONTENT_TYPE].length() == 0) {
      // The defaults are base64 and application/octet-stream, and the extension table may replace
      // them. Setting them also makes both fields non-empty, so a later call keeps them.
      String name = (new File(path).getName());
      // Set part fields based on the file name extension.
      setEncoding(partNo, BASE64);
      setContentType(partNo, "application/octet-stream");
      try {
        // A name without '.' makes lastIndexOf return -1 and substring throw. The catch keeps the
        // defaults. The table's keys have no dot: "a.txt" gives "txt".
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String[] mine = (String[]) EXTENSION_TYPES.get(ext);
        if (mine != null) {
          fields[partNo][CONTENT_TYPE] = mine[0];
          fields[partNo][ENCODING] = mine[1];
        }
      }
      catch (Exception x) { }
      // setName must run before setFileName, because buildDispositionParams reads NAME when
      // setFileName rebuilds the disposition parameters.
      setName(partNo, name);
      setDisposition(partNo, "attachment");
      setFileName(partNo, name);
    }
  }

  /**
   * Returns the content of the part.
   */ 
  public byte[] getPartBody(int partNo) throws ClientException
  {
    if (!isValidPart(partNo))
      return ComponentBase.EMPTY_BYTES;

    if (storageMode == LOAD_BYTES ||
        storageMode == LOAD_FILE) {
      loadPart(partNo, false);
      return bodies[partNo];
    }

    return bodies[partNo];
  }

  /**
   * Sets the contents of the part. If the part's encoding and content type
   * are both empty, they are chosen from the data: data with control
   * characters other than CR, LF and TAB gets base64 encoding and the
   * application/octet-stream content type; other data gets text/plain,
   * encoded quoted-printable if it has characters above 126 and base64
   * otherwise.
   */ 
  public void setPartBody(int partNo,byte[] data) throws ClientException 
  {
    checkPart(partNo);
    // Set the body value.
    bodies[partNo] = data = data != null ? data : ComponentBase.EMPTY_BYTES;
    // Type and encoding are chosen only when both are empty. A part with either one set keeps
    // them.
    if (!(fields[partNo][ENCODING].length() == 0 &&
          fields[partNo][CONTENT_TYPE].length() == 0))
      return;
    // Set the content type and encoding appropriately.
    boolean hasHighChars = false;
    // Bytes are signed, so a byte from 0x80 up casts to a char of 0xFF80 or more: 0xE9 becomes
    // 0xFFE9. Such bytes therefore count as above '~' and never as control characters.
    for (int i = data.length - 1; i >= 0; i--) {
      // If at least one character is unprintable then the body is
      // binary, base64 encoded, and of unknown type.
      char c  = (char) data[i];
      // The first such control character found settles the part as binary.
      if (c < 32 && c != '\r' && c != '\n' && c != '\t') {
        // Base64 is required.
          fields[partNo][ENCODING] = ENCODINGS[BASE64];
        // Unknown type
        fields[partNo][CONTENT_TYPE] = "application/octet-stream";
        return;
      }
      else if (c > '~')
        // This text has characters outside printable ASCII.
        hasHighChars = true;
    }
   
    // Text: quoted-printable with 8-bit characters, otherwise base64.
    fields[partNo][ENCODING] = hasHighChars ?
      ENCODINGS[QUOTED_PRINTABLE] : ENCODINGS[BASE64];
    fields[partNo][CONTENT_TYPE] = "text/plain";
  }

  /**
   * Returns the name of the file used in the "filename" parameter of
   * the "Content-Disposition" header.
   */
  public String getFileName(int partNo)
  {
    return isValidPart(partNo) ? fields[partNo][FILE_NAME] : "";
  }

  /**
   * Sets the name of the file used in the "filename" parameter of
   * the "Content-Disposition" header. The filename is automatically set when
   * Filepath is set. 
   */
  public void setFileName(int partNo,String value) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][FILE_NAME] = value != null ? value : "";
    buildDispositionParams(partNo);
    buildHeaders(partNo);
  }


  /**
   * Returns the name of the file used in the "name" parameter of
   * the "Content-Type" header.
   */
  public String getName(int partNo)
  {
    return isValidPart(partNo) ? fields[partNo][NAME] : "";
  }

  /**
   * Sets the name of the file used in the "name" parameter of
   * the "Content-Type" header. The name is automatically set when
   * Filepath is set. 
   */
  public void setName(int partNo,String value) throws ClientException
  {
    checkPart(partNo);
    fields[partNo][NAME] = value != null ? value : "";
    buildNameParams(partNo);
    buildHeaders(partNo);
  }

  /**
   * Returns the headers of the part, as a string.
   */
   public String getHeaders(int partNo)
   {
     return isValidPart(partNo) ? fields[partNo][HEADERS] : "";
   }


  private static String headerBlock(String block)
  {
    // Appending a blank line and cutting at the first one keeps exactly one trailing CRLF. "A: 1"
    // becomes "A: 1\r\n", and "A: 1\r\n" also becomes "A: 1\r\n". A trailing lone CR is completed
    // to CRLF first. Anything after an embedded blank line is dropped.
    String newHeaderBlock = block.endsWith("\r") ? 
      block + "\n" + "\r\n" : block + "\r\n" + "\r\n";
    int delim = newHeaderBlock.indexOf("\r\n\r\n");
    return newHeaderBlock.substring(0, delim + 2);
  }

  /**
   * Sets the headers of the part, taking care that the header block
   * ends after its first line with a single carriage return/line feed pair.
   *
   * @see #getHeaders
   */
   public void setHeaders(int partNo,String headerBlock) throws ClientException
   {
     checkPart(partNo);
     fields[partNo][HEADERS] = headerBlock != null ? headerBlock(headerBlock) : "";
   }

  /**
   * Returns the size of an individual MIME part body. For loaded messages
   * the size is derived from the encoded length of the part.
   */
  public int getPartSize(int partNo)
  {
    // Check the part number.
    if (!isValidPart(partNo)) return 0;
    // Return the size of the data.
    if (storageMode != LOAD_BYTES && storageMode != LOAD_FILE) {
      String filepath = fields[partNo][FILE_PATH];
      if (filepath.length() == 0)
        return bodies[partNo].length;
      // File.length returns 0 for a missing file.
      try { return (int) new File(filepath).length(); }
      catch (Exception e) { return 0; }
    }
    else {
      // Bytes sizes vary depending on encodings.
      switch (getEncoding(partNo)) {
        case BASE64 :
          // Base64 stores 3 bytes in 4 characters, so 400 encoded bytes report 300. Line breaks in
          // the encoded text are counted too.
          return (int) Math.floor((bodyLengths[partNo] * 3) / 4);
        default :
          return (int) bodyLengths[partNo];
      }
    }
  }

  /**
   * Sets the number of parts contained in the Mime Message.
   */
  public void setPartCount(int value) throws ClientException
  {
    // Slot MESSAGE is reserved for the message, so a value of 0 to 99 is allowed.
    if (value < 0 || value >= MESSAGE)
      throw new ClientException(280);
    else {
      partCount = value;
      if (value == 0 || (partCount == 0))
        buildHeaders(MESSAGE);  // Reset Content-Type properties 
    }
  }

//
// Parsing methods.
//
  // The string being parsed.
  private String source;
  // The current position in the source string.
  private int pos;

  // A pair holding the current header field and value.
  private String hdrName;
  private String hdrValue;

  private boolean nextHeader() throws ClientException
  {
    int len = source.length();
    
    // Are we at the end of the message?
    if (pos == len) return false;
    // Find the end of the field name.
    int colonPos = source.indexOf(':', pos);
    // Parsing stops at the end of source or when no colon is left, so the closing blank line ends
    // the loop.
    if (colonPos == -1) return false;
    hdrName = source.substring(pos, colonPos);
    pos = colonPos + 1;

    return true;
  }

  private void readHeaderValue() throws ClientException
  {
    StringBuffer buf = new StringBuffer();
    int crlf, len = source.length();
    // Might be some folding to process.
    do {
      // Continuation lines begin with a space or tab. They are joined with one space, and crlf + 3
      // skips the CRLF and that first whitespace character. Every value must end with CRLF, as
      // parseHeaders assumes.
      crlf = source.indexOf("\r\n", pos);
      buf.append(source.substring(pos, crlf));
      if (crlf + 2 == len) break;
      char cc = source.charAt(crlf + 2);
      if (cc != ' ' && cc != '\t') break;
      pos = crlf + 3;
      buf.append(' ');
    } while (true);
    pos = crlf + 2;
    hdrValue = buf.toString().trim();
  }

  private static String headerParam(String source, String param) throws ClientException
  { 
    int pIndex = source.indexOf(param);
    // A match inside a longer name, such as name= in filename=, is passed over.
    while (pIndex > 0 && ";\t ".indexOf(source.charAt(pIndex - 1)) == -1)
      pIndex = source.indexOf(param, pIndex + 1);
    if (pIndex == -1) return null;

    try {
      int i = pIndex + param.length();

      while (source.charAt(i) == ' ' || source.charAt(i) == '\t') i++;
      
      // A quoted value ends at the first quote not preceded by a backslash. The quotes are
      // removed, but the escapes are kept. A missing closing quote, or a parameter at the very end
      // of source, fails with 289.
      if (source.charAt(i) == '"') {
        // Find the closing quote, passing over escaped ones.
        int end = i;
        do {
          end = source.indexOf('"', end + 1);
          if (end == -1) throw new ClientException(289);
        } while (source.charAt(end - 1) == '\\');

        return source.substring(i + 1, end);
      }
      else {
        // An unquoted value ends at ';', space or tab. A backslash lets the next character
        // through.
        for (int j = i; j < source.length(); j++) {
          char c = source.charAt(j);
          if (c == ';' || c == ' ' || c == '\t')
            return source.substring(i, j);
          if (c == '\\') j++;
        }
        return source.substring(i);
      }
    }
    catch (IndexOutOfBoundsException e) {
      throw new ClientException(289);
    }
  }

  private void parseContentTypeParams(int partNo) throws ClientException
  {
    // Take the boundary marker, if present, for the MIME message.
    String ctypeParams = fields[partNo][CONTENT_TYPE_PARAMS];
   
    if (partNo == MESSAGE) {
      // The boundary is taken only from the message's own Content-Type.
      String p = headerParam(ctypeParams, "boundary=");

      if (p != null) 
        boundary = p;
    }
    else {
      // Take the optional name parameter.
      String p = headerParam(ctypeParams, "name=");

      if (p != null)
        fields[partNo][NAME] = p;
    }
  }

  private void parseContentType(int partNo) throws ClientException
  {
    int i = hdrValue.indexOf(';');
    if (i == -1) {
      fields[partNo][CONTENT_TYPE] = hdrValue;
      return;
    }

    fields[partNo][CONTENT_TYPE]= hdrValue.substring(0, i);
    String params = hdrValue.substring(i + 1).trim();

    fields[partNo][CONTENT_TYPE_PARAMS]=params;
    parseContentTypeParams(partNo);
  }

  private void parseDispositionParams(int partNo) throws ClientException
  {
    // Get the disposition parameters
    String dispParams=fields[partNo][CONTENT_DISP_PARAMS];
    // Only for the parts, not the message.
    if (partNo != MESSAGE) {
      // Find a possible 'name=' parameter.
      String p = headerParam(dispParams, "name=");
      
      if (p != null)
        fields[partNo][NAME] = p;
      // Find a possible 'filename=' parameter.
      p = headerParam(dispParams, "filename=");

      if (p != null)
        fields[partNo][FILE_NAME] = p;
    }
  }

  private void parseDisposition(int partNo) throws ClientException
  {
    int i = hdrValue.indexOf(';');
    if (i == -1) {
      fields[partNo][CONTENT_DISPOSITION] = hdrValue;
      return;
    }

    fields[partNo][CONTENT_DISPOSITION] = hdrValue.substring(0, i);
    String params = hdrValue.substring(i + 1).trim();

    fields[partNo][CONTENT_DISP_PARAMS] = params;
    parseDispositionParams(partNo);
  }

  // It is assumed that all header blocks end with "\r\n\r\n".
  public void parseHeaders(int partNo) throws ClientException
  {
    pos = 0; 
    fields[partNo][HEADERS] = source;

    while (nextHeader()) {
      readHeaderValue();
      // Check the MIME version.
      if (hdrName.equalsIgnoreCase("MIME-Version")) {
        // Only the message's MIME-Version is checked. Any value not starting with "1.0" fails with
        // 281.
        if (partNo == MESSAGE && !hdrValue.startsWith("1.0"))
          throw new ClientException(281);
      }
      else if (hdrName.equalsIgnoreCase("Content-Id"))
        fields[partNo][CONTENT_ID] = hdrValue;
      else if (hdrName.equalsIgnoreCase("Content-Type"))
        parseContentType(partNo);
      else if (hdrName.equalsIgnoreCase("Content-Disposition"))
        parseDisposition(partNo);
      else if (hdrName.equalsIgnoreCase("Content-Transfer-Encoding"))
        fields[partNo][ENCODING] = hdrValue;
    }
  }

  /**
   * Loads and parses a MIME message from the stream.
   */
  public void loadStream(InputStream s, long dataLen) throws ClientException
  {
    ProgressInputStream pins = new ProgressInputStream(s, dataLen, 0, 100, this, lock);
    DelimitedInputStream in = new DelimitedInputStream(pins, ComponentBase.DOUBLE_CRLF_BYTES);

    // Look for the message header section.
    if (source.length() == 0)
      source = in.readString() + "\r\n";     // Get the first line.
    fields[MESSAGE][HEADERS] = source;
    // The boundary comes from these headers only, not from an earlier message.
    boundary = "";
    parseHeaders(MESSAGE);

    // Get the body (there may be several).
    bodyOffsets[MESSAGE] = in.getPosition();
    // If a boundary is set then it is a multi-part message.
    String bound;
    if (this.boundary.length() != 0) {
      bound = "--" + boundary;
      // Skip forward to the boundary line - the body ends where
      // this line begins.
      in.setDelimiter(ByteCodec.encodeDefault(bound));
      String thisLine = in.readString();
      // The body ends before the delimiter line. With boundary "abc", the 5 bytes of "--abc" are
      // subtracted.
      bodyLengths[MESSAGE] = in.getPosition() -
        bodyOffsets[MESSAGE] - (boundary.length() + 2);

      // Each part's length excludes the delimiter and two more bytes. With boundary "abc", bLen is
      // 7.
      int bLen = (bound = "--" + boundary).length() + 2;

      // At most MESSAGE parts are read, so slot MESSAGE, which holds the whole message, is never
      // overwritten.
      for (partCount = 0; partCount < MESSAGE; partCount++) {
        // Skip forward until you find data.
        in.setDelimiter(ComponentBase.DOUBLE_CRLF_BYTES);
        // Advance past the CRLF.
        thisLine = in.readString();
        // A line starting with "--" right after a delimiter is the trailing "--" of the closing
        // delimiter.
        if (thisLine.startsWith("--")) 
          // At end.
          break;
        else if (thisLine.startsWith("\r\n"))
          source = thisLine.substring(2) + "\r\n";
        else
          source = "";

        parseHeaders(partCount);
        // The beginning of the data for this body part.
        bodyOffsets[partCount] = in.getPosition();
        // Skip forward to the boundary - the body ends when the
        // delimiter begins.
        in.setDelimiter(ByteCodec.encodeDefault(bound));
        // Make sure the end of the file has not been reached prematurely.
        if (in.skipToDelimiter())
          bodyLengths[partCount] = in.getPosition() -
             bodyOffsets[partCount] - bLen;
        else // End of stream.
          throw new ClientException(282);
      }
    }
    else {
      // Without a boundary the message is one part, and part 0 takes the message headers, body offset
      // and length.
      bodyLengths[MESSAGE] = dataLen - bodyOffsets[MESSAGE];
      partCount = 1;
      parseHeaders(0);
      bodyOffsets[0] = bodyOffsets[MESSAGE];
      bodyLengths[0] = bodyLengths[MESSAGE];
    }
  }

  /**
   * Ensures that the mime message has a boundary to delimit the parts.
   */
  public void ensureBoundary() 
  {
    // An existing boundary is kept, and the Random is created once and reused.
    if (boundary.length() == 0) {
      if (random == null) random = new Random();
      byte[] seed = new byte[5];
      random.nextBytes(seed);
      transfer.setDecodedData(seed);
      transfer.format = 1;
      try { transfer.runAction(4); }
      catch (ClientException e) { }
      // The boundary is "boundary" followed by the encoded random bytes.
      boundary = BOUNDARY_PREFIX + ByteCodec.decodeDefault(transfer.encodedData);
    }
  }

//
// Compose methods.
//

  private void buildNameParams(int partNo) throws ClientException 
  {
    String name = fields[partNo][NAME];

    // This replaces all Content-Type parameters, not just the name.
    fields[partNo][CONTENT_TYPE_PARAMS] = name.length() > 0 ?
      "name=\"" + name +  "\"" : "";
  }

  private void buildDispositionParams(int partNo) throws ClientException 
  {
    String name = fields[partNo][NAME];
    String filename = fields[partNo][FILE_NAME];
    StringBuffer buf = new StringBuffer();

    if (name.length() > 0)
      buf.append("name=\"" + name + "\"");
    if (filename.length() > 0)
      buf.append((buf.length() > 0 ? "; " : "") + "filename=\"" + filename + "\"");

    fields[partNo][CONTENT_DISP_PARAMS] = buf.toString();
  }

  /**
   * This rebuilds the whole header block from the fields, so headers set with setHeaders are
   * replaced by the next setter that calls it. An empty type defaults to multipart/mixed for a
   * message with parts, and to text/plain otherwise. Empty params default to a boundary, generated
   * if none exists, or to an iso-8859-1 charset. Lines are folded at 70 characters.
   */
  private void buildHeaders(int partNo) throws ClientException
  {
    StringBuffer buf = new StringBuffer();
  
    // Add the MIME header.
    if (partNo == MESSAGE)
      buf.append("MIME-Version: 1.0 (produced by the IP*Works! MIME Component)\r\n");

    String field = fields[partNo][CONTENT_ID];
    if (field.length() > 0)
      buf.append(codec.encodeHeader("Content-Id: " + field, 70) + "\r\n");
    String type = fields[partNo][CONTENT_TYPE];
    if (type.length() == 0)
      type = partNo == MESSAGE && partCount > 0 ? "multipart/mixed" : "text/plain";
    String params = fields[partNo][CONTENT_TYPE_PARAMS];
    if (params.length() == 0) {
      if (partNo == MESSAGE && partCount > 0) {
        ensureBoundary();
        params = "boundary=\"" + boundary + "\"";
      }
      else {
        params = "charset=\"iso-8859-1\"";
      }
    }
    buf.append(codec.encodeHeader("Content-Type: " + type + ";\t" + params, 70));
    buf.append("\r\n");  // Add the header delimiter.
    field = fields[partNo][CONTENT_DISPOSITION];
    if (field.length() > 0) {
      String ps = fields[partNo][CONTENT_DISP_PARAMS];
      if (ps.length() > 0)
        field = field + "; " + ps;
      buf.append(codec.encodeHeader("Content-Disposition: " + field, 70));
      buf.append("\r\n");  // Add the header delimiter.
    }
    field = fields[partNo][ENCODING];
    if (field.length() > 0)
      buf.append("Content-Transfer-Encoding: " + field + "\r\n");
    fields[partNo][HEADERS] = buf.toString();
  }

  private long totalSize;
  private int progressed;

  /**
   * Write the part to the OutputStream
   */
  private void writePart(OutputStream os, int partNo) throws ClientException
  {
    // transfer is shared with loadPart. Its streams are cleared in finally, so the next use starts
    // from null.
    transfer.output = os;
    InputStream fin = null;
    try {
      // Open the input file or ByteArrayInputStream.
      try {
        if (fields[partNo][FILE_PATH].length() > 0)
          fin = new FileInputStream(fields[partNo][FILE_PATH]);
        else
          fin = new ByteArrayInputStream(bodies[partNo]);
      }
      catch (FileNotFoundException e) {
        throw new ClientException(4);
      }

      int len = getPartSize(partNo);

      // Set the input to a portion of the total write.
      int pct = (int) ((long) len * 100 / totalSize);
      transfer.input = new ProgressInputStream(fin, len, progressed, 
          progressed + pct, this, lock);
      progressed += pct;

      // Encode the part contents according to the specified transfer 
      // encoding.
      try {
        switch (getEncoding(partNo)) {
          case QUOTED_PRINTABLE:
            transfer.quotedPrintableEncode();
            break;
          case BASE64:
            transfer.base64Encode();
            break;
          // Write out the bytes.
          default:
          {
            byte[] buf = new byte[20000];
            int n;
            while ((n = transfer.input.read(buf)) > 0)
              transfer.output.write(buf,0,n);
            break;
          }
        }
      }
      catch (IOException e2) {
        throw new ClientException(6);
      }
    }
    finally {
      // Only the input is closed. The output stream belongs to the caller.
      if (transfer.input != null) try { transfer.input.close(); } catch (IOException ee) {}
      transfer.input = null;
      transfer.output = null;
    }
  }

  /**
   * Writes the entire MimeMessage to the OutputStream.
   */
  private void writeAll(OutputStream os) throws ClientException
  {
    // Building the message headers generates a boundary before bnd is built, when the message has
    // parts, no Content-Type params and no boundary yet.
    buildHeaders(MESSAGE);
    try {
      // The layout is CRLF and "--boundary", then for each part CRLF, headers, CRLF, body and CRLF
      // "--boundary", ending with "--\r\n". With no parts nothing is written.
      if (partCount > 0) {
        // Start with the boundary.
        byte[] bnd = ByteCodec.encodeDefault("\r\n--" + boundary);
        os.write(bnd);

        progressed = 0;
        // Starting at 1 keeps the division in writePart away from zero when every part is empty.
        totalSize = 1;
        // Calculate total size of each part.
        for (int i = 0; i < partCount; i++)
          totalSize += getPartSize(i);

        // Write each part.
        for (int i = 0; i < partCount; i++) {
          os.write(ComponentBase.CRLF_BYTES);
          os.write(ByteCodec.encodeDefault(fields[i][HEADERS]));
          // Write part contents.
          os.write(ComponentBase.CRLF_BYTES);
          writePart(os, i);
          // Write the boundary.
          os.write(bnd);
        }
        // Close the last boundary.
        os.write(ByteCodec.encodeDefault("--\r\n"));
      }
    }
    catch (IOException e) {
      throw new ClientException(6);
    }
  }

  public void perform(int operation) throws ClientException
  {
      execute(operation);
  }

//
// Operations.
//
  private void execute(int operation) throws ClientException
  {
    // Operations do not nest; a call made while one is running fails with 284.
    if (activeOperation != 0)
      throw new ClientException(284);

    InputStream  in  = null;
    OutputStream out = null;

    try {
      activeOperation = operation;
      // A loaded message's parts are read from the source, kept in savedBody, before the output
      // is opened, which may be the same file.
      if (operation == SAVE_FILE || operation == SAVE_BYTES)
        for (int i = 0; i < partCount; i++)
          if (fields[i][FILE_PATH].length() == 0) getPartBody(i);
      switch (operation) {
        case LOAD_FILE:
          // Move the filename and reset the state.
          savedBody = bodies[MESSAGE];
          // The headers are taken before the reset. A non-empty value makes loadStream parse them
          // instead of reading a header line from the stream.
          source = fields[MESSAGE][HEADERS];
          // Open the input file.
          in = new FileInputStream(ByteCodec.decodeDefault(savedBody));
          resetState();
          bodies[MESSAGE] = savedBody;
          loadStream(in, new File(ByteCodec.decodeDefault(savedBody)).length());
          break;

        case LOAD_BYTES:
          // Load the bytes into the buffer.
          savedBody = bodies[MESSAGE];
          source = fields[MESSAGE][HEADERS];
          // Open the input bytes.
          in = new ByteArrayInputStream(bodies[MESSAGE]);
          resetState();
          bodies[MESSAGE] = savedBody;
          loadStream(in, savedBody.length);
          break;

        case SAVE_FILE:
          // Open the output file.
          out = new FileOutputStream(ByteCodec.decodeDefault(bodies[MESSAGE]));
          // Write the message to the file.
          writeAll(out);
          break;

        case SAVE_BYTES:
          out = new ByteArrayOutputStream();
          writeAll(out);
          // The saved bytes replace bodies[MESSAGE], where loadBytes would read them.
          bodies[MESSAGE] = ((ByteArrayOutputStream) out).toByteArray();
          break;

        case RESET:
          resetState();
          break;
      }
    }
    catch (IOException e) {
      throw new ClientException(4);
    }
    finally {
      // Cleanup.
      if (in != null) try { in.close(); } catch (IOException e) {}
      if (out != null) try { out.close(); } catch (IOException e) {}
      in = null;
      out = null;
      // Remember the last operation performed on the data.
      storageMode = activeOperation;
      activeOperation = 0;
    }
  }

  public void reportProgress(int percent) 
  { 
    // Progress is dropped when no listener was supplied.
    if (listener != null)
      listener.fireProgress(percent);
  }

  private byte[] savedBody;
  public ProgressListener listener = null;
}
