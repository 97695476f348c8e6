/*
 * Builds and sends a multipart/form-data upload. Parameters and files are kept in parallel
 * name/value and name/path arrays, addressed by 1-based public indexes. On upload, each parameter
 * becomes an inline part of the MimeMessage f and each file becomes a file part. f is then given
 * wup.tmp as its body, and the inherited HTTP client sends with that file as its body path and f's
 * boundary in the content type. State a allows one action at a time, and the on* callbacks forward
 * to the FormUploadListener when one was passed in.
 */
package $core$teltetix$50$1074;

import java.io.File;

public class FormUploadClient extends HttpClient {

  // State 

  private int a = 0;
  
  // Service Properties 

  private String[] b = new String[0]; // parameter names
  private String[] c = new String[0]; // parameter values
  private String[] d = new String[0]; // file field names
  private String[] e = new String[0]; // file paths

  // Contained Objects   
  
  public MimeMessage f; // multipart message
  
  // Listeners 

  private FormUploadListener g;
  
  //Constructor 

  public FormUploadClient(Object listener, Object lock) {
    super(listener,lock);
    if (listener instanceof FormUploadListener) 
      g = (FormUploadListener) listener;

    // The message is created with no listener and shares this client's lock.
    f = new MimeMessage(null,lock);
  }

  //Public Methods 

  // adds a file field
  public void addFile(String name,String path) throws ClientException {
    // The current count + 1 is both the new size and, with 1-based indexes, the
    // slot of the new file.
    int i = getFileCount() + 1;
    x(i);
    // Resizing first makes the new slot valid for the indexed setters, which range-check against
    // the array length.
    c(i,name);
    d(i,path);
  }
  
  // adds a form parameter
  public void addParam(String name,String value) throws ClientException {
    // Same scheme as addFile: grow by one, then fill the last 1-based slot.
    int i = getParamCount() + 1;
    aa(i);
    e(i,name);
    f(i,value);
  }

  // abort
  public void abort() throws ClientException {
    perform(0);
  }

  // clear
  public void clear() throws ClientException {
    perform(2);
  }

  // upload
  public void upload() throws ClientException {
    perform(1);
  }
  
  // upload to the given url
  public void upload(String url) throws ClientException {
    // setUrl runs before the action, so the URL is changed even if the upload is then refused.
    setUrl(url);
    perform(1);
  }
  
  //Indexed Properties 

	private void ad(int index) throws ClientException {
    // Expects a 0-based index, because callers subtract 1 first. Public index 0 or count + 1
    // therefore fails with error 158.
    if (index < 0 || index >= d.length)
      throw new ClientException(158);
	}

  // resizes the file list, keeping existing entries
  public void x(int newSize) {
    // A negative size becomes 0, which empties both lists.
    int size = newSize < 0 ? 0 : newSize;
  
    String[] arrayFileNames = null;
    String[] arrayFilePaths = null;
    // The old arrays are kept so entries below the new size can be copied back; shrinking drops
    // the entries past it.
    arrayFileNames = d;
    arrayFilePaths = e;
    
    synchronized (lock) {
      d = new String[size];
      e = new String[size];
      // The copy count is the smaller of the two sizes; growing from 2 to 3 copies 2 entries and
      // leaves slot 3 null.
      size = size > arrayFileNames.length? arrayFileNames.length : size;
      while (size-- > 0) {
        d[size] = arrayFileNames[size];
        e[size] = arrayFilePaths[size];
      }
    }
  }
  
  // file count
  public int getFileCount() {
    return d.length;
  }
  
  // indexes are 1-based
  public void c(int index,String v) throws ClientException {
		// Converts to 0-based before ad checks the range.
		index--;
    synchronized (lock) {
      ad(index); 
      d[index] = v;
    }
  }

  /**
   * y and z read a file name and path; unlike the setters they do not take the lock.
   */
  public String y(int index) throws ClientException {
		index--;
    ad(index);
    return d[index];
  }

  public void d(int index,String v) throws ClientException {
		index--;
    synchronized (lock) {
      ad(index); 
      e[index] = v;
    }
  }

  public String z(int index) throws ClientException {
		index--;
    ad(index);
    return e[index];
  }

	/**
	 * Same range check as ad but for parameters, with error 159.
	 */
	private void ae(int index) throws ClientException {
    if (index < 0 || index >= b.length)
      throw new ClientException(159);
	}

  // resizes the parameter list, keeping existing entries
  public void aa(int newSize) {
    int size = newSize < 0 ? 0 : newSize;
  
    String[] arrayParamNames = null;
    String[] arrayParamValues = null;
    arrayParamNames = b;
    arrayParamValues = c;
    
    synchronized (lock) {
      // Names and values are resized together, so both arrays keep equal lengths.
      b = new String[size];
      c = new String[size];
      size = size > arrayParamNames.length? arrayParamNames.length : size;
      while (size-- > 0) {
        b[size] = arrayParamNames[size];
        c[size] = arrayParamValues[size];
      }
    }
  }
  
  // parameter count
  public int getParamCount() {
    return b.length;
  }
  
  public void e(int index,String v) throws ClientException {
		index--;
    synchronized (lock) {
      ae(index); 
      b[index] = v;
    }
  }

