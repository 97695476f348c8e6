/*
 * Builds a SOAP envelope from a method name, method namespace, namespace table and element list,
 * sends it through the inherited HTTP machinery with a SOAPAction header, and parses the reply
 * back into the same element list. Every public operation goes through execute and runOperation,
 * which lets only one operation other than disconnect run at a time by guarding state with lock,
 * and which rethrows the stored error once the operation ends. buildEnvelope writes the request
 * body from the fields, and parseBody loads getData() into the shared XmlParser. The parser and
 * fault accessors then navigate that same XmlParser. Listener callbacks are forwarded only when
 * the constructor's listener implements SoapListener.
 */
package $core$teltetix$50$1074;

import java.util.Vector;

public class SoapClient extends HttpClient
{

  /**
   * Code of the operation now running, or 0 when idle; runOperation sets and clears it under lock,
   * and getState reports it.
   */
  private int state = 0;

  public int flags = 0;
  /**
   * Kept the same length as namespaceUris. Slot 0 is the envelope prefix, and later slots become
   * extra xmlns declarations in buildEnvelope; the public accessors number them from 1.
   */
  private Vector prefixes = new Vector();
  private Vector namespaceUris = new Vector();
  public String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
  public String header = "";

  public String methodName = "";
  public String namespaceUri = "";
  public String soapAction = "";

  /**
   * The three element lists are kept the same length by truncateElements. Before a request, slot 0
   * is unused and request elements start at 1; after parseBody, the reply's elements start at 0.
   */
  private Vector elementNames = new Vector();
  private Vector elementValues = new Vector();
  private Vector elementAttributes = new Vector();

  private XmlParser parser;

  private SoapListener httpListener;


  public SoapClient(Object listener, Object credObj)
  {
    super(listener, credObj);

    if (listener instanceof SoapListener) {
      httpListener = (SoapListener) listener;
    }

    // defaults
    setBufferSize(0);
    setContentType("text/xml");

    parser = new XmlParser(null, credObj);

    try {
      parser.namespaceAware = true;
      parser.configure(true);
      // Sizes the lists to 1, so getElementCount reports 0 and the first addElement uses index 1.
      truncateElements(0);
    }
    catch (ClientException ex) {
    }

    prefixes.addElement("SOAP-ENV");
    namespaceUris.addElement("http://schemas.xmlsoap.org/soap/envelope/");

  }
  /**
   * Operation codes as runOperation handles them: 3 only builds the envelope, 5 only parses the
   * reply, 0 disconnects, 2 clears state and runs super.run(4), 4 posts with the SOAPAction
   * header, and 1 builds, posts and parses.
   */
  public void buildRequest() throws ClientException
  {
    execute(3);
  }
  public void parseResponse() throws ClientException
  {
    execute(5);
  }
  public void finish() throws ClientException
  {
    execute(0);
  }
  public void send() throws ClientException
  {
    execute(2);
  }
  public void sendAction() throws ClientException
  {
    execute(4);
  }
  public void performAll() throws ClientException
  {
    execute(1);
  }

  /**
   * Appends after the last element: with count n, the new index is n+1, and truncateElements(n+1)
   * grows the lists to n+2 so that index passes the check. On a fresh client the element lands at
   * index 1 and the count becomes 1.
   */
  public void addElement(String name, String value) throws ClientException
  {
    int index = getElementCount() + 1;
    truncateElements(index);

    setElementName(index, name);
    setElementValue(index, value);
  }

  public int getState()
  {
    return state;
  }

  public void setSoapAction(String _value) throws ClientException
  {
    soapAction = _value != null ? _value : "";
  }


  /**
   * Changing the method name or method namespace rebuilds soapAction as namespaceUri#methodName,
   * replacing any setSoapAction value; namespace urn:x with method Get gives urn:x#Get. Call
   * setSoapAction after both to override it.
   */
  public void setMethodName(String _value) throws ClientException
  {
    methodName = _value != null ? _value : "";
    soapAction = namespaceUri + "#" + methodName;
  }

  /**
   * This overload sets the method element's namespace, whereas setNamespaceUri(int, String) edits
   * the envelope namespace table.
   */
  public void setNamespaceUri(String _value) throws ClientException
  {
    namespaceUri = _value != null ? _value : "";
    soapAction = namespaceUri + "#" + methodName;
  }

  /* namespace properties functions */
  private void checkNamespaceIndex(int index) throws ClientException
  {
    if (index < 0 || index >= namespaceUris.size()) {
      throw new ClientException(170);
    }
  }

