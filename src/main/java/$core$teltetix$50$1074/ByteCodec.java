/*
 * Converts between Java strings and bytes for mail text, and builds and reads RFC 2047 header
 * words. A mode, picked from the default locale or set by setMode, fixes three things: the body
 * charset, the header charset and the charsets that headers may be encoded in. foldHeader splits a
 * header into a plain run and an ISO-2022-JP run, then wraps them into CRLF-folded lines.
 * decodeHeader undoes encoded words and raw ISO-2022-JP escapes. Static helpers wrap the String
 * and byte conversions with fallbacks, and dotStuff prepares data for SMTP.
 */
package $core$teltetix$50$1074;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

public class ByteCodec {

  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final char[] EMPTY_CHARS = new char[0];
  public static final String CRLF = "\r\n";
  public static final String EMPTY = "";

  /**
   * Holds only the empty name and US-ASCII, so pickCharset never yields ISO-2022-JP for it.
   * encodeHeader therefore only folds lines and never creates encoded words.
   */
  private static Vector defaultCharsets = new Vector();

  static {
    defaultCharsets.add(EMPTY);
    defaultCharsets.add("US-ASCII");
  }

  /**
   * The charsets foldHeader may switch into under encodeHeaderForMode. Every setMode call rebuilds
   * this list.
   */
  private Vector modeCharsets = new Vector();

  /**
   * Assigning this field directly changes nothing else; setMode is what also sets the charsets and
   * modeCharsets.
   */
  public int mode;
  /**
   * Null in mode 0, which makes parseCharset return at once. Empty in mode 1 until parseCharset
   * stores a Content-Type charset, which decode(byte[]) then uses.
   */
  public String headerCharset;
  private String bodyCharset;


