/*
 * Declares the operations an implementation provides on sockets and related objects: buffer sizes
 * for stream and datagram sockets, datagram connect, multicast time-to-live, packet data, AWT
 * event posting and creation, swapping event queues, an availability check and a file lookup.
 * Every method takes its target object as a parameter, so one implementation can serve any number
 * of sockets.
 */
package $core$teltetix$50$1074;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

public interface SocketOptions
{
  public void setSendBufferSize(final Socket socket, final int size) throws SocketException;
  public int getSendBufferSize(final Socket socket) throws SocketException;
  public void setReceiveBufferSize(final Socket socket, final int size) throws SocketException;
  public int getReceiveBufferSize(final Socket socket) throws SocketException;

  /**
   * Only unchecked exceptions are declared, so callers need no try block around connect.
   */
  public void connect(final DatagramSocket socket, final InetAddress inetAddress, final int port) throws IllegalArgumentException, SecurityException;
  public void setDatagramSendBufferSize(final DatagramSocket socket, final int size) throws SocketException;
  public int getDatagramSendBufferSize(final DatagramSocket socket) throws SocketException;
  public void setDatagramReceiveBufferSize(final DatagramSocket socket, final int size) throws SocketException;
  public int getDatagramReceiveBufferSize(final DatagramSocket socket) throws SocketException;

  public void setTimeToLive(final MulticastSocket socket, final int ttl) throws IOException;
  public int getTimeToLive(final MulticastSocket socket) throws IOException;

  /**
   * offset and length select the slice of data that the packet uses, not the whole array.
   */
  public void setPacketData(final DatagramPacket datagramPacket, final byte[] data, final int offset, final int length);

  public void postEvent(final AWTEvent e);
  public AWTEvent createEvent(final Object source);

  public boolean isAvailable();

  public void swap(final EventQueue source, final EventQueue dest);

  public File getFile() throws ClientException;
}
