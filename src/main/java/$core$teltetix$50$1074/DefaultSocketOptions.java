/*
 * Supplies fixed fallbacks for socket and event operations. Buffer-size setters do nothing, and
 * their getters report 2048 for stream sockets and 0 for datagram sockets. Multicast TTL is passed
 * straight to the socket's byte-based calls, and events are dispatched directly to their source.
 * isAvailable always returns false, and getFile picks a free temp file name.
 */
package $core$teltetix$50$1074;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
*  A class that implements SocketOptions using default implementations.
*/
public class DefaultSocketOptions implements SocketOptions {

  public void setSendBufferSize(Socket s, int r) throws SocketException {
  }

  public int getSendBufferSize(Socket s) throws SocketException {
    return 2048;
  }

  public void setReceiveBufferSize(Socket s, int r) throws SocketException {
  }

  public int getReceiveBufferSize(Socket s) throws SocketException {
    return 2048;
  }

  public void connect(DatagramSocket s, InetAddress addr, int port) throws IllegalArgumentException, SecurityException  {
  }

  public void setDatagramSendBufferSize(DatagramSocket s, int r) throws SocketException {
  }

  public int getDatagramSendBufferSize(DatagramSocket s) throws SocketException {
    return 0;
  }

  public void setDatagramReceiveBufferSize(DatagramSocket s, int r) throws SocketException {
  }

  public int getDatagramReceiveBufferSize(DatagramSocket s) throws SocketException {
    return 0;
  }

  public void setTimeToLive(MulticastSocket s, int ttl) throws IOException  {
    // The int is cast to the byte that setTTL takes, keeping only its low 8 bits.
    s.setTTL((byte)ttl);
  }
  
  public int getTimeToLive(MulticastSocket s) throws IOException {
    return s.getTTL();
  }

  public void setPacketData(DatagramPacket dgram, byte[] bytes, int offset, int count) {
    // Copies the range into a new array, so the packet gets its own buffer; offset and count must
    // lie inside bytes or arraycopy throws.
    byte[] newBytes = new byte[count];
    System.arraycopy(bytes,offset,newBytes,0,count);
    dgram.setData(newBytes);
    dgram.setLength(count);
  }
  
  public void postEvent(AWTEvent event) {
    // Sources that are neither a Component nor a MenuComponent leave the event undelivered.
    Object src = event.getSource();
    if (src instanceof Component) {
      ((Component)src).dispatchEvent(event);
    }
    else if (src instanceof MenuComponent) {
      ((MenuComponent)src).dispatchEvent(event);
    }
  }

  public AWTEvent createEvent(Object src) {
    // AWTEvent is abstract, so an anonymous subclass with id 0 is created; its a() method does
    // nothing.
    return new AWTEvent(src,0) {
      public void a() {
      }
    };
  }

  public boolean isAvailable() {
    return false;
  }
  
  public void swap(EventQueue eq1, EventQueue eq2) {
    // push installs eq2 in place of eq1 for events posted afterwards.
    eq1.push(eq2);
  }
  
  // finds an unused temp file name
  public File getFile() throws ClientException {
    // Names follow ipw<thread hash><n>.tmp with n from 0 to 9999; error 285 is thrown when all of
    // them exist. The file itself is not created here.
    int id = Thread.currentThread().hashCode();
    File f = new File("ipw"+id+"0.tmp");
    for (int i=1;f.exists();i++) {
      if (i == 10000) {
        throw new ClientException(285);
      }
      // The thread id and counter are joined as text, so id 42 with i 3 gives ipw423.tmp.
      f = new File("ipw"+id+""+i+".tmp");
    }
    return f;
  }
}
