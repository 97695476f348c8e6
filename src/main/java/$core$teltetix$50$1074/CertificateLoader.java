/*
 * Loads X.509 certificates either from a KeyStore file or from encoded bytes, and exposes fields
 * of the current certificate through string getters. perform(2) parses g as path*password*type and
 * walks the keystore's aliases. It either stops at the entry matching the alias or subject filter,
 * which stays current, or reports every X.509 entry to the listener. perform(3) reports each
 * certificate of the selected chain j. Setters call checkIdle first, and operation, pendingError
 * and the filters are shared with interrupt() under lock. Both filters are cleared when each run
 * ends, so a filter applies to one perform call only.
 */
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
 * Certificate access through a KeyStore file or raw X.509 bytes. operation is nonzero while one
 * runs, and all shared state is guarded by lock.
 */
public class CertificateLoader extends ComponentBase {

  // Operation constants

  public final int a               = 0;
  /**
   * These values match the action numbers perform switches on; 0 only interrupts and never runs an
   * action.
   */
  public final int b               = 1;
  public final int c               = 2; // keystore
  public final int d               = 3; // certificate chain
  public final int e               = 4;

  // State
  
  public int operation = 0; // current operation

  // Service Properties
  
  public String g = "";  // keystore source: path*password*type
  /**
   * Compared for exact equality with the subject DN string; set by setSubject and cleared after
   * each perform.
   */
  private String h = ""; // subject filter
  /**
   * Set by setChain from the alias part of an alias*source value; when non-empty the subject
   * filter is not consulted.
   */
  private String i = ""; // alias filter
  /**
   * Holds an alias, a single certificate or a chain; perform(3) acts only on the chain form.
   */
  public CertificateChain j;           // selected chain
  private X509Certificate certificate; // current certificate
  public boolean l;      // current entry is a key entry

  //Contained Objects
  private ClientException pendingError;      // pending error
  /**
   * Monitor supplied by the caller; interrupt, checkIdle, the keystore loop and event firing all
   * synchronize on it.
   */
  private Object lock; // lock
  
  // Listeners 

  private CertificateListener o;

  //Constructor 

  public CertificateLoader(Object listener,Object lock) {
    // Any other listener object leaves o null, and the fire methods then drop their events.
    if (listener instanceof CertificateListener) 
      o = (CertificateListener) listener;
    this.lock = lock;
  }

  // interrupts the current operation
  public void interrupt() {
    // Abort only records error 301 as pendingError; a running loop sees it at its next check and
    // stops.
    synchronized(lock) {
      // An idle loader records nothing, and a second interrupt never replaces an error already
      // pending.
      if (operation != 0 && pendingError == null)
        pendingError = new ClientException(301);
    }
  }

  // resets the current certificate
  public void reset() {
    // Source, filters and selected chain are left as they are; only the per-run state is cleared.
    certificate = null;
    l = false;
    pendingError = null;
  }

  // fails while an operation is running
  public void checkIdle() throws ClientException {
    // Every setter calls this, so state cannot change while operation is nonzero (error 10143).
    synchronized (lock) {
      if (operation != 0)
        throw new ClientException(10143);
    }
  }

  //Public Methods

