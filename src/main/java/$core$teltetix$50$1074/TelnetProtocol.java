/*
 * Adds the Telnet byte protocol on top of LineClient. Outgoing commands and option requests are
 * written as sequences led by byte -1. Incoming chunks pass byte by byte through a state machine
 * in onDataIn(byte[], boolean), which separates plain data from commands, option requests and
 * sub-option blocks. Decoded pieces go to the one-argument on* methods, which forward them to the
 * TelnetListener when the constructor's listener implements it.
 */
package $core$teltetix$50$1074;

public class TelnetProtocol extends LineClient
{

  /**
   * Persists across chunks, so a sequence split between two reads resumes where it stopped: 1 is
   * plain data, 2 follows a -1 byte, 3 and 4 are inside a sub-option, and 5 to 8 await an option
   * byte.
   */
  private int state = 1;
  public boolean enabled = false;
  /**
   * Per-chunk scan state: input[start..start+count) is the run not yet copied, and buffer holds
   * data already gathered.
   */
  private int start;
  private int count;
  private byte[] buffer;
  private byte[] input;

  private TelnetListener listener = null;

  public TelnetProtocol(Object listener, Object credObj)
  {
    super(listener,  credObj);

    if (listener instanceof TelnetListener) {
      this.listener = (TelnetListener) listener;
    }

    try {
      // The port is 992 for an AuthListener and 23 otherwise; defaultPort is 23 in both cases.
      setRemotePort(listener instanceof  AuthListener ? 992 : 23);
    }
    catch (ClientException ex) {
    }
    defaultPort  = 23;
  }
  public void connect(String remoteHost) throws ClientException
  {
    resetState();
    setRemoteHost(remoteHost);

    setConnected(true);
  }
  public void sendData(byte[] commandBytes, int Start, int Length) throws ClientException
  {
    sendDataBlock(commandBytes, Start, Length);
  }
  /**
   * Each option request is written as -1, the request byte and the option byte, the same bytes
   * onDataIn decodes into its do, dont, will and wont states.
   */
  public void sendSequence(byte b1, byte b2) throws ClientException
  {
    resetState();
    writeData(new byte[] {(byte) -1, b1, b2 });
  }
  public void sendBytes(byte[] commandBytes) throws ClientException
  {
    sendData(commandBytes);
  }
  public void sendCommand(int commandCode) throws ClientException
  {
    resetState();
    writeData(new byte[] {(byte) -1, (byte) commandCode });
  }
  public void sendDo(int optionCode) throws ClientException
  {
    sendSequence( (byte) -3, (byte) optionCode);
  }
  public void sendDont(int optionCode) throws ClientException
  {
    sendSequence( (byte) -2, (byte) optionCode);
  }
  public void sendWill(int optionCode) throws ClientException
  {
    sendSequence( (byte) -5, (byte) optionCode);
  }
  public void sendWont(int optionCode) throws ClientException
  {
    sendSequence( (byte) -4, (byte) optionCode);
  }
    public void sendData(byte[] commandBytes) throws ClientException
  {
    sendDataBlock(commandBytes, 0, commandBytes.length);
  }

  public void sendDataBlock(byte[] commandBytes, int Start, int Length) throws ClientException
  {
    resetState();
    writeData(new byte[] {});
    writeRange(commandBytes, Start, Length, 1);
    writeData(new byte[] {});
  }


  /**
   * Appends the pending run to buffer and leaves reserve spare bytes at the end for the caller to
   * fill; a buffer of 3 with count 2 and reserve 1 becomes 6 bytes. With no buffer and nothing to
   * add, buffer stays null.
   */
  private void mergeBuffer(int reserve) {
    byte[] big = null;

    if (buffer != null) {
      big = new byte[buffer.length + count + reserve];
      System.arraycopy(buffer, 0, big, 0, buffer.length);
      System.arraycopy(input, start, big, buffer.length, count);
    }
    else if (count + reserve > 0) {
      big = new byte[count + reserve];
      System.arraycopy(input, start, big, 0, count);
    }

    buffer = big;
  }

  private void flushBuffer()
  {
    mergeBuffer(0);

    if (buffer != null) {
      onDataIn(buffer);
      buffer = null;
    }
  }

