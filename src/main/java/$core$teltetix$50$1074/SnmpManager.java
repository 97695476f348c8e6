package $core$teltetix$50$1074;

/**
 *  SNMP v1/v2 manager.
 *
 *    Builds and sends SNMP PDUs for the get, set, trap and related operations,
 *    and decodes received PDUs into listener events.
 */

public class SnmpManager extends NetworkClient {

  /**
   * Opcode of the operation in progress, 0 when idle. The check and the claim happen under lock,
   * so a second call made while one runs fails with 307.
   */
  public int pendingOperation;

  public String community;
  public int errorStatus;
  public int errorIndex;
  public int requestId;
  public int varBindCount;
  /**
   * Var bind slots, fixed at 64. Only the first varBindCount are sent or reachable through the
   * accessors. Numeric values are held as decimal text bytes, e.g. the integer 42 as the bytes of
   * "42".
   */
  private String[] oids = new String[64];
  private int[] types = new int[64];
  private byte[][] values = new byte[64][];

  public String contextEngineId;
  public String userName;
  public int engineBoots;
  public int engineTime;
  public int authFlag;

  /**
   * Either 0 or 1, sent as the version field of each PDU header; getVersion reports it plus one.
   */
  private int versionIndex;
  public int nonRepeaters;
  public int maxRepetitions;

  public SnmpListener listener;




  public SnmpManager(Object cL, Object tobj) {
	super(cL,tobj);
    community = "public";
    pendingOperation = 0;
    nonRepeaters = 0;
    maxRepetitions = 0;
    listener = null;
    errorStatus = 0;
    errorIndex = 0;
    requestId = 0;
    varBindCount = 0;
    versionIndex = 0;

    if (cL instanceof SnmpListener)
    listener = (SnmpListener)cL;

    // Any error from setLocalPort(161) is ignored, so construction never fails on it.
    try {
      setLocalPort(161);
    }
    catch (ClientException e) {
    }


    // Empty slots default to type 4 with an empty value, the same state setVarBindCount leaves
    // past the count.
    for (int i = 0; i < 64; i++) {
        oids[i] = "";
        types[i] = 4;
        values[i] = new byte[0];
    }

    contextEngineId = "";
    userName = "";
    engineTime = 0;
    engineBoots = 0;
    authFlag = 0;
	}

  public void reset() throws ClientException {
    execute(0);
	}

  public void getBulk() throws ClientException {
    execute(6);
	}

  public void getNext() throws ClientException {
    execute(2);
	}

  public void get() throws ClientException {
    execute(1);
	}

  public void response() throws ClientException {
    execute(4);
	}

  public void inform() throws ClientException {
    execute(7);
	}

  public void set() throws ClientException {
    execute(3);
	}

  public void trap() throws ClientException {
    execute(5);
	}

  /**
   * Returns the SNMP version in use: 1 or 2. The default is version 1.
   */
  public int getVersion() {
    return (versionIndex + 1);
	}

  /**
   * Sets the SNMP version; values outside 1..2 are clamped.
   *
   * @param version <p>The desired version code.</p>
   */
  public void setVersion(int version) {
    // Example: 3 is stored as 2 and 0 as 1, so versionIndex stays 0 or 1.
    if (version > 2) version = 2;
    if (version < 1) version = 1;
    versionIndex = version - 1;
	}

  /**
   * Sets the max-repetitions value sent in GetBulk requests; negative values become 0.
   *
   * @see SnmpManager#nonRepeaters
   */
  public void setMaxRepetitions(int maxReps) {
    maxRepetitions = (maxReps > 0) ? maxReps: 0;
	}

  /**
   * Runs the given operation. Operation 0 resets the PDU fields; the others build and send a PDU.
   */
  public void execute(int pduType) throws ClientException {
    runOperation(pduType);
	}

