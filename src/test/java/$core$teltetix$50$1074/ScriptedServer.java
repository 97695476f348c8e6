package $core$teltetix$50$1074;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tests' peer: a server on loopback that runs a script on each connection it accepts, each on
 * its own thread. A failure in a script is rethrown by close().
 */
final class ScriptedServer implements AutoCloseable {

  interface Script {
    void run(Peer peer) throws Exception;
  }

  final ServerSocket listener;
  private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());

  ScriptedServer(Script script) throws IOException {
    this(listen(), script);
  }

  ScriptedServer(ServerSocket listener, Script script) {
    this.listener = listener;
    Thread acceptor = new Thread(() -> {
      while (!listener.isClosed()) {
        try {
          Socket s = listener.accept();
          Thread t = new Thread(() -> {
            try (Peer peer = new Peer(s)) {
              script.run(peer);
            } catch (Throwable e) {
              failures.add(e);
            }
          });
          t.setDaemon(true);
          t.start();
        } catch (IOException e) {
          // closed
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** A TLS server with the key of {@link #keystore}. */
  static ScriptedServer tls(Path keystore, Script script) throws Exception {
    return new ScriptedServer(serverContext(keystore).getServerSocketFactory().createServerSocket(0, 50,
        InetAddress.getLoopbackAddress()), script);
  }

  /** The server side of TLS with the key of {@link #keystore}. */
  static SSLContext serverContext(Path keystore) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(load(keystore), "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  static KeyStore load(Path keystore) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, "secret".toCharArray());
    }
    return ks;
  }

  static ServerSocket listen() throws IOException {
    return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
  }

  int port() {
    return listener.getLocalPort();
  }

  @Override
  public void close() throws Exception {
    listener.close();
    if (!failures.isEmpty()) {
      Throwable first = failures.get(0);
      if (first instanceof Exception) throw (Exception) first;
      throw (Error) first;
    }
  }

  /** Makes dir/server.p12 (password "secret") holding a self-signed key for CN=localhost. */
  static Path keystore(Path dir) throws Exception {
    Path ks = dir.resolve("server.p12");
    if (!Files.exists(ks)) {
      keytool("-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret",
          "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
          "-dname", "CN=localhost, O=Test");
    }
    return ks;
  }

  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(out);
  }

  /** One accepted connection, with line and byte helpers (text is ISO-8859-1). */
  static final class Peer implements AutoCloseable {
    final Socket socket;
    final InputStream in;
    final OutputStream out;

    Peer(Socket socket) throws IOException {
      this.socket = socket;
      this.in = socket.getInputStream();
      this.out = socket.getOutputStream();
    }

    /** A line without its CR LF or LF; null at the end of the stream. */
    String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != '\n') {
        if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
        line.write(b);
      }
      String s = line.toString(StandardCharsets.ISO_8859_1);
      return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Reads a line and fails unless it starts with prefix. */
    String expect(String prefix) throws IOException {
      String line = readLine();
      if (line == null || !line.startsWith(prefix)) {
        throw new AssertionError("expected '" + prefix + "' but got '" + line + "'");
      }
      return line;
    }

    /** Lines up to a line holding only ".", joined by CR LF, still dot-stuffed. */
    String readDotted() throws IOException {
      StringBuilder text = new StringBuilder();
      for (String line; !".".equals(line = readLine()); ) {
        if (line == null) throw new IOException("end of stream before '.'");
        text.append(line).append("\r\n");
      }
      return text.toString();
    }

    byte[] readBytes(int n) throws IOException {
      return in.readNBytes(n);
    }

    byte[] readAll() throws IOException {
      return in.readAllBytes();
    }

    void send(String text) throws IOException {
      send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    void send(byte[] data) throws IOException {
      out.write(data);
      out.flush();
    }

    /** Sends each line with CR LF. */
    void sendLines(String... lines) throws IOException {
      send(String.join("\r\n", lines) + "\r\n");
    }

    /** Copies bytes both ways between this peer and other until one side closes. */
    void relay(Socket other) throws Exception {
      Thread back = new Thread(() -> {
        try {
          other.getInputStream().transferTo(out);
        } catch (IOException e) {
          // closed
        }
        try {
          socket.shutdownOutput();
        } catch (IOException e) {
          // closed
        }
      });
      back.start();
      try {
        in.transferTo(other.getOutputStream());
        other.shutdownOutput();
      } catch (IOException e) {
        // closed
      }
      back.join(10000);
      other.close();
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }
}
