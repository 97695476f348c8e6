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
      ScriptedServer.keytool("-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret",
          "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
          "-dname", "CN=" + name + ", O=Test");
    }
    ScriptedServer.keytool("-exportcert", "-rfc", "-keystore", ks, "-storepass", "secret", "-alias", "beta",
        "-file", dir.resolve("beta.pem").toString());
    spec = ks + "*secret*PKCS12";
  }

  @Test
  void listsFindsAndLoadsCertificates() throws Exception {
    List<String> subjects = new ArrayList<>();
    CertificateListener listener = new CertificateListener() {
      public void a(Object chain, String subject, String issuer, int keyLength, int status) {}
      public void a(Object chain, String subject, String issuer, boolean keyEntry) {
        assertTrue(keyEntry);
        assertEquals(subject, issuer);
        subjects.add(subject);
      }
      public void a(int code, String description) {}
      public void a(String data) {}
    };
    CertificateLoader certs = new CertificateLoader(listener, new Object());
    certs.a(spec);
    certs.a(2);
    subjects.sort(null);
    assertEquals(List.of("CN=alpha, O=Test", "CN=beta, O=Test"), subjects);

    certs.a(spec);
    certs.b("CN=alpha, O=Test");
    assertEquals("CN=alpha, O=Test", certs.n());
    assertEquals(2, subjects.size());

    CertificateLoader loaded = new CertificateLoader(null, new Object());
    loaded.a(Files.readAllBytes(dir.resolve("beta.pem")));
    assertEquals("CN=beta, O=Test", loaded.n());
    assertEquals("CN=beta, O=Test", loaded.h());
    assertEquals("RSA", loaded.j());
    assertEquals(2048, loaded.k());
    assertFalse(loaded.l().isEmpty());
    assertFalse(loaded.d().isEmpty());
    assertFalse(loaded.g().isEmpty());
  }

  @Test
  void missingKeystoreOrBadBytesFail() throws Exception {
    CertificateLoader certs = new CertificateLoader(null, new Object());
    certs.a(dir.resolve("none.p12") + "*secret*PKCS12");
    assertThrows(ClientException.class, () -> certs.a(2));
    assertThrows(ClientException.class, () -> certs.a("not a certificate".getBytes()));
  }
}
