/*
 * Runs DnsResolver against fixed names from a hosts file. It starts an address lookup and a
 * reverse lookup, which complete asynchronously through fireRequestComplete, then checks the
 * results through the resolver's getters. A lookup of an unknown name must fire an error followed
 * by a failing completion.
 */
package $core$teltetix$50$1074;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution "dns", whose JVM takes its names from src/test/resources/hosts. */
class DnsResolverTest {

  @Test
  void resolvesNamesAndAddressesAsynchronouslyAndFailsOnAnUnknownName() throws Exception {
    // Skipped unless the JVM was started with a hosts file, because the expected addresses come
    // from it.
    assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "needs the hosts file");
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    DnsResolver dns = new DnsResolver(new LookupEventListener() {
      public void fireError(int code, String message) {
        events.add("error");
      }

      public void fireRequestComplete(int id, int code, String description) {
        events.add(id + " " + code + " " + description);
      }
    }, new Object());

    dns.startAddressLookup("two.dns.test");
    // The test reads getNextSlot right after each start as that request's id, and the id in its
    // completion event must match.
    int first = dns.getNextSlot();
    dns.startHostNameLookup("127.0.0.2");
    int second = dns.getNextSlot();
    // The two lookups may finish in either order, so the events are compared as sets.
    assertEquals(Set.of(first + " 0 OK", second + " 0 OK"),
        Set.of(events.poll(5, SECONDS), events.poll(5, SECONDS)));
    assertEquals("127.0.0.3", dns.getAddress());
    // Aliases come back separated by spaces, with a trailing space.
    assertEquals("127.0.0.4 ", dns.getAliases());
    assertEquals("one.dns.test", dns.getHostName());

    dns.startAddressLookup("unknown.dns.test");
    assertEquals("error", events.poll(5, SECONDS));
    String done = events.poll(5, SECONDS);
    // The failing completion carries code 1 and names the host in its description.
    assertTrue(done.startsWith(dns.getNextSlot() + " 1 ") && done.contains("unknown.dns.test"), done);
  }
}