  public int getNamespaceCount()
  {
    return namespaceUris.size();
  }

  /**
   * Resizes both namespace vectors together; a negative count is treated as 0, and growing adds
   * null entries.
   */
  public void setNamespaceCount(int count)
  {
    if (count < 0) count = 0;

    prefixes.setSize(count);
    namespaceUris.setSize(count);
  }

  /**
   * Indexes are 1-based: index 1 reads slot 0, and anything outside 1..getNamespaceCount() throws
   * ClientException 170.
   */
  public String getPrefix(int index) throws ClientException
  {
    index--;

    checkNamespaceIndex(index);

    return (String) prefixes.elementAt(index);
  }

  public void setPrefix(int index, String _value) throws ClientException
  {
    index--;

    checkNamespaceIndex(index);
    prefixes.setElementAt(_value, index);
  }

  public String getNamespaceUri(int index) throws ClientException
  {
    index--;

    checkNamespaceIndex(index);

    return (String) namespaceUris.elementAt(index);
  }

  public void setNamespaceUri(int index, String _value) throws ClientException
  {
    index--;

    checkNamespaceIndex(index);
    namespaceUris.setElementAt(_value, index);
  }


  /* element properties functions */
  public int getElementCount()
  {
    // Subtracts the reserved slot, so a size of 1 gives 0; after parseBody finds no child elements
    // the lists are empty and this returns -1.
    return elementNames.size() - 1;
  }

  public void truncateElements(int stopIndex) throws ClientException
  {
    // stopIndex is the last index kept, so the lists end up stopIndex+1 long; truncateElements(0)
    // keeps only slot 0, and any value below -1 empties them.
    stopIndex++;

    if (stopIndex < 0) stopIndex = 0;

    elementNames.setSize(stopIndex);
    elementValues.setSize(stopIndex);
    elementAttributes.setSize(stopIndex);
  }

  private void checkElementIndex(int index) throws ClientException
  {
    // Unlike the namespace accessors, element indexes are 0-based over the whole vector, so slot 0
    // is reachable.
    if (index < 0 || index >= elementNames.size()) {
      throw new ClientException(170);
    }
  }

  public String getElementAttribute(int Index) throws ClientException
  {
    checkElementIndex(Index);

    return (String) elementAttributes.elementAt(Index);
  }

  public void setElementAttribute(int Index, String _value) throws ClientException
  {
    checkElementIndex(Index);

    elementAttributes.setElementAt(_value, Index);
  }

  public String getElementName(int Index) throws ClientException
  {
    checkElementIndex(Index);

    return (String) elementNames.elementAt(Index);
  }

  public void setElementName(int Index, String _value) throws ClientException
  {
    checkElementIndex(Index);

    elementNames.setElementAt(_value, Index);
  }

  public String getElementValue(int Index) throws ClientException
  {
    checkElementIndex(Index);

    return (String) elementValues.elementAt(Index);
  }

  public void setElementValue(int Index, String _value) throws ClientException
  {
    checkElementIndex(Index);

    elementValues.setElementAt(_value, Index);
  }


  public String getFirstValue()
  {
    // After parseBody, slot 0 holds the first reply element; when the lists are empty the
    // ClientException is swallowed and an empty string is returned.
    try {
      return getElementValue(0);
    }
    catch (ClientException ex) {
      return "";
    }
  }

  public void setEncodingStyle(String _value) throws ClientException
  {
    encodingStyle = _value != null ? _value : "";
  }


  public void setHeader(String _value) throws ClientException
  {
    header = _value != null ? _value : "";
  }

  //RequestString property methods

  public String getRequestString()
  {
    byte[] val = body;
    return ByteCodec.decodeDefault(val.length > 0 ? val : getData());
  }

  public void setBodyString(String _value) throws ClientException
  {
    setBody(_value != null ? ByteCodec.encodeDefault(_value) : ComponentBase.EMPTY_BYTES);
  }


  /* parser properties functions */
  public int getParserPosition()
  {
    // These accessors read and move the same XmlParser that parseBody fills and the fault getters
    // navigate, so results depend on whichever of them last set the path.
    return parser.position;
  }

  public void setParserPosition(int x)
  {
    parser.position = x;
  }

  public int getParserCount()
  {
    return parser.getCount();
  }

  public String getParserText(int i)
  {
    return parser.getText(i);
  }

  public String getParserName(int i)
  {
    return parser.getName(i);
  }

  public String getParserValue(int i)
  {
    return parser.getValue(i);
  }