  public void onDataIn(byte[] bytes, boolean completed)
  {
    // Scan variables restart for each chunk while state carries over; an empty chunk delivers
    // nothing.
    count = 0;
    start = 0;
    buffer = null;

    input = bytes;

    for (int i = 0; i < bytes.length; i++)
    {
      // Checked before every byte: once enabled is true, the rest of the chunk from start goes to
      // onDataIn unparsed and scanning stops.
      if (enabled) {
        byte[] level = new byte[bytes.length - start];
        System.arraycopy(bytes, start, level, 0, level.length);
        this.onDataIn(level);
        return;
      }

      byte b = bytes[i];
      switch (state)
      {
        // normal
        case 1:
          if (b == -1) {
            state = 2;
          }
          else {
            count++;
          }
          break;

          // iac
        case 2:
          // A doubled -1 is one literal data byte, so [65, -1, -1, 66] delivers [65, -1, 66].
          if (b == -1) {
            mergeBuffer(1);
            buffer[buffer.length - 1] = -1;
            start = i + 1;
            count = 0;
            state = 1;
            break;
          }

          // Pending data is delivered before the command callback, so events arrive in stream
          // order.
          flushBuffer();
          start = i + 1;
          count = 0;

          if (b == -3) {
            state = 5;
          }
          else if (b == -2) {
            state = 6;
          }
          else if (b == -5) {
            state = 7;
          }
          else if (b == -4) {
            state = 8;
          }
          else if (b == -6) {
            state = 3;
          }
          else {
            // Masking delivers the command as 0..255 rather than as a negative byte.
            onCommand(b & 0xff);
            state = 1;
          }
          break;

          // sub option
        case 3:
          if (b == -1) {
            state = 4;
          }
          else {
            count++;
          }
          break;

          // sub option + iac
        case 4:
          if (b == -1) {
            mergeBuffer(1);
            buffer[buffer.length - 1] = -1;
            start = i + 1;
            count = 0;
            state = 3;
          }
          else if (b == -16) {
            // The end marker delivers the gathered sub-option bytes, if there are any, and returns
            // to plain data.
            mergeBuffer(0);
            if (buffer != null) {
              onSubOption(buffer);
              buffer = null;
            }
            start = i + 1;
            count = 0;
            state = 1;
          }
          else {
            // Any other byte after -1 inside a sub-option reports error 4001 and abandons the rest
            // of this chunk.
            onError(new ClientException(4001));
            return;
          }
          break;

          // do command
        case 5:
          onDoDo(b);
          start = i + 1;
          count = 0;
          state = 1;
          break;

          // dont command
        case 6:
          onDont(b);
          start = i + 1;
          count = 0;
          state = 1;
          break;

          // will command
        case 7:
          onWill(b);
          start = i + 1;
          count = 0;
          state = 1;
          break;

          // wont command
        case 8:
          onWont(b);
          start = i + 1;
          count = 0;
          state = 1;
          break;
      }
    }

    // Data still pending at the end of the chunk is delivered here.
    flushBuffer();
  }

  public void onCommand(int commandCode)
  {
    if (listener != null) {
      listener.fireCommand(commandCode);
    }
  }

  public void onConnected(ClientException ex)
  {
    if (listener != null) {
      if (ex != null) {
        listener.fireConnected(ex.getCode(), ex.getMessage());
      }
      else {
        listener.fireConnected(0, "");
      }
    }
  }

  /**
   * This overload only hands decoded data to the listener; the two-argument onDataIn is the
   * parser.
   */
  public void onDataIn(byte[] text)
  {
    if (listener != null) {
      listener.fireDataIn(text);
    }
  }

  public void onDisconnected(ClientException ex)
  {
    if (listener != null) {
      if (ex != null) {
        listener.fireDisconnected(ex.getCode(), ex.getMessage());
      }
      else {
        listener.fireDisconnected(0, "");
      }
    }
  }

  public void onDoDo(int optionCode)
  {
    if (listener != null) {
      listener.fireDoDo(optionCode);
    }
  }

  public void onDont(int optionCode)
  {
    if (listener != null) {
      listener.fireDont(optionCode);
    }
  }

  public void onError(ClientException ex)
  {
    if (listener != null) {
      listener.fireError(ex.getCode(), ex.getMessage());
    }
  }

  public void readyToSend()
  {
    super.readyToSend();

    if (listener != null) {
      listener.fireReadyToSend();
    }
  }

  public void onSubOption(byte[] text)
  {
    if (listener != null) {
      listener.fireSubOption(text);
    }
  }

  public void onWill(int optionCode)
  {
    if (listener != null) {
      listener.fireWill(optionCode);
    }
  }

  public void onWont(int optionCode)
  {
    if (listener != null) {
      listener.fireWont(optionCode);
    }
  }

}