  /**
   * Builds the PDU body, wraps it in the version and community header, and sends it. Only one
   * operation may run at a time. pendingOperation is cleared in finally even when building or
   * sending throws.
   */
  private void runOperation(int opcode) throws ClientException {
    synchronized (lock) {
      if (pendingOperation != 0) {
        throw new ClientException(307);
      }

      pendingOperation = opcode;

      // Opcode 0 only clears the PDU fields. pendingOperation was just set to 0, so nothing needs
      // releasing.
      if (opcode == 0) {
        setVarBindCount(0);
        errorIndex = 0;
        errorStatus = 0;
        contextEngineId = "";
        userName = "";
        engineTime = 0;
        engineBoots = 0;
        authFlag = 0;
        return;
      }
    }


    BerBuffer headBa = new BerBuffer();
    BerBuffer ba = new BerBuffer();
    int tag = 0;

    boolean bConn = false;

    try {
      switch (opcode) {

        case 7:
        case 4:
        case 3:
        case 2:
          // without a remote port, use the default one for this call only
          if (super.remotePort == 0) {
            setRemotePort(161);
            // Marks the borrowed port so finally sets it back to 0.
            bConn = true;
          }

          // The current requestId is sent and then incremented, even if the send fails later.
          ba.addInteger(requestId++);
          ba.addInteger(errorStatus);
          ba.addInteger(errorIndex);
          break;

        case 1:
          // A get sends every var bind with type 5 and overwrites the stored types, so values set
          // beforehand are not sent.
          for (int i = 0; i < varBindCount; i++) {
            types[i] = 5;
          }

          if (super.remotePort == 0) {
            setRemotePort(161);
            bConn = true;
          }

          ba.addInteger(requestId++);
          ba.addInteger(errorStatus);
          ba.addInteger(errorIndex);
          break;

        case 6:
          if (super.remotePort == 0) {
            setRemotePort(161);
            bConn = true;
          }

          ba.addInteger(requestId++);
          // GetBulk puts nonRepeaters and maxRepetitions where other requests carry errorStatus and
          // errorIndex.
          ba.addInteger(nonRepeaters);
          ba.addInteger(maxRepetitions);
          break;

        case 5:
          if (super.remotePort == 0) {
            // Traps default to port 162 rather than 161.
            setRemotePort(162);
            bConn = true;
          }

          // Version 1 traps carry userName in the OID field and contextEngineId in the IP address
          // field, then engineBoots, engineTime and authFlag. No requestId is consumed.
          if (versionIndex == 0) {
            ba.addOid(userName);
            ba.addIpAddress(contextEngineId, 64);
            ba.addInteger(engineBoots);
            ba.addInteger(engineTime);
            ba.addTaggedInteger(authFlag, 67);
          }
          else {
            ba.addInteger(requestId++);
            ba.addInteger(errorStatus);
            ba.addInteger(errorIndex);
          }
          break;

        default:
          throw new ClientException(6304);
      }

      // The var binds follow the operation-specific fields inside the PDU body.
      BerBuffer vb = encodeVarBinds();
      ba.addRaw(vb.toByteArray());

      // Header order is version, then community, then the tagged PDU, all wrapped in one outer
      // sequence.
      headBa.addInteger(versionIndex);
      headBa.addOctetString(ByteCodec.encodeDefault(community));

      switch (opcode) {

        case 1:
          tag = 160;
          break;
        case 2:
          tag = 161;
          break;
        case 3:
          tag = 163;
          break;
        case 4:
          tag = 162;
          break;
        case 5:
          // The trap tag depends on the version: 164 for version 1, 167 otherwise. onDatagram
          // accepts both.
          tag = versionIndex == 0 ?
              164: 167;
          break;
        case 6:
          tag = 165;
          break;
        case 7:
          tag = 166;
          break;
        default:
          break;
      }

      headBa.addWrapped(ba.toByteArray(), tag);
      headBa.wrapInSequence();

      // Activates the component on first use, before the trace and the send.
      if (!isActive())
        setActive(true);

      tracePdu(headBa.toByteArray(), getRemoteHost());
      send(headBa.toByteArray());

    }
    finally {
      // Restores remote port 0 so the next call picks the default again. Errors here are dropped
      // so they cannot replace the exception already in flight.
      if (bConn) {
        try {
          setRemotePort(0);
        }
        catch (ClientException e) {
        }
      }
      synchronized (lock) {
        pendingOperation = 0;
      }
    }
	}

  /**
   * Sets the community name sent with each PDU. The default is "public".
   */
  public void setCommunity(String com) {
    community = (com != null) ? com : "";
    return;
  }