  public String getParserType(int i)
  {
    return parser.getType(i);
  }

  public int getParserNodeCount()
  {
    return parser.getNodeCount();
  }

  public String getParserNodeName()
  {
    return parser.getNodeName();
  }

  public String getParserNodeValue()
  {
    return parser.getNodeValue();
  }

  public String getParserNodeType()
  {
    return parser.getNodeType();
  }

  public String getParserPath()
  {
    return parser.getPath();
  }

  public void setParserPath(String _value) throws ClientException
  {
    parser.setPath(_value);
  }

  public String getParserNodeNamespace()
  {
    return parser.getNodeNamespace();
  }

  public String getParserNodeText()
  {
    return parser.getNodeText();
  }

  //methods

  public void execute(int operation) throws ClientException
  {
    runOperation(operation);
  }

  private void runOperation(int operation) throws ClientException
  {

    // Disconnect bypasses the lock and state check, so it can be requested while another operation
    // is running.
    if (operation == 0) {
      disconnect();
      return;
    }

    // A caller arriving while state is non-zero gets ClientException 168; otherwise the new
    // operation's code is stored before any work starts.
    synchronized (lock) {
      if (state != 0) {
        throw new ClientException(168);
      }
      resetState();
      state = operation;
    }

    try {
      switch (operation) {
      case 1:
        buildEnvelope();

        setExtraHeaders("SOAPAction: " + soapAction);
        // The body is set to null after the request, before parseBody reads the reply from
        // getData().
        super.run(2);
        setBody(null);

        parseBody();
        break;
      case 2:
        // Clears the body, the parsed reply and the element list down to slot 0 before running.
        setBody(null);
        parser.reset();
        truncateElements(0);

        super.run(4);
        break;
      case 3:
        buildEnvelope();
        break;
      case 4:
        setExtraHeaders("SOAPAction: " + soapAction);
        super.run(2);
        setBody(null);
        break;
      case 5:
        parseBody();
        break;
      }
    }
    catch (ClientException ex) {
      // An error already stored in error takes precedence over the one caught here; the finally
      // block throws whichever is stored.
      if (error == null) error = ex;

    }
    finally {
      // State returns to 0 on success and failure alike, so the next call can proceed. Error code
      // 201 also triggers changeConnection(false, 0L) before the rethrow, and a failure there is
      // ignored.
      synchronized (lock) {
        state = 0;
        if (error != null) {
          if (error.getCode() == 201) {
            try {
              changeConnection(false, 0L);
            }
            catch (ClientException cex) {
              // ignore
            }
          }
          throw error;
        }
      }
    }
  }

  public void buildEnvelope() throws ClientException
  {
    // Both method name and method namespace must be non-empty, or ClientException 11171 or 11172
    // is thrown before anything is written.
    if (methodName.length() == 0) {
      throw new ClientException(11171);
    }
    if (namespaceUri.length() == 0) {
      throw new ClientException(11172);
    }

    // With an empty namespace table, the default SOAP-ENV prefix and envelope URI are used.
    String prefix = prefixes.size() == 0 ? "SOAP-ENV" : (String) prefixes.elementAt(0);
    String nsUri = namespaceUris.size() == 0 ? "http://schemas.xmlsoap.org/soap/envelope/" : (String) namespaceUris.elementAt(0);

    StringBuffer sb = new StringBuffer();

    sb.append("<" + prefix + ":Envelope" + " xmlns:" + prefix + "=\"" + nsUri + "\"");
    if (encodingStyle.length() > 0) {
      sb.append(" " + prefix + ":encodingStyle=\"" + encodingStyle + "\"");
    }
    for (int x = 1; x < namespaceUris.size(); x++) {
      sb.append(" xmlns:" + prefixes.elementAt(x) + "=\"" + namespaceUris.elementAt(x) + "\"");
    }

    sb.append(">");

    // The header string is inserted as is, with no escaping.
    if (header.length() > 0) {
      sb.append("<" + prefix + ":Header>" + header + "</" + prefix + ":Header>");
    }
    sb.append("<" + prefix + ":Body>" + "<m:" + methodName + " xmlns:m=\"" + namespaceUri + "\">");
    // Names and attributes go in unescaped, and null entries become empty; only values are
    // escaped, with & first so the entities added for < and > are not escaped again. Method Get in
    // namespace urn:x with element id valued a<b gives <m:Get
    // xmlns:m="urn:x"><id>a&lt;b</id></m:Get>.
    for (int x = 1; x < elementNames.size(); x++) {
      String name = (String) elementNames.elementAt(x);
      if (name == null) name = "";

      String value = (String) elementValues.elementAt(x);
      if (value == null) value = "";
      // the value is text, so its markup characters are escaped
      value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

      String attribute = (String) elementAttributes.elementAt(x);
      if (attribute != null) {
        // A non-empty attribute string gets a leading space to separate it from the name, so
        // type="int" yields <id type="int">.
        attribute = attribute.length() == 0 ? "" : " " + attribute;
      }
      else {
        attribute = "";
      }

      sb.append("<" + name + attribute + ">" +
                value);
      sb.append("</" + name + ">");
    }
    sb.append("</m:" + methodName + ">" + "</" + prefix + ":Body>");
    sb.append("</" + prefix + ":Envelope>");

    setBody(ByteCodec.encodeDefault(sb.toString()));
  }

