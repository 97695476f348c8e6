package $core$teltetix$50$1074;

/**
 * SnmpManager's events: the PDUs it receives, each after its var binds are stored, its trace of
 * every PDU sent or received, readiness and errors.
 */
public interface SnmpListener {

  void firePDUTrace(byte[] pdu, String remoteAddress);

  void fireGetRequest(int requestId, String community, String sourceAddress, int sourcePort);

  void fireGetNextRequest(int requestId, String community, String sourceAddress, int sourcePort);

  void fireSetRequest(int requestId, String community, String sourceAddress, int sourcePort);

  void fireGetResponse(int requestId, String community, int errorStatus, int errorIndex,
      String sourceAddress, int sourcePort);

  void fireInformRequest(int requestId, String community, int errorStatus, int errorIndex,
      String sourceAddress, int sourcePort);

  void fireGetBulkRequest(int requestId, String community, int nonRepeaters, int maxRepetitions,
      String sourceAddress, int sourcePort);

  void fireTrap(String community, String enterprise, String agentAddress, int genericTrap,
      int specificTrap, int timeStamp, String sourceAddress, int sourcePort);

  void fireReadyToSend();

  void fireError(int errorCode, String description);
}