  public void perform(int action) throws ClientException {
    // Action 0 skips the busy check and only flags an abort.
    if (action == 0) {
      interrupt();
      return;
    }

    // The busy check and the setting of operation happen under one lock, so a concurrent call
    // fails in checkIdle().
    synchronized(lock) {
      // Java monitors are reentrant, so checkIdle can take lock again while it is held here.
      checkIdle();
      reset();
      operation = action;
    }
    try {
      switch (action) {
        case 1:
        case 4:
          // These actions always fail, with a ClientException built without arguments.
          throw new ClientException();
        case 2:
          // g is split at '*' into path, password and type, and missing parts keep these defaults;
          // "store.jks*abc*PKCS12" gives path store.jks, password abc and type PKCS12, while
          // "store.jks" gives a null password and type JKS.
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
            // An empty middle part, as in "store.jks**JKS", leaves the password null rather than
            // empty.
            if (end > start)
              keyStorePassword = g.substring(start,end).toCharArray();
            start = end+1;
            end = g.indexOf('*',start);
          }
          else if (start < g.length()) {
            keyStorePassword = g.substring(start).toCharArray();
            start = g.length();
          }
          // Everything after the second '*' is the type, including any further '*' characters.
          if (start < g.length())
            keyStoreType = g.substring(start);

          KeyStore ks = KeyStore.getInstance(keyStoreType);
          // A missing file or a wrong password throws here, and the catch below turns it into the
          // pending error.
          ks.load(new FileInputStream(filePath), keyStorePassword);
          Enumeration aliases = ks.aliases();
          String currentAlias;

          while (aliases.hasMoreElements()) {
            currentAlias = (String)aliases.nextElement();
            Certificate cert = ks.getCertificate(currentAlias);
            // Aliases with no certificate, or a certificate that is not X.509, are skipped without
            // an event.
            if (cert instanceof X509Certificate) {
	      synchronized(lock) {
                // An abort flagged by interrupt() ends the walk before the next entry becomes
                // current.
                if (pendingError != null) 
                  break;
                certificate = (X509Certificate) cert;
                l = ks.isKeyEntry(currentAlias);
                // The chain carries the alias and the whole source string, so passing it back to
                // setChain reloads this same entry.
                CertificateChain chain = new CertificateChain(currentAlias,g);
      	        // With an alias filter the walk stops at the matching alias and reports nothing;
      	        // otherwise a subject filter does the same by DN string, and with neither filter
      	        // each X.509 entry is reported.
      	        if (i.length() > 0) {
      	          if (i.equals(currentAlias))
      	            break;
      	        } else {
                  String currentSubject = certificate.getSubjectDN().toString();
      	          if (h.length() > 0) {
      	            if (h.equals(currentSubject))
      	              break;
      	          } else
                    fireKeystoreEntry(chain,currentSubject, certificate.getIssuerDN().toString(), l);
      	        }
              }
            }
          }
          break;
        case 3:
          // With no selected chain, or one holding an alias or a single certificate, this action
          // does nothing.
          if (j == null) break;
          Object val = j.getValue();
          if (!(val instanceof X509Certificate[])) break;
          X509Certificate[] x500Certs = (X509Certificate[])val;
	  synchronized(lock) {
            // pendingError is checked before each certificate, and each one becomes current in
            // turn, so the last one reported stays current.
            for (int i=0;i<x500Certs.length && pendingError == null;i++) {
              certificate = x500Certs[i];
              String subject = certificate.getSubjectDN().toString();
              String issuer = certificate.getIssuerDN().toString();
  	      // Key length and security status are both passed as 0.
  	      fireCertificate(new CertificateChain(certificate), subject, issuer, 0, 0);
            }
          }
          break;
      }
    } catch (Exception e) {
      // Any exception is wrapped unless an error such as the abort's is already pending.
      if (pendingError == null)
        pendingError = new ClientException(e);
    } finally {
      // operation returns to 0 and both filters are cleared before any pending error is thrown, so
      // a failed run neither blocks the next one nor leaves its filter behind.
      synchronized(lock) {
        operation = 0;
        i = "";
        h = "";
        if (pendingError != null) 
          throw pendingError;
      }
    }
  }

  public void setEncoded(byte[] data) throws ClientException {
		setEncoded(data,0,data.length);
  }

  /**
   * Loading from bytes drops any keystore source or chain; a parse failure is wrapped.
   */
  public void setEncoded(byte[] data, int start, int length) throws ClientException {
    // Fields are cleared before parsing, so a failed parse leaves no current certificate and no
    // source.
    checkIdle();
    j = null;
    certificate = null;
    l = false;
    g = "";
    try {
      ByteArrayInputStream inputStream = new ByteArrayInputStream(data,start,length);
      // Only one certificate is read from the given range, and any failure, including a failed
      // cast, is wrapped in a ClientException.
      certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
    }
    catch (Exception e) {
      throw new ClientException(e);
    }
  }

  public void setSource(String path) throws ClientException {
    checkIdle();
    j = null;
    // Changing the source drops the selected chain; null is stored as an empty string.
    g = path != null ? path : "";
  }

  public void setSubject(String subjectFilter) throws ClientException {
    checkIdle();
    j = null;
    // Setting the subject runs the keystore walk at once, so a matching entry becomes current.
    h = subjectFilter != null ? subjectFilter : "";
    perform(2);
  }

  public void setChain(Object chainCert) throws ClientException {
    checkIdle();
    // null is ignored; any other argument is cast to CertificateChain.
    if (chainCert == null) return;
    Object cert = ((CertificateChain)chainCert).getValue();
    synchronized(lock) {
      if (cert instanceof String) {
        try {
          String tmp = (String)cert;
          int index = tmp.indexOf('*');
          perform(0);
          // A value with no '*' gives index -1, so substring throws and both the alias filter and
          // source are emptied.
          i = tmp.substring(0,index);
          g = tmp.substring(index+1);
        }
        catch (Exception e) {
          g = "";
          i = "";
        }
        j = null;
        // Loads the source and walks to the entry with this alias, leaving it current.
        perform(2);
      }
      else if (cert instanceof X509Certificate) {
        g = "";
        j = (CertificateChain)chainCert;
        certificate = (X509Certificate)cert;
      }
      else {
        g = "";
        j = (CertificateChain)chainCert;
        // For a chain the first element becomes current and the key-entry flag is cleared.
        certificate = ((X509Certificate[])cert)[0];
        l = false;
      }
    }
  }

  public String getNotBefore() {
    return certificate != null ? certificate.getNotBefore().toString() : "";
  }

  public byte[] getEncoded() {
    try {
      // An encoding failure also yields the shared empty array instead of an exception.
      return certificate != null ? certificate.getEncoded() : ComponentBase.EMPTY_BYTES;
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

  public String getNotAfter() {
    return certificate != null ? certificate.getNotAfter().toString() : "";
  }

  public String getIssuer() {
    return certificate != null ? certificate.getIssuerDN().toString() : "";
  }

  // public key as hex
  public String getPublicKey() {
    if (certificate == null) return "";
    PublicKey pk = certificate.getPublicKey();
    // A DSA key is given by its public value y and an RSA key by its modulus, both in lower-case
    // hex without leading zeros; other key types give an empty string.
    if (pk instanceof DSAPublicKey)
      return ((DSAPublicKey)pk).getY().toString(16);
    else if (pk instanceof RSAPublicKey)
      return ((RSAPublicKey)pk).getModulus().toString(16);
    else 
      return "";
  }

  public String getPublicKeyAlgorithm() {
    return certificate != null ? certificate.getPublicKey().getAlgorithm() : "";
  }

  public int getKeyLength() {
    // Derived from the hex digit count at 4 bits per digit: a 2048-bit modulus has 512 digits and
    // gives 2048, a 2045-bit value also gives 512 digits and so 2048, and keys other than RSA or
    // DSA give 0.
    return getPublicKey().length() * 4;
  }

  public String getSerialNumber() {
    // Lower-case hex without leading zeros.
    return certificate != null ? certificate.getSerialNumber().toString(16) : "";
  }

  public String getSignatureAlgorithm() {
    return certificate != null ? certificate.getSigAlgName() : "";
  }

  public String getSubject() {
    return certificate != null ? certificate.getSubjectDN().toString() : "";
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

  public String getVersion() {
    return certificate != null ? Integer.toString(certificate.getVersion()) : "";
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
  public void fireKeystoreEntry(Object chain, String subject, String issuer, boolean keyEntry) {
    // Listener callbacks run while holding the lock.
    synchronized(lock) {
      if (o != null) 
        o.fireKeystoreEntry(chain,subject,issuer,keyEntry);
    }
  }
  
  /**
   * Like fireKeystoreEntry, forwards while holding the lock and drops the event when no listener
   * is set.
   */
  public void fireCertificate(Object chain, String subject, String issuer, int keyLength, int security) {      synchronized(lock) {
      if (o != null) 
        o.fireCertificate(chain,subject,issuer,keyLength, security);
    }
  }

}
