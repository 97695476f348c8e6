package $core$teltetix$50$1074;

public interface ErrorListener {
  /**
   * Receives an error code and its text; WhoisClient keeps the listener only when it implements this
   * interface.
   */
  void fireError(int errorCode, String description);
}
