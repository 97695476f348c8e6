package $core$teltetix$50$1074;

import java.security.cert.X509Certificate;

/**
 * Exactly one form is set per instance: alias and source, a single certificate, or a chain.
 */
public class CertificateChain {

  //Public data
  public String a; // keystore alias
  public String b; // keystore source
  public X509Certificate c;
  public X509Certificate[] d;

  //Constructor
  public CertificateChain(String alias, String source) {
    a = alias;
    b = source;
  }

  public CertificateChain(X509Certificate cert) {
    c = cert;
  }

  public CertificateChain(X509Certificate[] chain) {
    d = chain;
  }
  
  // alias*source, the certificate or the chain
  public Object a() {
    // The alias form takes precedence and is joined with '*', which CertificateLoader.a(Object) splits at the
    // first '*'.
    if (a != null) {
      return a + "*" + b;
    }
    else if (c != null)
      return c;
    else
      return d;
  }
  
}
