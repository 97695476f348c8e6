/*
 * Checks TimeClient against a UDP server on loopback that answers only the first request, with a
 * four-byte time. It then checks that a set timeout turns the server's silence into an error, and
 * that with no timeout a sync call from another thread ends a waiting request.
 */
package $core$teltetix$50$1074;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import org.junit.jupiter.api.Test;

class TimeClientTest {

  @Test
  void setsTheTimeFromTheServerAndFailsOnSilenceWhenATimeoutIsSet() throws Exception {
    try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Thread peer = new Thread(() -> {
        try {
          DatagramPacket request = new DatagramPacket(new byte[16], 16);
          server.receive(request);
          Thread.sleep(300); // timeout 0: no deadline (S8)
          // 2000-01-01 00:00 GMT in seconds since 1900; later requests get no answer
          byte[] time = {(byte) 0xBC, 0x17, (byte) 0xC2, 0};
          server.send(new DatagramPacket(time, 4, request.getSocketAddress()));
        } catch (Exception e) {
          // the socket closes at the end of the test
        }
      });
      peer.start();
      // No listener is passed; the results are read from the public gmtTime and localTime fields.
      TimeClient client = new TimeClient(null, new Object());
      client.setTimeServer("127.0.0.1");
      client.setTimePort(server.getLocalPort());
      client.syncSlow();
      assertEquals("1 Jan 2000 00:00:00 GMT", client.gmtTime);
      // 946684800000 ms after 1970 is the same instant, and localTime is that Date in the default
      // time zone's toString form.
      assertEquals(new Date(946684800000L).toString(), client.localTime);

      client.setTimeout(1);
      // The server no longer answers, so with a timeout of 1 the call fails with code 201.
      assertEquals(201, assertThrows(ClientException.class, client::syncFast).getCode());

      client.setTimeout(0); // no deadline: sync(0) from another thread ends the wait
      Thread waiting = new Thread(() -> {
        try {
          client.syncFast();
        } catch (ClientException e) {
        }
      });
      // Made a daemon so that a wait that never ends cannot keep the JVM running.
      waiting.setDaemon(true);
      waiting.start();
      Thread.sleep(300);
      client.sync(0);
      waiting.join(5000);
      // The wait must have ended within five seconds of sync(0).
      assertFalse(waiting.isAlive());
    }
  }
}