  public ByteCodec() {
    Locale locale = Locale.getDefault();

    // Either Japanese locale starts in mode 1 with ISO-2022-JP bodies; every other locale starts
    // in mode 0.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      setMode(1);
    } else {
      setMode(0);
    }
  }

  public void setMode(int mode) {
    // Values outside 0..1 fall back to 0, so setMode(5) behaves like setMode(0).
    this.mode = ( (mode >= 0) && (mode < 2)) ? mode : 0;
    modeCharsets = new Vector();

    switch (this.mode) {
      case 0:
        headerCharset = null;
        bodyCharset = null;

        modeCharsets.add("US-ASCII");
        break;

      case 1:
        bodyCharset = "ISO-2022-JP";
        headerCharset = EMPTY;

        modeCharsets.add("US-ASCII");
        modeCharsets.add("ISO-2022-JP");
        break;

      default:
    }
  }

  public void reset() {
    // Rebuilds the state of the current mode, which also undoes a charset stored by parseCharset.
    setMode(mode);
  }

  public String getHeaderCharset() {
    return (headerCharset == null) ? EMPTY : headerCharset;
  }

  public String getBodyCharset() {
    return (bodyCharset == null) ? EMPTY : bodyCharset;
  }

  private static String pickCharset(char c, Vector charsetList) {
    String charset;
    // Any bit above the low seven means the char is outside ASCII: 'é' (0xE9) gives a non-zero
    // result, 'A' (0x41) gives zero.
    boolean useJIS = ( (c & 0xFF80) != 0);

    charset = useJIS ? "ISO-2022-JP" : EMPTY;

    // A non-ASCII char maps to ISO-2022-JP only when the list holds it. Otherwise, and for ASCII
    // chars, the empty name means plain text.
    return charsetList.contains(charset) ? charset : EMPTY;
  }

  private static boolean canUseCharset(char c, String charset, Vector charsetList) {
    if (c == ' ') {
      return true;
    }

    // pickCharset returns only the empty name or ISO-2022-JP. So this method is false only for a
    // non-ASCII char while the current group is plain, and ASCII chars and spaces never end an
    // ISO-2022-JP group.
    String preferred = pickCharset(c, charsetList);
    if (preferred.equals(EMPTY)) {
      return true;
    } else if (preferred.equals(charset)) {
      return true;
    }

    return (preferred.length() == 0 && charset.equals("US-ASCII"));
  }

  public String encodeHeader(String s, int encodeThreshold) {
    return foldHeader(s, encodeThreshold, defaultCharsets);
  }

  public String encodeHeaderForMode(String s, int encodeThreshold) {
    return foldHeader(s, encodeThreshold, modeCharsets);
  }

  /**
   * Ends the line with CRLF and starts the next with one space, the folding whitespace that marks
   * a continuation line.
   */
  private static void flushLine(StringBuffer sbLine, StringBuffer sbReturnValue) {
    sbReturnValue.append(sbLine.toString()).append(CRLF);
    sbLine.setLength(0);
    sbLine.append(" ");
  }

  /**
   * Appends one =?charset?B?text?= word, whose text is the charset bytes of s run through
   * DataCodec with format 1, the format decodeHeader uses for B words. If any step throws, nothing
   * is appended.
   */
  private static void appendEncodedWord(String s, String charset, StringBuffer sbLine) {
    try {
      DataCodec encoder = new DataCodec(null, new Object());
      String encoded;

      encoder.setDecodedData(encode(s, charset));
      encoder.format = 1;
      encoder.runAction(4);

      encoded = decodeLatin1(encoder.encodedData);
      sbLine.append("=?").append(charset).append("?B?").append(encoded).append("?=");
    } catch (Exception ex) {
    }
  }

  /**
   * Finds how many leading chars of s encode to at most maxBytes, halving the length until they
   * fit. A 40-char clause too long at 40 and 20 chars but not at 10 gives 10. A budget of zero or
   * less gives 0, and an encoding exception gives maxBytes.
   */
  private static int maxEncodedLength(String s, String charset, int maxBytes) {
    if (maxBytes <= 0) {
      return 0;
    }

    try {
      int curLength = s.length();
      byte[] encoded = encode(s.substring(0, curLength), charset);

      while (encoded.length > maxBytes) {
        curLength /= 2;
        encoded = encode(s.substring(0, curLength), charset);
      }

      return curLength;
    } catch (Exception ex) {
    }

    return maxBytes;
  }

  /**
   * vGroupEnds and vCharsets describe each run of one charset, and vTransitions holds the cut
   * points inside those runs. The second loop emits every run piece by piece: plain pieces
   * verbatim, ISO-2022-JP pieces as encoded words sized to fit a 74-char line.
   */
  private String foldHeader(String s, int maxLineLength, Vector charsetList) {
    Vector vTransitions = new Vector();
    Vector vCharsets = new Vector();
    Vector vGroupEnds = new Vector();
    String curCharset = EMPTY;
    int curChar;
    char c;

    for (curChar = 0; curChar < s.length(); curChar++) {
      c = s.charAt(curChar);
      if (c == '\r' || c == '\n' || c == '\t') {
        // The replacement only steers grouping. Pieces are later cut from s itself, so the
        // original CR, LF or tab reaches the output.
        c = ' ';
      }

      if (!canUseCharset(c, curCharset, charsetList)) {
        // Closes the current run at this char and opens one in the char's charset; this position
        // is also a cut point.
        vGroupEnds.add(new Integer(curChar));
        vCharsets.add(curCharset);

        // Mark the group end for the previous state
        vTransitions.add(new Integer(curChar));
        curCharset = pickCharset(c, charsetList);
      } else if (c == ' ' && curCharset.length() == 0) {
        // In plain text each space is a cut point, so every word piece starts with its leading
        // space and can move to the next line whole.
        vTransitions.add(new Integer(curChar));
      }
    }

    // Add current state's group end

    vGroupEnds.add(new Integer(s.length()));
    // The last run and the last cut point both end at s.length(), so neither list is ever empty.
    vCharsets.add(curCharset);

    vTransitions.add(new Integer(s.length()));

    String groupCharset;
    int curCharsetIdx = 0;
    int curTransitionIdx = 0;

    int curGroupStart = 0;
    int curGroupEnd = 0;
    int nextGroupEnd = 0;

    StringBuffer sbLine = new StringBuffer();
    StringBuffer sbReturnValue = new StringBuffer();

    // iterate over groups
    while (true) {
      if (curCharsetIdx >= vGroupEnds.size()) {
        break;
      }
      groupCharset = (String) vCharsets.elementAt(curCharsetIdx);
      nextGroupEnd = ( (Integer) vGroupEnds.elementAt(curCharsetIdx)).intValue();

      // iterate over whitespaces
      while (true) {
        if (curGroupStart >= curGroupEnd) {
          try {
            // Moves to the next cut point. Once the cut points are used up, elementAt throws and
            // curGroupEnd stays as it was.
            curGroupEnd = ( (Integer) vTransitions.elementAt(curTransitionIdx++)).intValue();
            continue;
          } catch (Exception ex) {
          }
        }

        String subClause = s.substring(curGroupStart, curGroupEnd);

        if (groupCharset.length() > 0) {
          // encode text in BASE64 format

          final int bufferWidth = 74;
          int encodingOverhead = 2; // "=?"
          int effectiveBufferWidth = bufferWidth - encodingOverhead - groupCharset.length();
          effectiveBufferWidth--; // "?"
          effectiveBufferWidth -= 1; // "B"

          effectiveBufferWidth -= 1; // "?"
          effectiveBufferWidth -= sbLine.length();
          effectiveBufferWidth -= 2; // "?="
          effectiveBufferWidth -= 1; // separating space
          // Base64 gives 4 chars per 3 bytes, so this turns the room left on the line into a byte
          // budget. For ISO-2022-JP on a 5-char line: 74-2-11-1-1-1-5-2-1 = 50, then 50*3/4 = 37,
          // and 37-3 = 34 bytes.
          effectiveBufferWidth *= 3;
          effectiveBufferWidth /= 4;

          effectiveBufferWidth = effectiveBufferWidth - 3; // The sign EQUALS that might appear at the end

          int maxChars = maxEncodedLength(subClause, groupCharset, effectiveBufferWidth);

          if (subClause.length() > maxChars) {
            // If fewer than two chars fit, the line is flushed and the same clause retried on a
            // new line, where the budget is larger.
            if (maxChars < 2) {
              flushLine(sbLine, sbReturnValue);
              continue;
            }

            subClause = subClause.substring(0, maxChars);
            // Only the part encoded now is skipped; the rest of the clause is taken on the next
            // pass.
            curGroupStart += maxChars;
          } else {
            curGroupStart += subClause.length();
          }

          // Append the encoded subclause to the buffer

          appendEncodedWord(subClause, groupCharset, sbLine);
        } else {
          // output verbatim

          if (sbLine.length() > 1 && (sbLine.length() + subClause.length()) > 74) {
            // Only a line holding more than its leading space is flushed. A piece longer than 74
            // chars on a fresh line is therefore appended whole rather than retried forever.
            flushLine(sbLine, sbReturnValue);
            continue;
          } else {
            sbLine.append(subClause);
            curGroupStart = curGroupEnd;
          }
        }

        if (curGroupStart >= nextGroupEnd) {
          break;
        }
      }
      curCharsetIdx++;
    }

    // The last line gets no trailing CRLF.
    sbReturnValue.append(sbLine.toString());

    return sbReturnValue.toString();
  }

  /**
   * Mode 0 returns the header as given. Otherwise the first loop replaces each encoded word with
   * its decoded text in unfoldedString. The second loop then decodes raw ISO-2022-JP runs still
   * present there.
   */
  public String decodeHeader(String s) {
    if (mode == 0) {
      return s;
    }

    int nStart = 0;
    int nEnd;
    int nClose;
    int curEnd;
    String separator;
    String charset;
    String encoding;

    String unfoldedString = EMPTY;

    while (true) {
      nEnd = s.indexOf("=?", nStart);
      if (nEnd == -1) {
        break;
      }
      curEnd = nEnd + 2;

      // The close marker is looked for after the charset's and the encoding's "?", since Q text
      // may start with "=": "=?cs?Q?=E9?=".
      nClose = s.indexOf("?", curEnd);
      nClose = (nClose == -1) ? -1 : s.indexOf("?", nClose + 1);
      nClose = (nClose == -1) ? -1 : s.indexOf("?=", nClose + 1);
      if (nClose == -1) {
        break;
      }

      unfoldedString = new StringBuffer().append(unfoldedString).append(s.substring(nStart, curEnd - 2)).toString();
      nStart = nClose;

      //parse out charset
      separator = "?";
      nEnd = s.indexOf(separator, curEnd);
      if (nEnd == nStart) {
        break;
      }
      charset = s.substring(curEnd, nEnd);
      curEnd = nEnd + 1;

      //parse our encoding type
      nEnd = s.indexOf(separator, curEnd);
      if (nEnd == nStart) {
        break;
      }
      encoding = s.substring(curEnd, nEnd);
      curEnd = nEnd + 1;

      nEnd = nStart;

      String encodedPart = s.substring(curEnd, nEnd);
      try {
        DataCodec decoder = new DataCodec(null, new Object());

        decoder.setEncodedData(encodeAscii(encodedPart));
        // B or b selects format 1; any other encoding letter gets format 2.
        decoder.format = encoding.equalsIgnoreCase("b") ? 1 : 2;
        decoder.runAction(3);

        unfoldedString = new StringBuffer().append(unfoldedString).append(decode(decoder.decodedData,
            charset)).toString();
      } catch (Exception ex) {
        // A word that does not decode is kept as it came.
        unfoldedString = unfoldedString + "=?" + charset + "?" + encoding + "?" + encodedPart
            + "?=";
      }

      nStart = nEnd + 2;
      // One space right after a word is dropped, so "=?cs?B?x?= =?cs?B?y?=" yields the two decoded
      // texts with no gap between them.
      if (s.indexOf(" ", nStart) == nStart) {
        nStart++; // crop whitespace
      }
    }

    unfoldedString = new StringBuffer().append(unfoldedString).append(s.substring(nStart)).
        toString();

    String returnedString = EMPTY;
    nStart = 0;

    while (true) {
      nEnd = unfoldedString.indexOf("\u001b$@", nStart);
      nClose = unfoldedString.indexOf("\u001b$B", nStart);
      if (nEnd == -1 || (nClose != -1 && nClose < nEnd)) {
        nEnd = nClose;
      }

      if (nEnd == -1) {
        break;
      }

      // A closing ESC ( B anywhere after the start is used first; ESC ( J is used only when no ESC
      // ( B follows. With neither, the loop stops and the rest is copied unchanged.
      nClose = unfoldedString.indexOf("\u001b(B", nEnd);

      if (nClose == -1) {
        nClose = unfoldedString.indexOf("\u001b(J", nEnd);
      }

      if (nClose == -1) {
        break;
      }
      returnedString = new StringBuffer().append(returnedString).append(unfoldedString.substring(
          nStart, nEnd)).toString();
      // The run from the opening escape through the 3-char closing escape is decoded as
      // ISO-2022-JP. If that throws, the run is left out.
      nStart = nClose + 3;

      try {
        returnedString = new StringBuffer().append(returnedString).append(decode(encodeAscii(unfoldedString.
            substring(nEnd, nStart)), "ISO-2022-JP")).toString();
      } catch (Exception ex) {
      }
    }

    if (nStart < unfoldedString.length()) {
      returnedString = new StringBuffer().append(returnedString).append(unfoldedString.substring(
          nStart)).toString();
    }

    return returnedString;
  }

  public String decode(byte[] buffer) {
    // Uses the charset from parseCharset when one is set, otherwise the platform default. encode
    // below uses the body charset instead.
    return ( (headerCharset == null) || (headerCharset.length() <= 0)) ? decodeDefault(buffer) : decode(buffer, headerCharset);
  }

  public byte[] encode(String decoded) throws ClientException {
    return ( (bodyCharset == null) || (bodyCharset.length() <= 0)) ? encodeDefault(decoded) : encode(decoded, bodyCharset);
  }

  /**
   * For text/plain; charset="ISO-2022-JP"; format=flowed, the value between '=' and ';' is trimmed
   * and unquoted to ISO-2022-JP.
   */
  public void parseCharset(String contentType) {
    if (headerCharset == null) {
      return;
    }
    String work = contentType.toLowerCase();

    int loc = work.indexOf("charset");
    if (loc == -1) {
      return;
    }
    int loc2 = contentType.indexOf("=", loc);
    if (loc2 == -1) {
      return;
    }

    int loc3 = contentType.indexOf(";", loc2 + 1);
    if (loc3 == -1) {
      headerCharset = contentType.substring(loc2 + 1);
    } else {
      headerCharset = contentType.substring(loc2 + 1, loc3);
    }
    headerCharset = headerCharset.trim();

    if (headerCharset.startsWith("\"")) {
      headerCharset = headerCharset.substring(1);
    }
    if (headerCharset.endsWith("\"")) {
      headerCharset = headerCharset.substring(0, headerCharset.length() - 1);
    }
  }

  /**
   * Doubles a dot that starts the data or follows an LF, as SMTP requires: ".a\n.b" becomes
   * "..a\n..b".
   */
  public static ByteBuffer dotStuff(ByteBuffer bytes) {

    int loc = 0;
    int loc2 = 0;
    byte[] LF_DOT = encodeAscii("\n.");
    byte[] DOT = encodeAscii(".");

    ByteBuffer sb = new ByteBuffer();
    if (bytes.indexOf(DOT) == 0) {
      sb.append(DOT).append(DOT);
      loc = 1;
    }

    while (true) {
      loc2 = bytes.indexOf(LF_DOT, loc);
      if (loc2 < 0) {
        break;
      }
      sb.append(bytes.toBytes(loc, loc2)).append(LF_DOT).append(DOT);
      loc = loc2 + 2;
    }

    return sb.append(bytes.toBytes(loc, bytes.length));
  }

  /**
   * Empty input gives "". A decode counts only if re-encoding the result gives exactly length
   * bytes. Otherwise ISO-2022-JP is retried as SJIS, and every other charset, SJIS included, falls
   * back to Latin-1, so recursion is one level at most.
   */
  public static String decode(byte[] buffer, int offset, int length, String charset) {
    if (length == 0) {
      return "";
    }

    String decoded = "";

    try {
      decoded = new String(buffer, offset, length, charset);
    } catch (Exception ex) {
    }

    try {
      if (decoded.getBytes(charset).length == length) {
        return decoded;
      }
    } catch (Exception ex) {
    }

    if ("ISO-2022-JP".equals(charset)) {
      return decode(buffer, offset, length, "SJIS");
    } else {
      return decodeLatin1(buffer, offset, length);
    }
  }

  public static String decode(byte[] buffer, String charset) {
    return decode(buffer, 0, buffer.length, charset);
  }

  public static String decodeDefault(byte[] buffer) {
    return new String(buffer);
  }

  public static String decodeDefault(byte[] buffer, int offset, int length) {
    return new String(buffer, offset, length);
  }

  public static String decodeLatin1(byte[] buffer) {
    String decoded;

    try {
      // ISO-8859-1 maps each byte to exactly one char, so every byte value survives.
      decoded = new String(buffer, "ISO-8859-1");
    } catch (UnsupportedEncodingException ex) {
      decoded = decodeDefault(buffer);
    }

    return decoded;
  }

  public static String decodeLatin1(byte[] buffer, int offset, int length) {
    String decoded;

    try {
      decoded = new String(buffer, offset, length, "ISO-8859-1");
    } catch (UnsupportedEncodingException ex) {
      decoded = decodeDefault(buffer, offset, length);
    }

    return decoded;
  }

  public static String decodeUtf8(byte[] buffer) {
    String decoded;

    try {
      decoded = new String(buffer, "UTF8");
    } catch (UnsupportedEncodingException ex) {
      decoded = decodeDefault(buffer);
    }

    return decoded;
  }

  /**
   * A null or empty charset uses the platform default. An unknown charset is rethrown as
   * ClientException.
   */
  public static byte[] encode(String decoded, String charset) throws ClientException {
    byte[] buffer;

    try {
      // A null decoded string also throws here, and that too is wrapped in ClientException.
      buffer = (charset == null || charset.length() == 0) ? encodeDefault(decoded) : decoded.getBytes(
          charset);
    } catch (Exception ex) {
      throw new ClientException(ex);
    }

    return buffer;
  }

  public static byte[] encodeDefault(String decoded) {
    return decoded.getBytes();
  }

  public static byte[] encodeAscii(String decoded) {
    try {
      // Chars outside ASCII become '?', the replacement String.getBytes uses for US-ASCII.
      return decoded.getBytes("US-ASCII");
    } catch (UnsupportedEncodingException ex) {
      return encodeDefault(decoded);
    }
  }

  public static byte[] encodeUtf8(String decoded) {
    try {
      return decoded.getBytes("UTF8");
    } catch (UnsupportedEncodingException ex) {
      return encodeDefault(decoded);
    }
  }
}
