/*
 * Tests HttpClient, FormUploadClient and SoapClient against HTTP/1.0 servers scripted on
 * ScriptedServer. Each script reads one request with request(), asserts on its head and body, and
 * sends a fixed reply. Listener callbacks are captured through a dynamic proxy that records every
 * call as a string, so the tests can assert which events fired and with what arguments.
 */
package $core$teltetix$50$1074;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class HttpTest {

  /** Reads one request as an HTTP/1.0 server: {head, body}. */
  static String[] request(ScriptedServer.Peer peer) throws Exception {
    StringBuilder head = new StringBuilder();
    for (String l; (l = peer.readLine()) != null && !l.isEmpty(); ) head.append(l).append('\n');
    Matcher m = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
    return new String[] {head.toString(), new String(m.find() ? peer.readBytes(Integer.parseInt(m.group(1))) : new byte[0], ISO_8859_1)};
  }

  /** A listener of the given interface that records "name arg,arg" (byte[] as its length). */
  static <T> T recorder(Class<T> type, List<String> events, Runnable onUploadEnd) {
    // Every interface method returns null, which suits the void listener methods. Reaching upload
    // progress 100 also runs onUploadEnd.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      StringBuilder e = new StringBuilder(m.getName());
      for (Object a : args == null ? new Object[0] : args) e.append(' ').append(a instanceof byte[] ? ((byte[]) a).length : a);
      events.add(e.toString());
      if (e.toString().equals("fireUploadProgress 100")) onUploadEnd.run();
      return null;
    }));
  }

  @Test
  void requestsCookiesRedirectAuthorizationAndErrors(@TempDir Path dir) throws Exception {
    Path up = Files.write(dir.resolve("up.bin"), new byte[] {0, 1, 2, (byte) 255});
    try (ScriptedServer server = new ScriptedServer(peer -> {
      String[] r = request(peer);
      String line = r[0].substring(0, r[0].indexOf('\n'));
      // /old redirects to an absolute URL built from the Host header, and /rel to a relative path.
      if (line.startsWith("GET /old") || line.startsWith("GET /rel")) {
        Matcher host = Pattern.compile("Host: (.*)").matcher(r[0]);
        assertTrue(host.find());
        peer.send("HTTP/1.0 302 Found\r\nLocation: " + (line.startsWith("GET /old") ? "http://" + host.group(1) : "") + "/page\r\n\r\n");
      } else if (line.startsWith("GET /loop")) {
        peer.send("HTTP/1.0 302 Found\r\nLocation: /loop\r\n\r\n");
      } else if (line.startsWith("GET /page") || line.startsWith("HEAD /page")) {
        // Every /page request must carry Basic credentials for user:pw and both cookies, in the
        // order they were added.
        assertTrue(r[0].contains("Authorization: Basic dXNlcjpwdw==\n") && r[0].contains("Cookie: a=1; b=2\n"), r[0]);
        peer.send("HTTP/1.0 200 OK\r\nSet-Cookie: s=v; secure; path=/x\r\n\r\n" + (line.startsWith("GET") ? "hello" : ""));
      } else if (line.startsWith("POST /echo") || line.startsWith("PUT /echo")) {
        assertTrue(r[0].contains("Content-Type: text/plain\nContent-Length: " + r[1].length() + "\n"), r[0]);
        // Echoes the method's first four characters ("POST" or "PUT ") followed by the body.
        peer.send("HTTP/1.0 201 Created\r\n\r\n" + line.substring(0, 4) + r[1]);
      } else {
        peer.send("HTTP/1.0 404 Not Found\r\n\r\n");
      }
    })) {
      String url = "http://127.0.0.1:" + server.port();
      List<String> events = Collections.synchronizedList(new ArrayList<>());
      HttpClient http = new HttpClient(recorder(HttpListener.class, events, null), new Object());
      http.setUser("user");
      http.setPassword("pw");
      http.addCookie("a", "1");
      http.addCookie("b", "2");
      http.get(url + "/page");
      assertEquals("hello", new String(http.getData(), ISO_8859_1));
      assertTrue(events.containsAll(List.of("fireConnected 0 OK", "fireHeader Set-Cookie s=v; secure; path=/x",
          "fireSetCookie s v   /x true", "fireStartTransfer 1", "fireTransfer 1 5 5", "fireEndTransfer 1")), events.toString());

      // The local file is longer than the reply, so the download must replace its content and not
      // just overwrite its start.
      Files.writeString(dir.resolve("page.txt"), "an older and longer page");
      http.setFilePath(dir.resolve("page.txt").toString());
      http.get(url + "/page");
      assertEquals("hello", Files.readString(dir.resolve("page.txt")));
      http.setFilePath("");

      http.head(url + "/page");
      // The reply text holds the headers after the status line.
      assertEquals("Set-Cookie: s=v; secure; path=/x\r\n", http.getReplyText());
      assertEquals(0, http.getData().length);

      http.followRedirects = 1;
      http.get(url + "/old");
      assertEquals("hello", new String(http.getData(), ISO_8859_1));
      http.get(url + "/rel");
      assertEquals("hello", new String(http.getData(), ISO_8859_1));
      events.clear();
      assertEquals("302 Found", assertThrows(ClientException.class, () -> http.get(url + "/loop")).getMessage());
      // The original reply plus 20 followed redirects make 21 Location headers; the next 302 is
      // then thrown.
      assertEquals(21, Collections.frequency(events, "fireHeader Location /loop")); // 20 redirects followed

      http.setContentType("text/plain");
      http.setBody("x=1".getBytes(ISO_8859_1));
      http.post(url + "/echo");
      assertEquals("POSTx=1", new String(http.getData(), ISO_8859_1));

      http.setBody(null);
      http.setBodyPath(up.toString());
      events.clear();
      http.put(url + "/echo");
      // The upload body is read from the file, and all four byte values come back unchanged.
      assertEquals("PUT \0\1\2\u00ff", new String(http.getData(), ISO_8859_1));
      assertTrue(events.containsAll(List.of("fireStartTransfer 0", "fireTransfer 0 4 4", "fireEndTransfer 0")), events.toString());

      ClientException e = assertThrows(ClientException.class, () -> http.get(url + "/missing"));
      // An error status gives code 151, with the status line as the message.
      assertEquals(151, e.getCode());
      assertEquals("404 Not Found", e.getMessage());

      http.setSslOption("on");
      http.setUrl("https://localhost/x");
      // Setting an https URL with SSL on picks port 443 and start mode 1.
      assertEquals("443 1", http.port + " " + http.sslStartMode); // SSL from the start, on the https port
    }
  }

  @Test
  void formUploadSendsFieldsAndFiles(@TempDir Path dir) throws Exception {
    byte[] bin = new byte[3000];
    // Byte values i*7 cover the whole byte range, including CR and LF.
    for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
    Path one = Files.write(dir.resolve("one.bin"), bin);
    Path two = Files.write(dir.resolve("two.txt"), "second\r\nfile".getBytes(ISO_8859_1));
    try (ScriptedServer server = new ScriptedServer(peer -> {
      String[] r = request(peer);
      Matcher m = Pattern.compile("Content-Type: multipart/form-data; boundary=\"(.*)\"").matcher(r[0]);
      assertTrue(r[0].startsWith("POST /upload HTTP/1.0") && m.find(), r[0]);
      String dash = "--" + m.group(1);
      for (String part : new String[] {"name=\"f1\"\r\n\r\nv1", "name=\"f2\"\r\n\r\nv 2",
          "name=\"doc\"; filename=\"" + one + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + new String(bin, ISO_8859_1),
          "name=\"txt\"; filename=\"" + two + "\"\r\nContent-Type: application/octet-stream\r\n\r\nsecond\r\nfile"}) {
        // Each part's content must be followed directly by CRLF and the boundary, so no bytes are
        // added or lost.
        assertTrue(r[1].contains("Content-Disposition: form-data; " + part + "\r\n" + dash), part);
      }
      peer.send("HTTP/1.0 200 OK\r\n\r\ndone");
    })) {
      List<String> events = Collections.synchronizedList(new ArrayList<>());
      FormUploadClient[] upload = new FormUploadClient[1];
      // clear() is called from inside the upload-progress callback while the upload is running,
      // and is refused with 532.
      upload[0] = new FormUploadClient(recorder(FormUploadListener.class, events, () -> {
        try {
          upload[0].clear();
        } catch (ClientException e) {
          events.add("refused " + e.getCode());
        }
      }), new Object());
      upload[0].addParam("f1", "v1");
      upload[0].addParam("f2", "v 2");
      upload[0].addFile("doc", one.toString());
      upload[0].addFile("txt", two.toString());
      upload[0].upload("http://127.0.0.1:" + server.port() + "/upload");
      // The reply may come in while the last body bytes are still being reported as sent.
      assertTrue(events.size() == 8 && events.containsAll(List.of("fireConnected 0 OK", "fireUploadProgress 0", "refused 532",
          "fireStartTransfer", "fireTransfer 4 4", "fireDisconnected 0 OK", "fireEndTransfer")), events.toString());
      assertTrue(events.indexOf("fireUploadProgress 100") < events.indexOf("refused 532"), events.toString());
      // Both parameters survive, because the clear was refused.
      assertEquals(2, upload[0].getParamCount());
      // No temporary file is left behind in the working directory.
      assertFalse(Files.exists(Path.of("wup.tmp")));
    }
  }

  static final String ENV = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>";

  @Test
  void soapCallReadsResultsAndFaults() throws Exception {
    try (ScriptedServer server = new ScriptedServer(peer -> {
      String[] r = request(peer);
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Element call = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(r[1].getBytes(ISO_8859_1)))
          .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
      // The method element is in the method namespace, and the extra prefix x is declared on it.
      assertEquals("urn:calc urn:x", call.getNamespaceURI() + " " + call.lookupNamespaceURI("x"));
      if (call.getLocalName().equals("add")) {
        assertTrue(r[0].contains("SOAPAction: urn:calc#add\n"), r[0]);
        // "3<&>" must arrive escaped and parse back to the same text.
        assertEquals("2 3<&>", call.getElementsByTagName("a").item(0).getTextContent() + " " + call.getElementsByTagName("b").item(0).getTextContent());
        peer.send("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + ENV
            + "<m:addResponse xmlns:m=\"urn:calc\"><sum>5</sum><note>ok</note></m:addResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
      } else {
        peer.send("HTTP/1.0 500 Internal Server Error\r\n\r\n" + ENV + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>"
            + "<faultstring>no such method</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
      }
    })) {
      SoapClient soap = new SoapClient(null, new Object());
      soap.setUrl("http://127.0.0.1:" + server.port() + "/soap");
      soap.setNamespaceUri("urn:calc");
      soap.setMethodName("add");
      soap.setNamespaceCount(2);
      soap.setPrefix(2, "x");
      soap.setNamespaceUri(2, "urn:x");
      soap.addElement("a", "2");
      soap.addElement("b", "3<&>");
      soap.performAll();
      // The first value is the sum; index 1 is the second result element, note.
      assertEquals("5", soap.getFirstValue());
      assertEquals("note ok", soap.getElementName(1) + " " + soap.getElementValue(1));

      soap.setMethodName("div");
      ClientException e = assertThrows(ClientException.class, soap::performAll);
      assertEquals("500 Internal Server Error", e.getMessage());
      // After the 500 status, parseResponse on the fault body throws 11173 and fills the fault
      // code and fault string.
      assertEquals(11173, assertThrows(ClientException.class, soap::parseResponse).getCode());
      assertEquals("SOAP-ENV:Server", soap.getFaultCode());
      assertEquals("no such method", soap.getFaultString());
    }
  }
}
