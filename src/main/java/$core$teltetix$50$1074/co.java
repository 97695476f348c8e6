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
*  A class that implements w using default implementations.
*/
public class co implements w {

  public void a(Socket s, int r) throws SocketException {
  }

  public int a(Socket s) throws SocketException {
    return 2048;
  }

  public void b(Socket s, int r) throws SocketException {
  }

  public int b(Socket s) throws SocketException {
    return 2048;
  }

  public void a(DatagramSocket s, InetAddress addr, int port) throws IllegalArgumentException, SecurityException  {
  }

  public void a(DatagramSocket s, int r) throws SocketException {
  }

  public int a(DatagramSocket s) throws SocketException {
    return 0;
  }

  public void b(DatagramSocket s, int r) throws SocketException {
  }

  public int b(DatagramSocket s) throws SocketException {
    return 0;
  }

  public void a(MulticastSocket s, int ttl) throws IOException  {
    // The cast keeps only the low 8 bits, so values above 255 wrap.
    s.setTTL((byte)ttl);
  }
  
  public int a(MulticastSocket s) throws IOException {
    return s.getTTL();
  }

  public void a(DatagramPacket dgram, byte[] bytes, int offset, int count) {
    // The packet gets its own copy of the range, so later changes to bytes do not reach it.
    byte[] newBytes = new byte[count];
    System.arraycopy(bytes,offset,newBytes,0,count);
    dgram.setData(newBytes);
    dgram.setLength(count);
  }
  
  public void a(AWTEvent event) {
    Object src = event.getSource();
    // Only Component or MenuComponent sources receive the event; others are dropped.
    if (src instanceof Component) {
      ((Component)src).dispatchEvent(event);
    }
    else if (src instanceof MenuComponent) {
      ((MenuComponent)src).dispatchEvent(event);
    }
  }

  public AWTEvent a(Object src) {
    return new AWTEvent(src,0) {
      public void a() {
      }
    };
  }

  public boolean a() {
    return false;
  }
  
  public void a(EventQueue eq1, EventQueue eq2) {
  }
  
  // finds an unused temp file name
  public File b() throws d {
    // Names follow ipw<thread hash><n>.tmp with n from 0 to 9999, and d(285) is thrown when all of
    // them exist. The file itself is not created here.
    int id = Thread.currentThread().hashCode();
    File f = new File("ipw"+id+"0.tmp");
    for (int i=1;f.exists();i++) {
      if (i == 10000) {
        throw new d(285);
      }
      f = new File("ipw"+id+""+i+".tmp");
    }
    return f;
  }
}
