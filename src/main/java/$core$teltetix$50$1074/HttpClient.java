/*
 * Sends HTTP requests over the inherited line-based connection and parses the reply as it arrives.
 * A public verb method sets the URL and calls run, which resets the redirect count and calls
 * execute. execute writes the request, and readReply waits while onDataIn takes the status line,
 * then the header lines, then the body, storing the body in memory or a file. checkReply turns any
 * non-2xx status into error 151, which execute either follows as a redirect or rethrows. state and
 * response are guarded by lock, so only one request runs at a time.
 */
package $core$teltetix$50$1074;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

// HTTP client that sends requests over a LineClient connection and reports the reply through HttpListener.
public class HttpClient extends LineClient {

   // The treatment of redirected URLs.
   private static final int urlNoRedirect = 0;
   /**
    * In this mode checkReply drops a Location whose absolute URL has another scheme; any other
    * nonzero mode follows every Location.
    */
   private static final int urlRedirectToSameScheme = 2;

   // The mode of proxy usage.
   private static final int proxyTunnel = 1;

   // Instructs the client to use the GET method.
   private static final int transGet = 1;
   // Instructs the client to use the POST method.
   private static final int transPost = 2;
   // Instructs the client to use the HEAD method.
   private static final int transHead = 3;
   // Disconnects a currently connected client.
   private static final int transDisconnect = 0;
   // Instructs the client to reset all request properties to default values.
   private static final int transReset = 4;
   // Instructs the client to use the PUT method.
   private static final int transPut = 5;

    // These are the possible states for the HTTP client.
    private static final int noState = 0;
    /**
     * run stores the action code in state, so stateGet and stateHead equal transGet and transHead.
     */
    private static final int stateGet = 1;
    private static final int stateHead = 3;

    // These are the possible states within a request.
    private static final int phaseRequestStarted = 0;
    /**
     * onDataIn enters phaseRequestHeaders after the status line, and phaseTransferHeaders at the
     * first empty line; body bytes arrive in that last phase.
     */
    private static final int phaseRequestHeaders = 1;
    private static final int phaseTransferHeaders = 2;

    // These are the different modes for storing the reply body.
    private static final int bodyNone = 0;
    /**
     * Chosen when the headers end: file when filePath is set and opens, memory otherwise, none
     * after a file error.
     */
    private static final int bodyStoreMemory = 1;
    private static final int bodyStoreFile = 2;

    /**
     * Nonzero while a request runs; execute refuses a second request with code 154.
     */
    private int state = noState;
    private int phase;
    private int bodyMode;
    /**
     * Running count of body bytes in the current reply, reset when the headers end and passed to
     * onTransfer.
     */
    private int bytesRead;

    public String url;
    public String scheme;
    public String host;
    public String path;
    public String user;
    public String password;
    public String authHeader;
    public String accept;
    public String from;
    public String ifModifiedSince;
    public String referer;
    public String pragma;
    public String extraHeaders;
    public String replyLine;
    public String httpVersion = "HTTP/1.0";
    public String userAgent = "Example Vendor's HTTP Control";

    public int port;
    public byte[] body;
    public String contentType;
    public int proxyMode;
    public String proxyHost = "";
    public int proxyPort = 80;
    public String method = "";
    public int followRedirects = urlNoRedirect;
    /**
     * Cap on the body bytes kept in dataBuf; 0 means no cap.
     */
    public int bufferSize = 4096;

    /**
     * Parallel to cookieValues: entry i of each forms one cookie, and setCookieCount resizes both
     * together.
     */
    private Vector cookieNames = new Vector();
    private Vector cookieValues = new Vector();

    public String proxyUser;
    public String proxyPassword;
    public String proxyAuth;

    /**
     * Holds the reply's header lines with CRLF restored; dataBuf holds the body. execute clears
     * both for each request.
     */
    private ByteBuffer replyBuf = new ByteBuffer();
    private ByteBuffer dataBuf = new ByteBuffer();
    /**
     * Location of the current reply when redirects are enabled; while it is nonempty, header and
     * transfer events are suppressed.
     */
    private String location = "";
    private DataCodec auth = new DataCodec(null, new Object());
    private HttpListener listener = null;
    /**
     * When true, setUrl also calls setSslAccept.
     */
    private boolean secure;
    // Redirects followed since run started the request; execute follows at most 20.
    private int redirects;