  /**
   * Sets the number of var binds (at most 64); the slots past the count are cleared.
   */
  public void setVarBindCount(int count) throws ClientException {
    // Counts above 64 fail with 6302 and leave the current count unchanged.
    if (count > 64) {
      throw new ClientException(6302);
    }
    varBindCount = count;
    for (int i = count; i < 64; i++) {
      oids[i] = "";
      types[i] = 4;
      values[i] = new byte[0];
    }
    return;
  }

  /**
   * Valid indexes are 1..varBindCount. Getters use isValidIndex and return a default for a bad
   * index; setters use checkIndex and throw 6301.
   */
  private boolean isValidIndex(int index) {
    return ((index > 0) && (index <= varBindCount));
  }

  private void checkIndex(int index) throws ClientException {
    if ((index > varBindCount) || (index < 1)) {
      throw new ClientException(6301);
    }
  }

  /**
   * The object identifier of the var bind, or "" for an index out of range.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public String getOid(int index) {
    return isValidIndex(index) ? oids[index-1] : "";
  }

  /**
   * Sets the object identifier of the var bind.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public void setOid(int index, String oid) throws ClientException {
    checkIndex(index);
    oids[index-1] = (oid != null) ? oid : "";
  }

  /**
   * The type of the var bind, or 0 for an index out of range.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public int getType(int index) {
    return isValidIndex(index) ? types[index-1] : 0;
  }

  /**
   * Sets the type of the var bind.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public void setType(int index, int varType) throws ClientException {
    checkIndex(index);
    types[index-1] = varType;
  }

  /**
   * The value of the var bind, or an empty array for an index out of range.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public byte[] getValue(int index) {
    // Returns the stored array itself, so writing into it changes the var bind.
    return isValidIndex(index) ? values[index-1] : ComponentBase.EMPTY_BYTES;
  }

  /**
   * Sets the value of the var bind to a copy of the given bytes.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public void setValue(int index, byte[] val) throws ClientException {
    checkIndex(index);
    if (val == null) {
      values[index-1] = ComponentBase.EMPTY_BYTES;
    }
    else {
      values[index-1] = new byte[val.length];
      System.arraycopy(val, 0, values[index-1], 0, val.length);
    }
  }

  /**
   * Sets the value of the var bind to a copy of the given range of bytes.
   *
   * @param index <p>The one-based index of the var bind for this property.</p>
   */
  public void setValue(int index, byte[] val, int start, int len) throws ClientException {
    checkIndex(index);
    if (val == null) {
      values[index-1] = ComponentBase.EMPTY_BYTES;
    }
    else {
      // Precondition: start and len must lie within val, or arraycopy throws
      // IndexOutOfBoundsException.
      values[index-1] = new byte[len];
      System.arraycopy(val, start, values[index-1], 0, len);
    }
  }

  /**
   * Only used when sending version 1 traps.
   */
  public void setContextEngineId(String engineId) {
    contextEngineId = (engineId != null) ? engineId : "";
  }

  /**
   * Only used when sending version 1 traps.
   */
  public void setUserName(String name) {
    userName = (name != null) ? name : "";
  }