  public void parseBody() throws ClientException
  {
    parser.reset();
    parser.parse(getData());
    parser.finish();
    try {
      // A successful move to the Fault path means the reply is a fault, so control reaches
      // ClientException 11173; the catch is the normal, non-fault path.
      parser.setPath("/Envelope/Body/Fault");
    }
    catch (ClientException ex) {
      // The lists are emptied rather than truncated to slot 0, so the reply's elements start at
      // index 0.
      elementNames.setSize(0);
      elementValues.setSize(0);
      elementAttributes.setSize(0);

      // The first child of Body is taken as the response element, and each of its children becomes
      // one entry holding its name, its text and an empty attribute. If Body has no child, this
      // setPath throws out of parseBody.
      parser.setPath("/Envelope/Body/[1]");
      int count = parser.getNodeCount();
      for (int x = 1; x <= count; x++) {
        parser.setPath("/Envelope/Body/[1]/[" + x + "]");
        elementNames.addElement(parser.getNodeName());
        elementValues.addElement(parser.getNodeText());
        elementAttributes.addElement("");
      }
      return;
    }
    // the response body holds a SOAP fault
    throw new ClientException(11173);
  }

  public String getFaultCode()
  {
    // Each fault getter moves the parser path and returns an empty string when the node is
    // missing; either way, the parser is left on that path for the parser accessors.
    try {
      parser.setPath("/Envelope/Body/Fault/faultcode");
      return parser.getNodeText();
    }
    catch (ClientException ex) {
      return "";
    }
  }

  public String getFaultString()
  {
    try {
      parser.setPath("/Envelope/Body/Fault/faultstring");
      return parser.getNodeText();
    }
    catch (ClientException ex) {
      return "";
    }
  }

  public String getFaultActor()
  {
    try {
      parser.setPath("/Envelope/Body/Fault/faultactor");
      return parser.getNodeText();
    }
    catch (ClientException ex) {
      return "";
    }
  }

  public void onConnected(ClientException ex)
  {
    if (httpListener != null) {
      if (ex != null) {
        httpListener.fireConnected(ex.getCode(), ex.getMessage());
      }
      else {
        httpListener.fireConnected(0, "");
      }
    }
  }

  public void onDisconnected(ClientException ex)
  {
    if (httpListener != null) {
      if (ex != null) {
        httpListener.fireDisconnected(ex.getCode(), ex.getMessage());
      }
      else {
        httpListener.fireDisconnected(0, "");
      }
    }
  }

  public void onError(ClientException ex)
  {
    if (httpListener != null) {
      httpListener.fireError(ex.getCode(), ex.getMessage());
    }
  }

  public void onHeader(String field, String value)
  {
    if (httpListener != null) {
      httpListener.fireHeader(field, value);
    }
  }

  public void onSetCookie(String name, String value, String expiration, String domain, String cookiePath, boolean secure)
  {
    if (httpListener != null) {
      httpListener.fireSetCookie(name, value, expiration, domain, cookiePath, secure);
    }
  }

  public void onStartTransfer(int direction)
  {
    // Transfer events are forwarded only for direction 1 and only while no error is stored, so
    // nothing is reported after a failure.
    if (direction == 1 &&
        httpListener != null &&
        error == null) {
      httpListener.fireStartTransfer();
    }
  }

  public void onTransfer(int direction, int count, byte[] dataBuffer)
  {
    if (direction == 1 &&
        httpListener != null &&
        error == null) {
      httpListener.fireTransfer(count);
    }
  }

  public void onEndTransfer(int direction)
  {
    if (direction == 1 &&
        httpListener != null &&
        error == null) {
      httpListener.fireEndTransfer();
    }
  }

}