    /**
     * Events go to host only when it is an HttpListener. All string properties start as empty
     * strings so later length() checks never meet null.
     */
    public HttpClient(Object host, Object key) {

   super(host, key);
   if(host instanceof HttpListener) listener = (HttpListener)host;
   secure = host instanceof AuthListener;

   try {
       setTimeout(20000);
       setConnectTimeout(20000);
   } catch(ClientException e) { }
   defaultPort = 80;
   auth.format = 1;
   // init also empties both cookie lists; reset reaches the same method through run.
   init();
    }

    public void get(String url) throws ClientException {

   // setUrl runs before the state check in execute, so the URL fields change even when run then
   // throws 154.
   setUrl(url);
   run(transGet);
    }
    public void head(String url) throws ClientException {

   setUrl(url);
   run(transHead);
    }
    public void disconnect() throws ClientException {

   // transDisconnect skips the lock and state check and calls interrupt directly.
   run(transDisconnect);
    }
    public void post(String url) throws ClientException {

   setUrl(url);
   run(transPost);
    }
    public void put(String url) throws ClientException {

   setUrl(url);
   run(transPut);
    }

    public void reset() throws ClientException {

   // Unlike disconnect, reset passes the state check, so it throws 154 while a request runs.
   run(transReset);
    }

    public void addCookie(String name, String value) throws ClientException {

   // Duplicates are kept and all are sent.
   cookieNames.addElement(name);
   cookieValues.addElement(value);
    }
    private void sendRequestHeaders(String meth) throws ClientException {

   setEol(ComponentBase.CRLF_BYTES);

   // Fails with 152 before any connection is opened.
   if(host.length() == 0)
       throw new ClientException(152);

   // With a proxy set, the connection goes to the proxy and the request line carries the absolute
   // URL.
   if(proxyHost.length() > 0) {

       if(proxyMode == proxyTunnel) {
       }

       setRemoteHost(proxyHost);
       setRemotePort(proxyPort);
   }
   else {

       // http and https both connect to host and port; any other scheme throws 153.
       if(scheme.equalsIgnoreCase("http")) {

      setRemoteHost(host);
      setRemotePort(port);
       }
       else if(scheme.equalsIgnoreCase("https")) {

      setRemoteHost(host);
      setRemotePort(port);
       }
       else
      throw new ClientException(153);
   }

   openConnection();

   int i;

   StringBuffer out = new StringBuffer(meth + " ");

   if(proxyHost.length() > 0) {

       out.append(scheme + "://" + host);
       if(port != 80)
      out.append(":" + port);
   }

   // Only the first five characters are compared, so a Host header suppresses the automatic one
   // only when extraHeaders starts with it.
   String headers = extraHeaders.length() > 4?
       extraHeaders.substring(0, 5): "";
   boolean hostHeader = headers.equalsIgnoreCase("host:");

   out.append(path + " " + httpVersion + "\r\n");
   if(!hostHeader)
       out.append("Host: " + host + (port != 80? ":" + port: "") + "\r\n");
   if(authHeader.length() > 0)
       out.append("Authorization: " + authHeader + "\r\n");
   if(proxyAuth.length() > 0)
       out.append("Proxy-Authorization: " + proxyAuth + "\r\n");
   if(accept.length() > 0)
       out.append("Accept: " + accept + "\r\n");
   if(from.length() > 0)
       out.append("From: " + from + "\r\n");
   if(userAgent.length() > 0)
       out.append("User-Agent: " + userAgent + "\r\n");
   if(ifModifiedSince.length() > 0)
       out.append("If-Modified-Since: " + ifModifiedSince + "\r\n");
   if(referer.length() > 0)
       out.append("Referer: " + referer + "\r\n");
   if(pragma.length() > 0)
       out.append("Pragma: " + pragma + "\r\n");
   // All cookies share one header, e.g. "Cookie: a=1; b=2".
   if(cookieCount() > 0) {

       out.append("Cookie: ");

       out.append(cookieNames.elementAt(0) + "=" + cookieValues.elementAt(0));
       for(i = 1; i < cookieCount(); i++)
      out.append("; " + cookieNames.elementAt(i) + "=" + cookieValues.elementAt(i));

       out.append("\r\n");
   }
   // No blank line is written here; sendWithoutBody adds it, and sendWithBody adds it after its
   // own headers.
   if(extraHeaders.length() > 0)
       out.append(extraHeaders);

   writeString(out.toString());
    }
    private void sendWithoutBody(String meth) throws ClientException {

   sendRequestHeaders(meth);
   writeData(ComponentBase.CRLF_BYTES);

   readResponse();
   readReply();
    }
    private void sendWithBody(String meth) throws ClientException {

   sendRequestHeaders(meth);

   // The in-memory body and the file at bodyPath are both sent, body first; a 10-byte body and a
   // 100-byte file give Content-Length: 110.
   long length = body.length + fileLength();
   StringBuffer headers = new StringBuffer();
   if(contentType.length() > 0)
       headers.append("Content-Type: " + contentType + "\r\n");
   // A zero length writes no Content-Length header.
   if(length > 0)
       headers.append("Content-Length: " + length + "\r\n");
   headers.append("\r\n");

   try {
       // response is cleared before sending, so a reply that arrives during the upload is seen at
       // the check below.
       synchronized(lock) {
      response = null;
      setAcceptData(true);
       }

       writeString(headers.toString());

       if(length > 0) {

      // Restarts the file upload from its first byte.
      fileOffset = 0;
      // Direction 0 marks the upload and 1 the download; no events are fired while following a
      // redirect.
      if(location.length() == 0)
          onStartTransfer(0);

      if(body.length > 0)
          writeData(body, 2);
      if(bodyPath.length() > 0)
          sendFromPath(true, 2);

      if(location.length() == 0)
          onEndTransfer(0);
       }

       synchronized(lock) {

      // If a response arrived during the upload, readResponse is skipped.
      if(response == null)
          readResponse();
       }
       readReply();
   }

   catch(ClientException e) {

       // Errors are stored, not thrown. execute rethrows error from its finally block.
       if(error == null) error = e;
   }
    }

