/*
 * Builds a PKCS12 keystore with keytool once for the class and then drives CertificateLoader three
 * ways. It lists the keystore through listener callbacks, selects one entry by subject, and parses
 * a PEM certificate read from disk. A keystore source is written as path, password and store type
 * joined by '*'.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateTest {

  @TempDir static Path dir;
  static String spec;

  @BeforeAll
  static void makeKeystore() throws Exception {
    String ks = dir.resolve("test.p12").toString();
    for (String name : new String[] {"alpha", "beta"}) {
      // Two self-signed RSA key pairs, so each entry is a key entry whose subject equals its
      // issuer.
      ScriptedServer.keytool("-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret",
          "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
          "-dname", "CN=" + name + ", O=Test");
    }
    // Exports beta as PEM text (-rfc), so setEncoded can be tested on text input and not just DER.
    ScriptedServer.keytool("-exportcert", "-rfc", "-keystore", ks, "-storepass", "secret", "-alias", "beta",
        "-file", dir.resolve("beta.pem").toString());
    spec = ks + "*secret*PKCS12";
  }

  @Test
  void listsFindsAndLoadsCertificates() throws Exception {
    List<String> subjects = new ArrayList<>();
    CertificateListener listener = new CertificateListener() {
      public void fireCertificate(Object chain, String subject, String issuer, int keyLength, int status) {}
      public void fireKeystoreEntry(Object chain, String subject, String issuer, boolean keyEntry) {
        assertTrue(keyEntry);
        assertEquals(subject, issuer);
        subjects.add(subject);
      }
      public void fireError(int code, String description) {}
      public void a(String data) {}
    };
    CertificateLoader certs = new CertificateLoader(listener, new Object());
    certs.setSource(spec);
    // perform(2) fires fireKeystoreEntry once per entry. The test does not rely on their order, so
    // the subjects are sorted before the comparison.
    certs.perform(2);
    subjects.sort(null);
    assertEquals(List.of("CN=alpha, O=Test", "CN=beta, O=Test"), subjects);

    certs.setSource(spec);
    // Selecting by subject fires no entry events: the count stays at 2.
    certs.setSubject("CN=alpha, O=Test");
    assertEquals("CN=alpha, O=Test", certs.getSubject());
    assertEquals(2, subjects.size());

    // A null listener is accepted when the loader only parses.
    CertificateLoader loaded = new CertificateLoader(null, new Object());
    loaded.setEncoded(Files.readAllBytes(dir.resolve("beta.pem")));
    assertEquals("CN=beta, O=Test", loaded.getSubject());
    assertEquals("CN=beta, O=Test", loaded.getIssuer());
    assertEquals("RSA", loaded.getPublicKeyAlgorithm());
    assertEquals(2048, loaded.getKeyLength());
    assertFalse(loaded.getSerialNumber().isEmpty());
    assertFalse(loaded.getNotBefore().isEmpty());
    assertFalse(loaded.getNotAfter().isEmpty());
  }

  @Test
  void missingKeystoreOrBadBytesFail() throws Exception {
    CertificateLoader certs = new CertificateLoader(null, new Object());
    certs.setSource(dir.resolve("none.p12") + "*secret*PKCS12");
    // The missing keystore fails in perform, not in setSource.
    assertThrows(ClientException.class, () -> certs.perform(2));
    // Bytes that are neither PEM nor DER make setEncoded throw.
    assertThrows(ClientException.class, () -> certs.setEncoded("not a certificate".getBytes()));
  }
}
