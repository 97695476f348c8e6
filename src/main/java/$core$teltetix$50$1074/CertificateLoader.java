package $core$teltetix$50$1074;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

/**
 * Certificate access through a KeyStore file or raw X.509 bytes. f is nonzero while an operation
 * runs, and all shared state is guarded by the lock n.
 */
public class CertificateLoader extends ComponentBase {

  // Operation constants

  public final int a               = 0;
  public final int b               = 1;
  public final int c               = 2; // keystore
  public final int d               = 3; // certificate chain
  public final int e               = 4;

  // State
  
  public int f = 0; // current operation

  // Service Properties
  
  public String g = "";  // keystore source: path*password*type
  private String h = ""; // subject filter
  private String i = ""; // alias filter
  public CertificateChain j;           // selected chain
  private X509Certificate k_3; // current certificate
  public boolean l;      // current entry is a key entry

  //Contained Objects
  private ClientException m;      // pending error
  private Object n; // lock
  
  // Listeners 

  private CertificateListener o;

  //Constructor 

  public CertificateLoader(Object listener,Object lock) {
    if (listener instanceof CertificateListener) 
      o = (CertificateListener) listener;
    n = lock;
  }

  // interrupts the current operation
  public void a() {
    // Abort only records d(301) as the pending error; a running loop sees it at its next check and
    // stops.
    synchronized(n) {
      if (f != 0 && m == null)
        m = new ClientException(301);
    }
  }

  // resets the current certificate
  public void b() {
    k_3 = null;
    l = false;
    m = null;
  }

  // fails while an operation is running
  public void c() throws ClientException {
    // Every setter calls this, so state cannot change while f is nonzero (d(10143)).
    synchronized (n) {
      if (f != 0)
        throw new ClientException(10143);
    }
  }

  //Public Methods

  public void a(int action) throws ClientException {
    if (action == 0) {
      a();
      return;
    }

    // The busy check and the setting of f happen under one lock, so a concurrent call fails in
    // c().
    synchronized(n) {
      c();
      b();
      f = action;
    }
    try {
      switch (action) {
        case 1:
        case 4:
          // These actions always fail, with a d built without arguments.
          throw new ClientException();
        case 2:
          // g is parsed as path*password*type. "a.jks*pw*PKCS12" gives path a.jks, password pw and
          // type PKCS12. "a.jks" alone gives no password and type JKS. "a.jks**X" gives a null
          // password and type X.
          String filePath = "";
          char[] keyStorePassword = null;
          String keyStoreType = "JKS";
          int start = 0;
          int end = g.indexOf('*', start);
          if (end != -1) {
            filePath = g.substring(start,end);
            start = end+1;
            end = g.indexOf('*',start);
          }
          else if (start < g.length()) {
            filePath = g.substring(start);
            start = g.length();
          }
          if (end != -1) {
            if (end > start)
              keyStorePassword = g.substring(start,end).toCharArray();
            start = end+1;
            end = g.indexOf('*',start);
          }
          else if (start < g.length()) {
            keyStorePassword = g.substring(start).toCharArray();
            start = g.length();
          }
          if (start < g.length())
            keyStoreType = g.substring(start);

          KeyStore ks = KeyStore.getInstance(keyStoreType);
          ks.load(new FileInputStream(filePath), keyStorePassword);
          Enumeration aliases = ks.aliases();
          String currentAlias;

          // With an alias filter, the scan stops at the matching alias and leaves it current. With
          // a subject filter, it stops at the matching subject. With neither, one event fires per
          // certificate. If nothing matches, the last certificate examined stays current.
          while (aliases.hasMoreElements()) {
            currentAlias = (String)aliases.nextElement();
            Certificate cert = ks.getCertificate(currentAlias);
            if (cert instanceof X509Certificate) {
	      synchronized(n) {
                if (m != null) 
                  break;
                k_3 = (X509Certificate) cert;
                l = ks.isKeyEntry(currentAlias);
                CertificateChain chain = new CertificateChain(currentAlias,g);
      	        if (i.length() > 0) {
      	          if (i.equals(currentAlias))
      	            break;
      	        } else {
                  String currentSubject = k_3.getSubjectDN().toString();
      	          if (h.length() > 0) {
      	            if (h.equals(currentSubject))
      	              break;
      	          } else
                    a(chain,currentSubject, k_3.getIssuerDN().toString(), l);
      	        }
              }
            }
          }
          break;
        case 3:
          // Does nothing without a chain or when the chain holds no certificate array.
          if (j == null) break;
          Object val = j.a();
          if (!(val instanceof X509Certificate[])) break;
          X509Certificate[] x500Certs = (X509Certificate[])val;
	  synchronized(n) {
            // Fires one event per certificate in the chain, with key length and security 0, and
            // stops once an abort is pending.
            for (int i=0;i<x500Certs.length && m == null;i++) {
              k_3 = x500Certs[i];
              String subject = k_3.getSubjectDN().toString();
              String issuer = k_3.getIssuerDN().toString();
  	      a(new CertificateChain(k_3), subject, issuer, 0, 0);
            }
          }
          break;
      }
    } catch (Exception e) {
      // Any exception is wrapped in d unless an error such as the abort's is already pending.
      if (m == null)
        m = new ClientException(e);
    } finally {
      synchronized(n) {
        f = 0;
        // The filters are cleared after every run, so each one applies to a single search.
        i = "";
        h = "";
        if (m != null) 
          throw m;
      }
    }
  }

