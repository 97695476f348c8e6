package $core$teltetix$50$1074;

public interface ce {
  /**
   * Receives an error code and its text; cf keeps the listener only when it implements this
   * interface.
   */
  void fireError(int errorCode, String description);
}
