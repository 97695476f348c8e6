/*
 * Callbacks that TelnetProtocol invokes for received commands, do, dont, will and wont requests,
 * sub-option bytes, incoming data, connection changes, errors and readiness to send.
 */
package $core$teltetix$50$1074;

public interface TelnetListener
{

  public void fireCommand(int command);
  public void fireConnected(int statusCode, String description);
  public void fireDataIn(byte [] text);
  public void fireDisconnected(int statusCode, String description);
  public void fireDoDo(int optionCode);
  public void fireDont(int optionCode);
  public void fireError(int errorCode, String description);
  public void fireReadyToSend();
  public void fireSubOption(byte [] text);
  public void fireWill(int optionCode);
  public void fireWont(int optionCode);

}