  public void a(byte[] data) throws ClientException {
		a(data,0,data.length);
  }

  /**
   * Loading from bytes drops any keystore source or chain; a parse failure is wrapped in d.
   */
  public void a(byte[] data, int start, int length) throws ClientException {
    c();
    j = null;
    k_3 = null;
    l = false;
    g = "";
    try {
      ByteArrayInputStream inputStream = new ByteArrayInputStream(data,start,length);
      k_3 = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
    }
    catch (Exception e) {
      throw new ClientException(e);
    }
  }

  public void a(String path) throws ClientException {
    c();
    j = null;
    g = path != null ? path : "";
  }

  public void b(String subjectFilter) throws ClientException {
    c();
    j = null;
    h = subjectFilter != null ? subjectFilter : "";
    a(2);
  }

  public void a(Object chainCert) throws ClientException {
    c();
    if (chainCert == null) return;
    Object cert = ((CertificateChain)chainCert).a();
    synchronized(n) {
      // A String value has the form alias*source and reselects that alias by rerunning the
      // keystore search. A value without '*' clears both before the search.
      if (cert instanceof String) {
        try {
          String tmp = (String)cert;
          int index = tmp.indexOf('*');
          a(0);
          i = tmp.substring(0,index);
          g = tmp.substring(index+1);
        }
        catch (Exception e) {
          g = "";
          i = "";
        }
        j = null;
        a(2);
      }
      else if (cert instanceof X509Certificate) {
        g = "";
        j = (CertificateChain)chainCert;
        k_3 = (X509Certificate)cert;
      }
      else {
        g = "";
        j = (CertificateChain)chainCert;
        // For a chain the first certificate becomes current, and it is never marked as a key
        // entry.
        k_3 = ((X509Certificate[])cert)[0];
        l = false;
      }
    }
  }

  public String d() {
    return k_3 != null ? k_3.getNotBefore().toString() : "";
  }

  public byte[] e() {
    try {
      return k_3 != null ? k_3.getEncoded() : ComponentBase.EMPTY_BYTES;
    }
    catch (Exception e) {
      return ComponentBase.EMPTY_BYTES;
    }
  }

  public int f() {
    return 1;
  }

  public void b(int value) throws ClientException {
  }

  public String g() {
    return k_3 != null ? k_3.getNotAfter().toString() : "";
  }

  public String h() {
    return k_3 != null ? k_3.getIssuerDN().toString() : "";
  }

  // public key as hex
  public String i() {
    // Hex of the DSA Y value or the RSA modulus; any other key type gives "".
    if (k_3 == null) return "";
    PublicKey pk = k_3.getPublicKey();
    if (pk instanceof DSAPublicKey)
      return ((DSAPublicKey)pk).getY().toString(16);
    else if (pk instanceof RSAPublicKey)
      return ((RSAPublicKey)pk).getModulus().toString(16);
    else 
      return "";
  }

  public String j() {
    return k_3 != null ? k_3.getPublicKey().getAlgorithm() : "";
  }

  public int k() {
    // Estimates the key size from hex digits times 4, so 256 hex digits gives 1024.
    return i().length() * 4;
  }

  public String l() {
    return k_3 != null ? k_3.getSerialNumber().toString(16) : "";
  }

  public String m() {
    return k_3 != null ? k_3.getSigAlgName() : "";
  }

  public String n() {
    return k_3 != null ? k_3.getSubjectDN().toString() : "";
  }

  public String o() {
    return "";
  }

  public String p() {
    return "";
  }

  public String q() {
    return "";
  }

  public int r() {
    return 0;
  }

  public String s() {
    return k_3 != null ? Integer.toString(k_3.getVersion()) : "";
  }

  //Public Methods

  public void t() throws ClientException {
  }

  public void u() throws ClientException {
  }
  public void v() throws ClientException {
  }

  public void w() throws ClientException {
  }
  
  //Event Firing Methods
  public void a(Object chain, String subject, String issuer, boolean keyEntry) {
    // Listener callbacks run while holding the lock n.
    synchronized(n) {
      if (o != null) 
        o.a(chain,subject,issuer,keyEntry);
    }
  }
  
  public void a(Object chain, String subject, String issuer, int keyLength, int security) {      synchronized(n) {
      if (o != null) 
        o.a(chain,subject,issuer,keyLength, security);
    }
  }

}