  /**
   * Decodes one received PDU and fires the matching listener event. Decoding errors go to
   * reportError instead of being thrown. Received var binds replace the stored slots. The locals
   * shadow requestId, errorStatus and errorIndex, so those fields are not changed.
   */
  public void onDatagram(byte[] pduBuffer, String senderAddr, int senderPort) {
    BerBuffer buf = new BerBuffer(pduBuffer);
    int requestId = 0;
    int errorStatus = 0;
    int errorIndex = 0;
    String agentAddress = "";
    String enterprise = "";
    String context = "";
    int generic = 0;
    int specific = 0;
    int timeTicks = 0;
    int maxRepetitions = 0;
    int nonRepeaters = 0;
    int version;
    String community = "";

    // Traced before decoding, so malformed PDUs still reach the trace.
    tracePdu(pduBuffer, senderAddr);

    try {

      buf.decode();

      buf.readInteger(0);

      // Only wire versions 0 and 1 are accepted; anything else fails with 305.
      if ((version = buf.intValue) != 0 && version != 1) {
        throw new ClientException(305);
      }

      buf.readElement(1);
      community = ByteCodec.decodeDefault(buf.elementBytes);

      buf.readSequence(2);
      BerBuffer pdu = buf.sequence;
      BerBuffer vb = null;
      int type = pdu.tag;
      switch (type) {

        case 164:
        case 167:
          // A 164 or 167 tag uses the version 1 trap layout when version is 0, and falls through
          // to the request layout otherwise.
          if (version == 0) {
            pdu.readOid(0);
            enterprise = pdu.oidValue;

            pdu.readIpAddress(1);
            agentAddress = pdu.ipAddress;

            pdu.readInteger(2);
            generic = pdu.intValue;

            pdu.readInteger(3);
            specific = pdu.intValue;

            pdu.readInteger(4);
            timeTicks = pdu.intValue;

            pdu.readSequence(5);
            vb = pdu.sequence;
            break;
          }
          // version 2 traps share the layout of the requests below

        case 160:
        case 161:
        case 163:
        case 162:
        case 166:
          pdu.readInteger(0);
          requestId = pdu.intValue;

          pdu.readInteger(1);
          errorStatus = pdu.intValue;

          pdu.readInteger(2);
          errorIndex = pdu.intValue;

          pdu.readSequence(3);
          vb = pdu.sequence;
          break;

        case 165:
          pdu.readInteger(0);
          requestId = pdu.intValue;

          pdu.readInteger(1);
          nonRepeaters = pdu.intValue;

          pdu.readInteger(2);
          maxRepetitions = pdu.intValue;

          pdu.readSequence(3);
          vb = pdu.sequence;
          break;

        default:
          throw new ClientException(306);

      }

      // Parsing completes before any event fires, so listeners can read the var binds through
      // getOid, getType and getValue.
      parseVarBinds(vb);

      switch (type) {

        case 160:
          fireGet(requestId, community, senderAddr, senderPort);
          break;
        case 161:
          fireGetNext(requestId, community, senderAddr, senderPort);
          break;
        case 163:
          fireSet(requestId, community, senderAddr, senderPort);
          break;
        case 162:
          fireGetResponse(requestId, community, errorStatus, errorIndex, senderAddr, senderPort);
          break;

        case 164:
        case 167:

          if (version == 0) {
            fireTrap(community, enterprise, agentAddress, generic, specific, timeTicks, senderAddr, senderPort);
          }
          else {
            // For version 2 traps, the errorStatus and errorIndex positions are reported as
            // generic and specific. Enterprise and agent address are empty and the time stamp is
            // 0.
            fireTrap(community, "", "", errorStatus, errorIndex, 0, senderAddr, senderPort);
          }

          break;
        case 165:
          fireGetBulk(requestId, community, nonRepeaters, maxRepetitions, senderAddr, senderPort);
          break;
        case 166:
          fireInform(requestId, community, errorStatus, errorIndex, senderAddr, senderPort);
          break;
        default:
          break;
      }

    }
    catch (ClientException e) {
      reportError(e);
    }
  }

  /**
   * Example: 42 becomes the bytes of "42".
   */
  private static byte[] encodeLong(long value) {
    return ByteCodec.encodeDefault(String.valueOf(value));
  }

  /**
   * Text that is not a decimal long fails with an ClientException wrapping the
   * NumberFormatException, which aborts the whole send.
   */
  private static long decodeLong(byte[] bytes) throws ClientException {
    long value;
    String s = ByteCodec.decodeDefault(bytes);
    try {
      value = Long.parseLong(s);
    }
    catch (NumberFormatException e) {
      throw new ClientException(e);
    }
    return value;
  }

  private BerBuffer encodeVarBinds() throws ClientException {
    BerBuffer ba = new BerBuffer();
    for (int i = 0; i < varBindCount; i++) {
      BerBuffer vb = new BerBuffer();
      vb.addOid(oids[i]);
      int type = types[i];
      byte[] value = values[i];
      switch (type) {

        case 5:
          vb.addNull(type);
          break;
        case 2:
          // The (int) cast keeps only the low 32 bits of the parsed long, e.g. 4294967296 becomes
          // 0.
          vb.addTaggedInteger((int)decodeLong(value), type);
          break;
        case 65:
        case 66:
        case 67:
        case 71:
          vb.addUnsigned((int)decodeLong(value), type);
          break;
        case 6:
          vb.addTaggedOid(ByteCodec.decodeDefault(value), type);
          break;
        case 4:
          vb.addTaggedOctetString(value, type);
          break;
        case 70:
          vb.addCounter64(decodeLong(value), type);
          break;
        case 64:
          vb.addIpAddress(ByteCodec.decodeDefault(value), type);
          break;
        default:
          // Unknown types send the stored bytes unchanged under that tag.
          vb.addWrapped(value, type);
          break;
      }
      vb.wrapInSequence();
      ba.addRaw(vb.toByteArray());
    }
    ba.wrapInSequence();
    return ba;
  }


