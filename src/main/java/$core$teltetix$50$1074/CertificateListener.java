package $core$teltetix$50$1074;

public interface CertificateListener {
  /**
   * Overloads are told apart by parameter types. Chain entries use the int form, and keystore
   * entries use the boolean form.
   */
  void a(Object chain, String subject, String issuer, int keyLength, int securityStatus);
  void a(Object chain, String subject, String issuer, boolean keyEntry);
	void a(int errorCode, String description);
	void a(String data);
}