    private void readReply() throws ClientException {

   // response holds the status line at this point.
   replyLine = response;
   try {
       waitUntilIdle();
   }
   finally {
       // Runs even if waitUntilIdle throws. An exception from checkReply then replaces the original
       // one.
       closeFile();
       checkReply();
   }

   // The end event fires only once body data was reached and no redirect is pending.
   if(phase == phaseTransferHeaders && location.length() == 0)
       onEndTransfer(1);
    }

    private void checkReply() throws ClientException {

   // Takes the text after the first space, e.g. "HTTP/1.0 404 Not Found" gives "404 Not Found";
   // with no space the fallback text does not start with 2, so it throws.
   int i = replyLine.indexOf(' ');
   String code = i == -1? "No reply code from server.":
       replyLine.substring(i + 1);

   if(!code.startsWith("2")) {

       if(((state == stateGet || state == stateHead) &&
           (code.startsWith("304") ||
       code.startsWith("305"))) ||

      followRedirects == urlNoRedirect ||

      (followRedirects == urlRedirectToSameScheme &&
       location.indexOf("://") != -1 &&
       !location.startsWith(scheme + ":"))) {

      location = "";
       }

       // Every non-2xx reply throws 151; execute redirects only if location is still nonempty.
       throw new ClientException(151, code);
   }
    }

    private long fileLength() {

   // File.length() returns 0 for a missing file, so an empty bodyPath adds nothing.
   return new File(bodyPath).length();
    }