  /**
   * Reads up to 64 var binds into the slots, counting each one only after it is fully read; any
   * beyond 64 are ignored. Slots past the new count keep their old contents, but the accessors
   * hide them. A failure other than 447 propagates with varBindCount at the number read so far.
   */
  public void parseVarBinds(BerBuffer ba) throws ClientException {
    varBindCount = 0;
    for (int i = 0; i < 64; i++) {
      BerBuffer vb = null;
      try {
        ba.readSequence(i);
        vb = ba.sequence;
      }
      catch (ClientException e) {
        // 447 ends the list
        if (e.getCode() == 447) {
          return;
        }
        else {
          throw e;
        }
      }

      vb.readOid(0);
      oids[i] = vb.oidValue;

      vb.readElement(1);
      types[i] = vb.tag;
      switch (vb.tag) {

        case 5:
          values[i] = new byte[0];
          break;
        case 2:
          vb.readInteger(1);
          values[i] = encodeLong(vb.intValue);
          break;
        case 65:
        case 66:
        case 67:
        case 71:
          vb.readUnsigned(1);
          values[i] = encodeLong(vb.unsignedValue);
          break;
        case 6:
          vb.readOid(1);
          values[i] = ByteCodec.encodeDefault(vb.oidValue);
          break;
        case 4:
          values[i] = vb.elementBytes;
          break;
        case 70:
          vb.readCounter64(1);
          values[i] = encodeLong(vb.counter64Value);
          break;
        case 64:
          // An IP address value must be exactly 4 bytes, otherwise 6303.
          if (vb.elementLength != 4) {
            throw new ClientException(6303);
          }
          vb.readIpAddress(1);
          values[i] = ByteCodec.encodeDefault(vb.ipAddress);
          break;
        default:
          values[i] = vb.elementBytes;
          break;
      }
      varBindCount++;
    }
    return;
  }

  /**
   * Every trace and event is dropped when no SnmpListener was given to the constructor.
   */
  public void tracePdu(byte[] buffer, String address) {
    if (listener != null) {
      listener.firePDUTrace(buffer, address);
    }
	}

  public void fireInform(int requestId, String community, int errorStatus, int errorIndex, String senderAddr,
                         int senderPort) {
    if (listener != null) {
      listener.fireInformRequest(requestId, community, errorStatus, errorIndex, senderAddr, senderPort);
    }
	}

  public void fireGetBulk(int requestId, String community, int nonRepeaters, int maxRepetitions,
                          String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireGetBulkRequest(requestId, community, nonRepeaters, maxRepetitions, senderAddr, senderPort);
    }
	}

  public void fireGetNext(int requestId, String community, String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireGetNextRequest(requestId, community, senderAddr, senderPort);
    }
	}

  public void fireGet(int requestId, String community, String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireGetRequest(requestId, community, senderAddr, senderPort);
    }
	}

  public void fireGetResponse(int requestId, String community, int errorStatus, int errorIndex,
                              String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireGetResponse(requestId, community, errorStatus, errorIndex, senderAddr, senderPort);
    }
	}

  public void fireReadyToSend() {
    if (listener != null) {
      listener.fireReadyToSend();
    }
	}

  public void fireSet(int requestId, String community, String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireSetRequest(requestId, community, senderAddr, senderPort);
    }
	}

  public void fireTrap(String community, String enterprise, String agentAddress, int generic, int specific,
                       int timeStamp, String senderAddr, int senderPort) {
    if (listener != null) {
      listener.fireTrap(community, enterprise, agentAddress, generic, specific, timeStamp, senderAddr, senderPort);
    }
	}

  public void reportError(ClientException e) {
    if (listener != null) {
      listener.fireError(e.getCode(), e.getMessage());
    }
	}
}
