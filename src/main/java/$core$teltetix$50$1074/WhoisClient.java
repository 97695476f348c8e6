package $core$teltetix$50$1074;

public class WhoisClient extends LineClient {

	//State
  private int state = 0;
  
	//Service Properties
  public String server = "";  // whois server
  public String domain = "";  // queried domain
  public String referralServer = "whois.internic.net"; // server asked for the whois server
  private StringBuffer answer = new StringBuffer(); // response

  //Event Listeners
  public ErrorListener listener;


  //Constructor
  public WhoisClient(Object listener, Object lock) {
    super(listener,lock);

    // Only a listener of type ErrorListener is kept; any other object leaves listener null.
    if (listener instanceof ErrorListener) 
      this.listener = (ErrorListener) listener;

    try {
		  setRemotePort(43);
		  setEol(ComponentBase.LF_BYTES);
    } catch (ClientException e) {}
  }

  //Public Methods
  public void query(String domain)throws ClientException {
    runQuery(domain);
  }

  // queries the whois data for a domain
  public void runQuery(String domain)throws ClientException {
    // A null domain does nothing, and an empty one aborts instead of querying.
    if (domain == null) return;
    if (domain.length() == 0)
      interrupt();
    else {
      synchronized(lock) {
        if (state != 0) throw new ClientException(531);
        resetState();
        state = 1;
        this.domain = domain;
      }
  
      try {
        // With no server set, referralServer is asked first, and its reply is scanned for a
        // "whois server:" line.
        if (server.length() == 0) {
          setRemoteHost(referralServer);
          openConnection();
          writeData(ByteCodec.encodeDefault("domain " + domain));
          writeData(ComponentBase.CRLF_BYTES);
          while (server.length() == 0) {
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
            server = super.response.substring(start,finish);
            continue;
          } //while
  
          synchronized(lock) {
            changeConnection(false, 0L);
          }
        }

        answer.setLength(0);
        setRemoteHost(server);
        openConnection();
        writeData(ByteCodec.encodeDefault(domain));
        writeData(ComponentBase.CRLF_BYTES);
  
        try {
          // Lines are read until error 32000 ends the loop; any other code propagates.
          for (;;) {
            readResponse();
            answer.append(super.response).append(super.response.endsWith("\r") ? "\n" : "\r\n");
          }
        } catch (ClientException e) {
          if (e.getCode() != 32000)
            throw e;
        }
      } finally {
  
        synchronized(lock) {
          state = 0;
          try {
            changeConnection(false, 0L);
          } catch (ClientException e) {}
        }
        // This runs after the connection is closed; an empty server gives error 125 in place of any
        // exception already in flight.
        if (server.length() == 0)
          throw new ClientException(125);
      }
    }
  }

  // reports connection errors to the listener
  public void onError(ClientException e) {
    if (listener != null)
      listener.fireError(e.getCode(), e.getMessage());
  }

  // response
  public String getAnswer() {
    return answer.toString();
  }

  // sets the whois server
  public void setServer(String data) throws ClientException {
    // The setters are refused with error 531 while a query is running.
    synchronized (lock) {
      if (state != 0)
        throw new ClientException(531);
      else
        server = data != null ? data : "";
    }
  }

  // sets the server asked for the whois server
  public void setReferralServer(String data) throws ClientException {
    synchronized (lock) {
      if (state != 0)
        throw new ClientException(531);
      else
        referralServer = data != null ? data : "";
    }
  }

}
