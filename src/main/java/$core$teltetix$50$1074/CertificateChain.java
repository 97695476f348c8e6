package $core$teltetix$50$1074;

import java.security.cert.X509Certificate;

/**
 * Exactly one form is set per instance: alias and source, a single certificate, or a chain.
 */
public class CertificateChain {

  //Public data
  public String alias; // keystore alias
  public String source; // keystore source
  public X509Certificate certificate;
  public X509Certificate[] chain;

  //Constructor
  public CertificateChain(String alias, String source) {
    this.alias = alias;
    this.source = source;
  }

  public CertificateChain(X509Certificate cert) {
    certificate = cert;
  }

  public CertificateChain(X509Certificate[] chain) {
    this.chain = chain;
  }
  
  // alias*source, the certificate or the chain
  public Object getValue() {
    // The alias form takes precedence and is joined with '*', which CertificateLoader.setChain splits
    // at the first '*'.
    if (alias != null) {
      return alias + "*" + source;
    }
    else if (certificate != null)
      return certificate;
    else
      return chain;
  }
  
}