    public void onDataIn(byte[] b, boolean eol) {

   switch(phase) {

       case phaseRequestStarted:
      super.onDataIn(b, eol);
      // Only the first line reaches the superclass; later lines are handled here.
      phase = phaseRequestHeaders;
      setAcceptData(true);
      break;

       case phaseRequestHeaders: {

      if(b.length > 0) {

          replyBuf.append(b).append(ComponentBase.CRLF_BYTES);

          String h = ByteCodec.decodeDefault(b);
          String key = HeaderParser.getName(h);
          String value = HeaderParser.getValue(h);

          // Once a Location header is recorded, later headers of this reply are not passed to
          // onHeader.
          if(location.length() == 0) onHeader(key, value);

          if(followRedirects != urlNoRedirect &&
        key.toLowerCase().startsWith("location")) {

        location = value;
          }

          if(key.toLowerCase().startsWith("set-cookie")) {

        // Splits on ';' and the first pair at its first '=', so "id=a=b; Path=/" gives name id,
        // value a=b, path "/".
        StringTokenizer st = new StringTokenizer(value, ";");
        String cname = "", cvalue = "", cexpires = "", cdomain = "";
        String cpath = "";
        boolean csecure = false;

        try {

            String pair = st.nextToken().trim();
            int i = pair.indexOf("=");
            cname = pair.substring(0, i);
            cvalue = pair.substring(i + 1);

            // The loop ends when the tokens run out. A bare attribute such as secure has no '='.
            while(true) {

           pair = st.nextToken().trim();
           i = pair.indexOf("=");
           String attr = i == -1 ? pair : pair.substring(0, i);
           String v = i == -1 ? "" : pair.substring(i + 1);

           if(attr.equalsIgnoreCase("expires"))
               cexpires = v;
           else if(attr.equalsIgnoreCase("domain"))
               cdomain = v;
           else if(attr.equalsIgnoreCase("path"))
               cpath = v;
           else if(attr.equalsIgnoreCase("secure"))
               csecure = true;
        }
        }
        catch(Exception e) {

           // This is the only call to onSetCookie; it fires when nextToken runs out, or on any
           // parse exception, with whatever fields were filled so far.
           onSetCookie(
          cname, cvalue, cexpires, cdomain, cpath, csecure);
        }
          }
      }
      else {

          // An empty line ends the headers.
          phase = phaseTransferHeaders;
          bytesRead = 0;

          if(location.length() == 0) {

         if(filePath.length() > 0) {

             try {
            openFile();
            // Truncating to 0 replaces any earlier contents of the output file.
            truncate(0);
            bodyMode = bodyStoreFile;
             }
             catch(ClientException e) {

            bodyMode = bodyNone;
            onError(e);
             }
         }
         else
             bodyMode = bodyStoreMemory;

         onStartTransfer(1);
          }
          setEol(ComponentBase.EMPTY_BYTES);
      }
      break;
       }

       case phaseTransferHeaders: {

      bytesRead += b.length;

      if(bodyMode == bodyStoreMemory) {

          // Keeps only the first bufferSize bytes: with 4096, 4000 stored and a 200-byte chunk,
          // actual is 96; later chunks give a negative actual and add nothing.
          if(bufferSize != 0 && bytesRead > bufferSize) {

         int actual = bufferSize - (bytesRead - b.length);
         if(actual > 0)
             dataBuf.append(b, 0, actual);
          }
          else
         dataBuf.append(b);
      }
      else if(bodyMode == bodyStoreFile) {

          try {
         writeToFile(b, ComponentBase.EMPTY_BYTES);
          }
          catch(ClientException e) {

         bodyMode = bodyNone;
         onError(e);
          }
      }

      // onTransfer gets the full chunk and running total even when memory storage was cut short.
      if(location.length() == 0)
          onTransfer(1, bytesRead, b);
      break;
       }
   }
    }

    private void init() {

   port = 80;
   body = ComponentBase.EMPTY_BYTES;
   // proxyHost, userAgent, httpVersion, proxyPort and bufferSize are not reset here.
   filePath = bodyPath = replyLine = extraHeaders = pragma = referer = ifModifiedSince =
       from = accept = authHeader = password = user = contentType = path =
       host = scheme = url = location = proxyAuth = proxyPassword = proxyUser =
       method = "";
   try {
       setCookieCount(0);
   }
   catch(ClientException e) { }
    }

    public int getState() { return state; }

    public void run(int action) throws ClientException {

   // Only run resets the count; nested execute calls for redirects keep incrementing it.
   redirects = 0;
   execute(action);
    }

    private void execute(int action) throws ClientException {

   if(action == transDisconnect) {

       interrupt();
       return;
   }

   synchronized(lock) {

       if(state != noState) throw new ClientException(154);

       resetState();
       state = action;
   }

   // Per-request fields are cleared outside the lock, after state has claimed the client.
   replyLine = "";
   location = "";
   phase = phaseRequestStarted;
   replyBuf.clear();
   dataBuf.clear();

   try {

       switch (action) {

      case transGet:
          // A nonempty method overrides the verb, e.g. "OPTIONS" with get sends OPTIONS without a
          // body.
          sendWithoutBody(method.length() > 0? method: "GET");
          break;

      case transPost:
          sendWithBody(method.length() > 0? method: "POST");
          break;

      case transHead:
          sendWithoutBody(method.length() > 0? method: "HEAD");
          break;

      case transPut:
          sendWithBody(method.length() > 0? method: "PUT");
          break;

      case transReset:
          init();
          break;

      default:
       }
   }
   catch(ClientException e) {

       // Errors are kept and handled in the finally block, which decides between redirect and
       // rethrow.
       if(error == null) error = e;
   }
   finally {

       closeFile();
       synchronized(lock) {
      // Cleared before the recursive execute so its state check passes.
      state = noState;

      if(error != null) {

          // A reply error with a redirect location repeats the request at that location, at most 20
          // times; the reply after the 20th redirect is thrown as its 151 error.
          if(error.getCode() == 151 && location.length() > 0 && redirects++ < 20) {

         // A relative location is resolved against the current scheme, host and port by setUrl's
         // fallback.
         setUrl(location);

         try {
             changeConnection(false, 0);
         }
         catch(ClientException e2) { }

         // The same action is repeated, and any error it throws propagates out of this call.
         execute(action);
          }
          else {

         if(error.getCode() == 201) {

             try {
            changeConnection(false, 0);
             }
             catch(ClientException e3) { }

         }
         throw error;
          }
      }
       }
   }
    }

