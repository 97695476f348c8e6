/*
 * Tests SnmpManager against an SNMP4J Snmp instance on loopback UDP. The peer acts as an agent
 * backed by the sorted in-memory mib and queues any traps and informs it receives. Recorder turns
 * the manager's callbacks into strings on a blocking queue; next() waits up to five seconds for
 * one, so each assertion consumes exactly one event, in order. start() fills the mib, starts the
 * peer, activates the manager on an ephemeral local port and waits for "ready"; stop() deactivates
 * the manager and closes the peer. The tests cover get, walk, bulk and set in versions 2c and 1,
 * plus outgoing traps and informs and messages arriving from other senders.
 */
package $core$teltetix$50$1074;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.*;
import org.snmp4j.*;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** SnmpManager against an SNMP4J peer on loopback: an agent that also takes traps and informs. */
class SnmpManagerTest {

  static final String SYS = "1.3.6.1.2.1.1";
  final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  final BlockingQueue<CommandResponderEvent<?>> notifications = new LinkedBlockingQueue<>();
  /**
   * A TreeMap ordered by OID, so higherEntry gives the next OID in tree order, which is what
   * get-next and get-bulk need.
   */
  final TreeMap<OID, Variable> mib = new TreeMap<>();
  Snmp peer;
  SnmpManager manager;

  /** Records the events; answers a get request with noSuchName at index 1. */
  class Recorder implements SnmpListener {
    public void fireGetRequest(int id, String community, String address, int port) {
      events.add("get " + community);
      try {
        // Answers the incoming get through the manager itself, reusing the request id, with error
        // status 2 at index 1. A failed response() is logged with its code.
        manager.requestId = id;
        manager.errorStatus = 2;
        manager.errorIndex = 1;
        manager.response();
      } catch (ClientException e) {
        events.add("failed " + e.getCode());
      }
    }

    public void fireGetResponse(int id, String community, int status, int index, String address, int port) {
      String text = "response " + community + " " + status + " " + index;
      // Varbinds are indexed from 1 up to varBindCount.
      for (int i = 1; i <= manager.varBindCount; i++) {
        text += " | " + manager.getOid(i).replace(SYS, "sys") + " " + manager.getType(i) + " "
            + new String(manager.getValue(i));
      }
      events.add(text);
    }

    public void fireTrap(String community, String enterprise, String agentAddress, int generic, int specific,
        int timeStamp, String address, int port) {
      events.add(String.join(" ", "trap", community, enterprise, agentAddress, "" + generic, "" + specific,
          "" + timeStamp));
    }

    public void fireReadyToSend() {
      events.add("ready");
    }

    public void fireError(int code, String description) {
      events.add("error " + code);
    }

    public void firePDUTrace(byte[] pdu, String remoteAddress) {}
    public void fireGetNextRequest(int id, String community, String address, int port) {}
    public void fireSetRequest(int id, String community, String address, int port) {}
    public void fireInformRequest(int id, String community, int status, int index, String address, int port) {}
    public void fireGetBulkRequest(int id, String community, int nonRep, int maxRep, String address, int port) {}
  }

