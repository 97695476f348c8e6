package $core$teltetix$50$1074;

/**
 * Receives the progress of a MIME message being written, in percent.
 */
public interface ProgressListener {
  public void fireProgress(int percent);
}