    public void setUrl(String url) {

   this.url = url != null ? url : "";

   URL u = null;
   try {
       u = new URL(this.url);
   }
   catch(MalformedURLException e) {

       try {
      u = new URL(scheme, host, port, (this.url.startsWith("/")? "": "/") + this.url);
       }
       catch(MalformedURLException ex) {

      return;
       }
   }

   scheme = u.getProtocol();
   host = u.getHost();
   try {
       // A URL without an explicit port gets its scheme's: 80 for http, 443 for https.
       setRemotePort(u.getPort() == -1? u.getDefaultPort(): u.getPort());
       if(secure)
      setSslAccept("");
   }
   catch(ClientException c) { }
   // If setRemotePort threw, port takes remotePort's earlier value.
   port = remotePort;
   // getFile keeps the query, e.g. "/a?b=1".
   path = u.getFile();

   if(path.length() == 0) path = "/";

   // The fragment is appended to path and so is sent in the request line.
   String ref = u.getRef();
   if(ref != null)
       path += "#" + ref;
    }

    public void setScheme(String scheme) {

   this.scheme = scheme != null ? scheme : "";
    }
    public void setHost(String host) {

   this.host = host != null ? host : "";
    }
    public void setPath(String path) {

   this.path = path != null ? path : "";
    }
    public void setProxyUser(String proxyUser) throws ClientException {

       this.proxyUser = (proxyUser == null ? "" : proxyUser);

       // proxyAuth is rebuilt from both fields, replacing any value set with
       // setProxyAuthorization.
       this.proxyAuth = basicAuth(this.proxyUser, proxyPassword);
       setFirewallUser(this.proxyUser);
    }
    public void setProxyPassword(String proxyPassword) throws ClientException {

       this.proxyPassword = (proxyPassword == null ? "" : proxyPassword);

       this.proxyAuth = basicAuth(proxyUser, this.proxyPassword);
       setFirewallPassword(this.proxyPassword);
    }
    public void setProxyAuthorization(String proxyAuth) {

   this.proxyAuth = proxyAuth == null ? "" : proxyAuth;
    }
    public void setProxyHost(String proxyHost) {

   this.proxyHost = proxyHost != null ? proxyHost : "";
    }
    public void setBody(byte[] body) throws ClientException {

       if(body == null) body = ComponentBase.EMPTY_BYTES;

       // The bytes are copied, so later changes to the caller's array do not reach the request.
       setBody(body, 0, body.length);
    }
    public void setBody(byte[] body, int offset, int count)
   throws ClientException {

       // A null array leaves the current body unchanged.
       if(body == null) {

      return;
       }

       this.body = new byte[count];
       System.arraycopy(body, offset, this.body, 0, count);
    }
    public void setContentType(String contentType) {

   this.contentType = contentType != null ? contentType : "";
    }

