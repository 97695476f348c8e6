package $core$teltetix$50$1074;

/**
 * The one exception of the library: a numeric code and a message. A code given without a message
 * gets the description of the code, or "Error N" when the code has none. Without a code the code
 * is 1, since 0 reports success to the listeners.
 */
public class ClientException extends Exception {

  private int code;

  private static final int[] CODES = {
      1, 3, 4, 5, 6, 127, 166, 201, 280, 284, 285, 301, 302, 303, 304, 32000};
  private static final String[] TEXTS = {
      "Operation failed", "Cannot create output", "Cannot open file", "Cannot read file", "Cannot write data",
      "Not supported", "Busy performing another operation", "Timeout",
      "Index out of range", "Busy performing another operation", "No free temporary file name",
      "Interrupted", "Cannot open input file", "Cannot open output file",
      "Cannot write to output file", "Connection closed"};

  public ClientException() {
    this(1);
  }

  public ClientException(int code) {
    this(code, describe(code));
  }

  public ClientException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ClientException(String message) {
    this(1, message);
  }

  /** A ClientException given as the cause passes on its code. */
  public ClientException(Exception cause) {
    this(cause instanceof ClientException ? ((ClientException) cause).code : 1, String.valueOf(cause.getMessage()));
    initCause(cause);
  }

  public int getCode() {
    return code;
  }

  private static String describe(int code) {
    for (int i = 0; i < CODES.length; i++) {
      if (CODES[i] == code) {
        return TEXTS[i];
      }
    }
    return "Error " + code;
  }
}
