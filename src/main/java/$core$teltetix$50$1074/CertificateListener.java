package $core$teltetix$50$1074;

public interface CertificateListener {
  /**
   * Chain entries go to fireCertificate, and keystore entries to fireKeystoreEntry.
   */
  void fireCertificate(Object chain, String subject, String issuer, int keyLength, int securityStatus);
  void fireKeystoreEntry(Object chain, String subject, String issuer, boolean keyEntry);
	void fireError(int errorCode, String description);
	void a(String data);
}