    private String basicAuth(String user, String pwd) {

   // Both empty gives "", so no Authorization header is sent.
   if(user.length() == 0 && pwd.length() == 0) return "";

   auth.setDecodedData(ByteCodec.encodeDefault(user + ":" + pwd));
   try {
       auth.runAction(4);
   }
   catch(ClientException e) { }

   return "Basic " + ByteCodec.decodeDefault(auth.encodedData);
    }
    public void setUser(String user) {

   this.user = user != null ? user : "";
   // Overwrites any value from setAuthHeader, so the order of calls matters.
   authHeader = basicAuth(this.user, password);
    }
    public void setPassword(String password) {

   this.password = password != null ? password : "";
   authHeader = basicAuth(user, this.password);
    }
    public void setAuthHeader(String authHeader) {

   this.authHeader = authHeader != null ? authHeader : "";
    }
    public void setAccept(String accept) {

   this.accept = accept != null ? accept : "";
    }
    public void setFrom(String from) {

   this.from = from != null ? from : "";
    }
    public void setUserAgent(String userAgent) {

   this.userAgent = userAgent != null ? userAgent : "";
    }
    public void setIfModifiedSince(String ifModifiedSince) {

   this.ifModifiedSince = ifModifiedSince != null ? ifModifiedSince : "";
    }
    public void setReferer(String referer) {

   this.referer = referer != null ? referer : "";
    }
    public void setPragma(String pragma) {

   this.pragma = pragma != null ? pragma : "";
    }
    public void setExtraHeaders(String extraHeaders) {

   this.extraHeaders = LineClient.normalizeHeaders(extraHeaders);
    }
    public void setHttpVersion(String httpVersion) {

   this.httpVersion = httpVersion != null ? httpVersion : "";
    }
    public void setBufferSize(int bufferSize) {

   // Negative values become 0, which disables the cap.
   this.bufferSize = bufferSize > 0 ? bufferSize : 0;
    }
    public int cookieCount() {

   return cookieNames.size();
    }
    public void setCookieCount(int count) throws ClientException {

   count = count > 0 ? count : 0;

   // Growing the lists adds null entries, to be filled through setCookieName and setCookieValue.
   cookieNames.setSize(count);
   cookieValues.setSize(count);
    }
    public void checkCookieIndex(int index) throws ClientException {

   if(index < 0 || index >= cookieNames.size())
       throw new ClientException(301);
    }
    public String getCookieName(int index) throws ClientException {

   // Indexes are 1-based: index 1 reads element 0, and an out-of-range index throws 301.
   index--;

   checkCookieIndex(index);
   return cookieNames.elementAt(index).toString();
    }

    public void setCookieName(int index, String name) throws ClientException {

   index--;

   checkCookieIndex(index);
   cookieNames.setElementAt(name, index);
    }
    public String getCookieValue(int index) throws ClientException {

   index--;

   checkCookieIndex(index);
   return cookieValues.elementAt(index).toString();
    }
    public void setCookieValue(int index, String value) throws ClientException {

   index--;

   checkCookieIndex(index);
   cookieValues.setElementAt(value, index);
    }
    public void setMethod(String method) {

   this.method = method == null? "": method;
    }
    public byte[] getData() {
   return dataBuf.toBytes();
   }

    public String getReplyText() {
   return replyBuf.toString();
   }

   public void onConnected(ClientException ce) {
      super.onConnected(ce);
      // Success is reported as code 0 with "OK".
      if(listener != null) { 
         if (ce != null)
   listener.fireConnected(ce.getCode(), ce.getMessage());
         else 
   listener.fireConnected(0, "OK");
      } 
    }


   public void onDisconnected(ClientException ce) {
      super.onDisconnected(ce);
      if(listener != null) 
       if (ce != null) 
   listener.fireDisconnected(ce.getCode(), ce.getMessage());
       else 
   listener.fireDisconnected(0, "OK");
    }


   public void onHeader(String field, String value) {
      // Event methods stay silent once error is set; onError does not check it.
      if (listener != null && error == null)
   listener.fireHeader(field,value);
   }
   public void onStartTransfer(int direction) {
      if (listener != null && error == null)
   listener.fireStartTransfer(direction);
   }
   public void notifyTransfer(int bytesTransferred, byte[] text) {
      // Reports progress in direction 0, the upload side.
      if (listener != null && error == null)
   listener.fireTransfer(0, bytesTransferred, text);
   }
   public void onTransfer(int direction, int bytesTransferred, byte[] text) {
      if (listener != null && error == null)
   listener.fireTransfer(direction, bytesTransferred, text);
   }


   public void onEndTransfer(int direction) {
      if (listener != null && error == null)
   listener.fireEndTransfer(direction);
   }

   public void onError(ClientException ce) {
      if (listener != null)
   listener.fireError(ce.getCode(), ce.getMessage());
   }
   public void onSetCookie(String name, String value, String expiration, String domain, String path, boolean secure) {
       if(listener != null && error == null)
         listener.fireSetCookie(name, value, expiration, domain, path, secure);
      
   }

}