  /** The agent: get, get-next, get-bulk (no non-repeaters) and set on mib; informs are answered too. */
  final CommandResponder agent = new CommandResponder() {
    public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
      PDU request = e.getPDU();
      int type = request.getType();
      // Traps and informs are queued for the test; only an inform goes on to get a response.
      if (type == PDU.V1TRAP || type == PDU.TRAP || type == PDU.INFORM) {
        notifications.add(e);
        if (type != PDU.INFORM) {
          return;
        }
      }
      // A version 1 request needs a PDUv1 reply.
      PDU reply = (request instanceof PDUv1) ? new PDUv1() : new PDU();
      reply.setType(PDU.RESPONSE);
      reply.setRequestID(request.getRequestID());
      for (int i = 0; i < request.size(); i++) {
        VariableBinding vb = request.get(i);
        OID oid = vb.getOid();
        // GETBULK repeats each varbind maxRepetitions times, starting every step from the OID the
        // last step returned; every other type runs once.
        for (int n = 0; n < (type == PDU.GETBULK ? request.getMaxRepetitions() : 1); n++) {
          if (type == PDU.GETNEXT || type == PDU.GETBULK) {
            Map.Entry<OID, Variable> next = mib.higherEntry(oid);
            vb = new VariableBinding(oid = next.getKey(), next.getValue());
          } else if (type == PDU.SET) {
            // A SET stores the variable and echoes the binding back unchanged.
            mib.put(oid, vb.getVariable());
          } else if (type == PDU.GET && mib.containsKey(oid)) {
            vb = new VariableBinding(oid, mib.get(oid));
          } else if (type == PDU.GET) {
            reply.setErrorStatus(PDU.noSuchName);
            reply.setErrorIndex(i + 1);
          }
          reply.add(vb);
        }
      }
      try {
        // The response goes back through the request's dispatcher and state reference, so it
        // matches the request.
        e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
            e.getSecurityName(), e.getSecurityLevel(), reply, e.getMaxSizeResponsePDU(), e.getStateReference(),
            new StatusInformation());
      } catch (MessageException failed) {
        throw new IllegalStateException(failed);
      }
    }
  };

  @BeforeEach
  void start() throws Exception {
    // The values test edge cases: a TimeTicks at the largest unsigned 32-bit value, a Counter64 of
    // 2^40 = 1099511627776, and a negative integer.
    mib.put(new OID(SYS + ".1.0"), new OctetString("agent"));
    mib.put(new OID(SYS + ".2.0"), new OID("1.3.6.1.4.1.99"));
    mib.put(new OID(SYS + ".3.0"), new TimeTicks(4294967295L));
    mib.put(new OID(SYS + ".4.0"), new Counter64(1L << 40));
    mib.put(new OID(SYS + ".5.0"), new Integer32(-129));
    mib.put(new OID(SYS + ".6.0"), new IpAddress("127.0.0.1"));
    // An entry just past the sys subtree, so a walk of the subtree ends at it.
    mib.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(1));
    // Port 0 lets the system choose a free UDP port; the manager is then pointed at the port
    // actually bound.
    DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
    peer = new Snmp(transport);
    peer.addCommandResponder(agent);
    peer.listen();
    manager = new SnmpManager(new Recorder(), new Object());
    manager.setLocalPort(0);
    manager.setRemoteHost("127.0.0.1");
    manager.setRemotePort(transport.getListenAddress().getPort());
    manager.setActive(true);
    // Tests start only once the manager has fired fireReadyToSend.
    assertEquals("ready", next());
  }

  @AfterEach
  void stop() throws Exception {
    manager.setActive(false);
    peer.close();
  }

  String next() throws InterruptedException {
    return events.poll(5, SECONDS);
  }

  void setVarBind(int index, String oid, int type, String value) throws ClientException {
    manager.setOid(index, oid);
    manager.setType(index, type);
    manager.setValue(index, value.getBytes());
  }

  @Test
  void getsWalksBulksAndSetsOnAnAgentInVersion2cAnd1() throws Exception {
    manager.setVersion(2);
    manager.setVarBindCount(6);
    for (int i = 1; i <= 6; i++) {
      manager.setOid(i, SYS + "." + i + ".0");
    }
    manager.get();
    // Types are ASN.1 tags: 4 octet string, 6 OID, 67 TimeTicks, 70 Counter64, 2 integer, 64
    // IpAddress. No community was set, so the reply uses "public".
    assertEquals("response public 0 0 | sys.1.0 4 agent | sys.2.0 6 1.3.6.1.4.1.99 | sys.3.0 67 4294967295"
        + " | sys.4.0 70 1099511627776 | sys.5.0 2 -129 | sys.6.0 64 127.0.0.1", next());

    // a walk: each get-next asks for the OID of the last answer
    manager.setVarBindCount(1);
    manager.setOid(1, SYS);
    List<String> walked = new ArrayList<>();
    // Each response puts the returned OID into varbind 1, so the next getNext continues from it.
    // The loop ends when the answer is 1.3.6.1.2.1.2.1.0, which has no "sys." prefix once SYS is
    // replaced.
    for (manager.getNext(); next().contains("| sys."); manager.getNext()) {
      walked.add(manager.getOid(1));
    }
    assertEquals(List.copyOf(mib.headMap(new OID(SYS + ".7")).keySet()).toString(), walked.toString());

    manager.setOid(1, SYS + ".4");
    manager.setMaxRepetitions(3);
    // With three repetitions from sys.4, the agent returns sys.4.0, sys.5.0 and sys.6.0.
    manager.getBulk();
    assertEquals("response public 0 0 | sys.4.0 70 1099511627776 | sys.5.0 2 -129 | sys.6.0 64 127.0.0.1",
        next());

    manager.setVarBindCount(2);
    setVarBind(1, SYS + ".1.0", 4, "renamed");
    // Type 66 with 4000000000, above the int range; the agent stores it as a Gauge32, as the next
    // assertion checks.
    setVarBind(2, SYS + ".7.0", 66, "4000000000");
    manager.set();
    assertEquals("response public 0 0 | sys.1.0 4 renamed | sys.7.0 66 4000000000", next());
    assertEquals(new Gauge32(4000000000L), mib.get(new OID(SYS + ".7.0")));

    manager.setVersion(1);
    manager.setCommunity("private");
    manager.setOid(2, "1.3.6.1.9");
    manager.get();
    // Varbind 1 still holds the renamed sys.1.0. The unknown OID in varbind 2 gives status 2 at
    // index 2 and comes back as type 5 with an empty value.
    assertEquals("response private 2 2 | sys.1.0 4 renamed | 1.3.6.1.9 5 ", next());
  }

  @Test
  void sendsTrapsAndInformsAndReportsRequestsAndTrapsFromOthers() throws Exception {
    // In version 1 these values fill the trap fields: the user name becomes the enterprise, the
    // context engine id the agent address, engineBoots the generic trap, engineTime the specific
    // trap and authFlag the timestamp.
    manager.setUserName("1.3.6.1.4.1.99");
    manager.setContextEngineId("127.0.0.1");
    manager.engineBoots = 6;
    manager.engineTime = 1;
    manager.authFlag = 500;
    manager.setVarBindCount(1);
    setVarBind(1, SYS + ".5.0", 2, "-129");
    manager.trap();
    CommandResponderEvent<?> received = notifications.poll(5, SECONDS);
    PDUv1 v1 = (PDUv1) received.getPDU();
    assertEquals("1.3.6.1.4.1.99 127.0.0.1 6 1 500 [1.3.6.1.2.1.1.5.0 = -129]", v1.getEnterprise() + " "
        + v1.getAgentAddress() + " " + v1.getGenericTrap() + " " + v1.getSpecificTrap() + " " + v1.getTimestamp()
        + " " + v1.getVariableBindings());

    manager.setVersion(2);
    manager.trap();
    assertEquals(PDU.TRAP, notifications.poll(5, SECONDS).getPDU().getType());
    manager.inform();
    assertEquals(PDU.INFORM, notifications.poll(5, SECONDS).getPDU().getType());
    // The agent answers the inform, so the manager reports a response event for it.
    assertEquals("response public 0 0 | sys.5.0 2 -129", next());

    // from others to the manager's port: a get, answered with error status 2 at index 1 (S1), and a trap
    UdpAddress to = (UdpAddress) received.getPeerAddress();
    CommunityTarget<Address> target = new CommunityTarget<>(to, new OctetString("public"));
    target.setVersion(SnmpConstants.version2c);
    target.setTimeout(5000);
    PDU answer = peer.send(new PDU(PDU.GET, List.of(new VariableBinding(new OID(SYS + ".9.0")))), target)
        .getResponse();
    assertEquals("get public", next());
    // The reply the manager sent from inside fireGetRequest.
    assertEquals("2 1", answer.getErrorStatus() + " " + answer.getErrorIndex());

    PDUv1 trap = new PDUv1();
    trap.setType(PDU.V1TRAP);
    trap.setEnterprise(new OID("1.3.6.1.4.1.99"));
    trap.setAgentAddress(new IpAddress("127.0.0.1"));
    trap.setGenericTrap(6);
    trap.setSpecificTrap(2);
    trap.setTimestamp(300);
    target.setVersion(SnmpConstants.version1);
    peer.send(trap, target);
    assertEquals("trap public 1.3.6.1.4.1.99 127.0.0.1 6 2 300", next());

    try (DatagramSocket other = new DatagramSocket()) {
      // A three-byte datagram, too short to be a whole message, must produce an error event with
      // code 446.
      other.send(new DatagramPacket(new byte[] {0x30, 5, 2}, 3, to.getInetAddress(), to.getPort()));
    }
    assertEquals("error 446", next());
  }
}