  public String ab(int index) throws ClientException {
		index--;
    ae(index);
    return b[index];
  }

  public void f(int index,String v) throws ClientException {
		index--;
    synchronized (lock) {
      ae(index); 
      c[index] = v;
    }
  }

  public String ac(int index) throws ClientException {
		index--;
    ae(index);
    return c[index];
  }
 
  // state
  public int aj() {
    return a;
  }

  //Actions 

  public void perform(int action) throws ClientException {
    execute(action);
  }

  // 0 aborts, 1 uploads, 2 clears
  private void execute(int action) throws ClientException {
    if (action == 0) {
      interrupt();
      return;
    }

    synchronized (lock) {
      // Only one action at a time; a second one fails with error 532.
      if (a != 0)
        throw new ClientException(532);
      resetState();
      a = action;
    }
    try {
      switch (action) {
        case 1:
          f.perform(5);
          int pc = getParamCount();
          int fc = getFileCount();
          // Parameters take parts 0 to pc-1 and files start at pc; 2 parameters and 1 file give
          // parts 0, 1 and 2.
          f.setPartCount(pc + fc);

          for (int i=0;i<pc;i++) {
            // Parameter values are encoded with the default codec as inline bodies with encoding
            // 0, and get only a Content-Disposition header.
            f.setPartBody(i, ByteCodec.encodeDefault(c[i]));
            f.setEncoding(i, 0);
            f.setHeaders(i, "Content-Disposition: form-data; name=\""+ b[i]+ "\"" + "\r\n");
          }

          for (int j=0;j<fc;j++) {
            // Files are given to f by path; the filename in the header is the path exactly as
            // added, and the content type is always application/octet-stream.
            f.setFilePath(pc + j, e[j]);
            f.setDisposition(pc + j, "form-data");
            f.setContentType(pc + j, "application/octet-stream");
            f.setEncoding(pc + j, 4);
            f.setHeaders(pc + j, "Content-Disposition: form-data; name=\"" + d[j] + "\"; filename=\"" + e[j] + "\"" + "\r\n" + "Content-Type: application/octet-stream" + "\r\n");
          }

          // The part count is raised to at least 2, so an upload with fewer than two fields still
          // has two parts.
          if (f.partCount < 2)  
            f.setPartCount(2);
  
          f.setBody(ByteCodec.encodeDefault("wup.tmp"));
          f.perform(3);
          // The boundary is read from f after its perform(3), and the request then uses wup.tmp as
          // its body path with a body of two CRLF pairs.
          setContentType("multipart/form-data; boundary=\"" + f.boundary + "\"");
          setBodyPath("wup.tmp");
          setBody(ByteCodec.encodeDefault("\r\n\r\n"));
          super.run(2);
          break;
        case 2:
          // Clear empties both lists before the inherited action 4 runs.
          aa(0);
          x(0);
          super.run(4);
          break;
      } //switch

    } catch (ClientException e) { 
      // A ClientException becomes the error only when none is pending, so an error recorded
      // earlier keeps priority.
      if (error == null)
        error = e;
    } finally {
      try {
        // wup.tmp is deleted after every action, including clear and failed runs; a failed delete
        // is ignored.
        new File("wup.tmp").delete();
      } catch (Exception e) {}
      synchronized (lock) {
        // State goes back to 0 before any rethrow, so the next action is not refused with error 532.
        a = 0;
        if (error != null) {
          // Error 201 also closes the connection before being rethrown; a failure while closing is
          // ignored.
          if (error.getCode() == 201) try { changeConnection(false, 0L); } catch (ClientException e) {};
          throw error;
        }
      }
    }
  }

//Event Firing Methods 

  public void onConnected(ClientException e) {
    // A null exception is reported as code 0 with "OK".
    if (g != null) 
      if (e != null)
        g.fireConnected(e.getCode(), e.getMessage());
      else
        g.fireConnected(0,"OK");
  }

  public void onDisconnected(ClientException e) {
    if (g != null)
      if (e != null)
        g.fireDisconnected(e.getCode(), e.getMessage());
      else
        g.fireDisconnected(0,"OK");
  }

  public void onError(ClientException e) {
    if (g != null)
      g.fireError(e.getCode(), e.getMessage());
  }

  public void onHeader(String field, String value) {
    if (g != null)
      g.fireHeader(field,value);
  }

  public void onSetCookie(String name, String value, String expire,String domain, String path, boolean secure) {
    if (g != null)
      g.fireSetCookie(name,value,expire,domain,path,secure);
  }

  public void onStartTransfer(int direction) {
    // Direction 0 maps to upload progress 0 here and 100 at the end; direction 1 forwards start,
    // data and end events; all are suppressed once an error is set.
    if (direction == 0 && g != null && error == null)
      g.fireUploadProgress(0);
    if (direction == 1 && g != null && error == null)
      g.fireStartTransfer();
  }
 
  public void onTransfer(int direction, int bytesSoFar, byte[] text) {
    if (direction == 1 && g != null && error == null)  
      g.fireTransfer(bytesSoFar, text);
  }
 
  public void onEndTransfer(int direction) {
    if (direction == 0 && g != null && error == null)
      g.fireUploadProgress(100);
    if (direction == 1 && g != null && error == null)
      g.fireEndTransfer();
  }
 
}
