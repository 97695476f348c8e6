package $core$teltetix$50$1074;

/**
 * A listener that takes part in SSL: it receives status messages and decides whether a server
 * certificate is accepted by setting accept[0].
 */
public interface AuthListener {
  public void onMessage(String message);

  public void onAuthenticate(Object chain, String subject, String issuer, String status, boolean[] accept);
}
