/*
 * Base class for components: holds shared byte and string constants and a per-instance ByteCodec,
 * whose mode is read and set through the charset-mode accessors.
 */
package $core$teltetix$50$1074;

public class ComponentBase {

  public boolean enabled = false;
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final char[] EMPTY_CHARS = new char[0];

  public static final String EMPTY = "";
  public static final String CR = "\r";
  public static final String LF = "\n";
  public static final String CRLF = "\r\n";

  public static final byte[] CR_BYTES = new byte[]{0x0D};
  public static final byte[] LF_BYTES = new byte[]{0x0A};
  public static final byte[] CRLF_BYTES = new byte[]{0x0D, 0x0A};

  public static final byte[] DOUBLE_CRLF_BYTES = new byte[]{0x0D, 0x0A, 0x0D, 0x0A};

  /**
   * Falls back to CRLF when the property is absent; the byte form uses the platform default
   * charset.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
  public static final byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();

  public static final int MODE_1 = 1;
  public static final int MODE_2 = 2;
  public static final int MODE_3 = 3;

  public static final String EMPTY_TEXT = "";
  public static final String WILDCARD = "*";
  public static final String KEY_MANAGER_ALGORITHMS = "SunX509*SunX509";

  public ByteCodec codec;
  public static final int LEVEL_0 = 0;
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  public static final int LEVEL_3 = 3;

  public static final int LEVEL_NONE = 0;


  public ComponentBase() {
    super();
    // The codec picks its starting mode from the default locale.
    codec = new ByteCodec();
  }

  /**
   * Does nothing here; ClientBase overrides it to store the flag under its lock.
   */
  public void setUseEventQueue(boolean useEventQueue) throws ClientException {
  }

  public void setCharsetMode(int charsetMode) {
    // setMode turns any value other than 0 or 1 into 0.
    codec.setMode(charsetMode);
  }

  public int getCharsetMode() {
    return codec.mode;
  }
}
