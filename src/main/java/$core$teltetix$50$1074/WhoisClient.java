package $core$teltetix$50$1074;

public class WhoisClient extends LineClient {

	//State
  private int a = 0;
  
	//Service Properties
  public String b = "";  // whois server
  public String c = "";  // queried domain
  public String d = "whois.internic.net"; // server asked for the whois server
  private StringBuffer e = new StringBuffer(); // response

  //Event Listeners
  public ErrorListener f;


  //Constructor
  public WhoisClient(Object listener, Object lock) {
    super(listener,lock);

    // Only a listener of type ErrorListener is kept; any other object leaves f null.
    if (listener instanceof ErrorListener) 
      f = (ErrorListener) listener;

    try {
		  setRemotePort(43);
		  setEol(ComponentBase.LF_BYTES);
    } catch (ClientException e) {}
  }

  //Public Methods
  public void o(String domain)throws ClientException {
    p(domain);
  }

  // queries the whois data for a domain
  public void p(String domain)throws ClientException {
    // A null domain does nothing, and an empty one aborts instead of querying.
    if (domain == null) return;
    if (domain.length() == 0)
      interrupt();
    else {
      synchronized(((ClientBase) this).lock) {
        if (a != 0) throw new ClientException(531);
        resetState();
        a = 1;
        c = domain;
      }
  
      try {
        // With no server set, d is asked first, and its reply is scanned for a "whois server:"
        // line.
        if (b.length() == 0) {
          setRemoteHost(d);
          openConnection();
          writeData(ByteCodec.encodeDefault("domain " + domain));
          writeData(ComponentBase.CRLF_BYTES);
          while (b.length() == 0) {
            readResponse();
            // The lowercased copy is used only to find the label; the value is cut from the
            // original line.
            String temp = super.response.toLowerCase();
            int start = 0;
            int finish = 0;
            start = temp.indexOf("whois server:");
            if (start == -1)
              continue;
            try {
              // The value runs from past any spaces or tabs up to the next space, tab or end of
              // line. For example, "Whois Server:\tabc x" gives "abc".
              start += "whois server:".length();
              while ((super.response.charAt(start) == ' ') || (super.response.charAt(start) == '\t')) {start++;}
  
            } catch (IndexOutOfBoundsException e){}
            try {
              finish = start;
              while ((super.response.charAt(finish) != ' ') && (super.response.charAt(finish) != '\t') && (super.response.charAt(finish) != '\r')) {finish++;}
            } catch (IndexOutOfBoundsException e){}
            b = super.response.substring(start,finish);
            continue;
          } //while
  
          synchronized(((ClientBase) this).lock) {
            changeConnection(false, 0L);
          }
        }

        e.setLength(0);
        setRemoteHost(b);
        openConnection();
        writeData(ByteCodec.encodeDefault(domain));
        writeData(ComponentBase.CRLF_BYTES);
  
        try {
          // Lines are read until a d with code 32000 ends the loop; any other code propagates.
          for (;;) {
            readResponse();
            e.append(super.response).append(super.response.endsWith("\r") ? "\n" : "\r\n");
          }
        } catch (ClientException e) {
          if (e.getCode() != 32000)
            throw e;
        }
      } finally {
  
        synchronized(((ClientBase) this).lock) {
          a = 0;
          try {
            changeConnection(false, 0L);
          } catch (ClientException e) {}
        }
        // This runs after the connection is closed; an empty b yields d(125) in place of any
        // exception already in flight.
        if (b.length() == 0)
          throw new ClientException(125);
      }
    }
  }

  // reports connection errors to the listener
  public void onError(ClientException e) {
    if (f != null)
      f.fireError(e.getCode(), e.getMessage());
  }

  // response
  public String ah() {
    return e.toString();
  }

  // sets the whois server
  public void q(String data) throws ClientException {
    // The setters are refused with d(531) while a query is running.
    synchronized (((ClientBase) this).lock) {
      if (a != 0)
        throw new ClientException(531);
      else
        b = data != null ? data : "";
    }
  }

  // sets the server asked for the whois server
  public void r(String data) throws ClientException {
    synchronized (((ClientBase) this).lock) {
      if (a != 0)
        throw new ClientException(531);
      else
        d = data != null ? data : "";
    }
  }

}
