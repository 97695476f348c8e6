package $core$teltetix$50$1074;

public class cf extends o {

	//State
  private int a = 0;
  
	//Service Properties
  public String b = "";  // whois server
  public String c = "";  // queried domain
  public String d = "whois.internic.net"; // server asked for the whois server
  private StringBuffer e = new StringBuffer(); // response

  //Event Listeners
  public ce f;


  //Constructor
  public cf(Object listener, Object lock) {
    super(listener,lock);

    // Only a listener of type ce is kept; any other object leaves f null.
    if (listener instanceof ce) 
      f = (ce) listener;

    try {
		  g(43);
		  c(ComponentBase.LF_BYTES);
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
      a1();
    else {
      synchronized(((ClientBase) this).lock) {
        if (a != 0) throw new ClientException(531);
        au();
        a = 1;
        c = domain;
      }
  
      try {
        // With no server set, d is asked first, and its reply is scanned for a "whois server:"
        // line.
        if (b.length() == 0) {
          m(d);
          c(true);
          d(ByteCodec.encodeDefault("domain " + domain));
          d(ComponentBase.CRLF_BYTES);
          while (b.length() == 0) {
            a5();
            // The lowercased copy is used only to find the label; the value is cut from the
            // original line.
            String temp = super.b.toLowerCase();
            int start = 0;
            int finish = 0;
            start = temp.indexOf("whois server:");
            if (start == -1)
              continue;
            try {
              // The value runs from past any spaces or tabs up to the next space, tab or end of
              // line. For example, "Whois Server:\tabc x" gives "abc".
              start += "whois server:".length();
              while ((super.b.charAt(start) == ' ') || (super.b.charAt(start) == '\t')) {start++;}
  
            } catch (IndexOutOfBoundsException e){}
            try {
              finish = start;
              while ((super.b.charAt(finish) != ' ') && (super.b.charAt(finish) != '\t')) {finish++;}
            } catch (IndexOutOfBoundsException e){}
            b = super.b.substring(start,finish);
            continue;
          } //while
  
          synchronized(((ClientBase) this).lock) {
            a(false, 0L);
          }
        }

        e.setLength(0);
        m(b);
        c(true);
        d(ByteCodec.encodeDefault(domain));
        d(ComponentBase.CRLF_BYTES);
  
        try {
          // Lines are read until a d with code 32000 ends the loop; any other code propagates.
          for (;;) {
            a5();
            e.append(super.b).append("\r\n");
          }
        } catch (ClientException e) {
          if (e.getCode() != 32000)
            throw e;
        }
      } finally {
  
        synchronized(((ClientBase) this).lock) {
          a = 0;
          try {
            a(false,0L);
          } catch (ClientException e) {}
        }
        // This runs after the connection is closed; an empty b yields d(125) in place of any
        // exception already in flight.
        if (b.length() == 0)
          throw new ClientException(125);
      }
    }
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
