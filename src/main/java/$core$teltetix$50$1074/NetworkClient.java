package $core$teltetix$50$1074;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A UDP endpoint on a java.net.DatagramSocket. Activating it binds localPort (0: any free port) and
 * starts a thread that hands each datagram received to onDatagram; a receive failure is stored in
 * error and goes to reportError, and the endpoint closes. send sends one datagram to remoteHost and
 * remotePort. Every hook is called with lock held.
 */
public class NetworkClient extends ClientBase {

  public String remoteHost = "";
  public int remotePort = 0;

  private int localPort = 0;
  private DatagramSocket socket;

  /** The listener is the subclass's affair. */
  public NetworkClient(Object listener, Object lock) {
    super(lock);
  }

  public void setRemoteHost(String host) throws ClientException {
    remoteHost = host == null ? "" : host;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemotePort(int port) throws ClientException {
    remotePort = port;
  }

  /** Takes effect at the next activation. */
  public void setLocalPort(int port) throws ClientException {
    localPort = port;
  }

  public boolean isActive() {
    synchronized (lock) {
      return socket != null;
    }
  }

  /**
   * Opens or closes the socket; either is a no-op when already so. Never waits for the receiver
   * thread, so a hook may call it.
   */
  public void setActive(boolean active) throws ClientException {
    synchronized (lock) {
      if (active == (socket != null)) {
        return;
      }
      if (!active) {
        socket.close();
        socket = null;
        return;
      }
      final DatagramSocket s;
      try {
        s = new DatagramSocket(localPort);
      } catch (IOException e) {
        throw new ClientException(e);
      }
      socket = s;
      error = null;
      Thread t = new Thread("udp " + s.getLocalPort()) {
        public void run() {
          receive(s);
        }
      };
      t.setDaemon(true);
      t.start();
      fireReadyToSend();
    }
  }

  public void send(byte[] data) throws ClientException {
    DatagramSocket s;
    synchronized (lock) {
      s = socket;
    }
    if (s == null) {
      throw new ClientException(6, "Not active");
    }
    try {
      s.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
    } catch (IOException e) {
      throw new ClientException(e);
    }
  }

  /*
   *  Hooks
   */
  public void onDatagram(byte[] data, String sourceAddress, int sourcePort) {
  }

  public void reportError(ClientException e) {
  }

  public void fireReadyToSend() {
  }

  private void receive(DatagramSocket s) {
    byte[] buf = new byte[65535];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);
    try {
      while (true) {
        packet.setLength(buf.length);
        s.receive(packet);
        synchronized (lock) {
          if (socket != s) {
            return;
          }
          onDatagram(Arrays.copyOf(buf, packet.getLength()),
              packet.getAddress().getHostAddress(), packet.getPort());
          lock.notifyAll();
        }
      }
    } catch (IOException e) {
      synchronized (lock) {
        if (socket == s) {
          socket = null;
          s.close();
          ClientException ce = new ClientException(e);
          if (error == null) {
            error = ce;
          }
          reportError(ce);
          lock.notifyAll();
        }
      }
    }
  }
}
