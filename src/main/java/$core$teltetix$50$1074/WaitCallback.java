/*
 * Receives a wait timeout in milliseconds and may throw ClientException.
 */
package $core$teltetix$50$1074;

public interface WaitCallback
{
  public void onWait(final int millisecondsTimeout) throws ClientException;
}
