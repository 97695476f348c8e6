/*
 * Drives an NNTP session over a line-based connection and reports the results to a NewsListener.
 * Each public action maps to a command number. executeCommand runs these one at a time under lock,
 * connecting first when needed, and rethrows the first error after clearing pendingCommand.
 * sendCommand writes one line and then loops over the reply lines, judging each by its first
 * digit. Multi-line results are read by receiveData, which sets mode and waits on lock while
 * onDataIn parses the incoming lines for that mode and sets mode back to 0 at the terminator.
 * Posting fields are set beforehand through setters and cleared by reset.
 */
package $core$teltetix$50$1074;

import java.util.StringTokenizer;

public class NntpClient extends LineClient {
	/**
	 * Number of the command executeCommand is running, or 0 when idle; while it is nonzero,
	 * another command fails with code 187.
	 */
	public int pendingCommand = 0;
	/**
	 * Body bytes counted in the current transfer after a leading dot is removed, plus 2 for each
	 * line end; passed as the first argument of fireTransfer.
	 */
	private int byteCount;
	/**
	 * Chooses how onDataIn treats incoming lines: 0 as command replies, 1 article headers, 2 body,
	 * 3 group list, 4 overview, 5 search results; receiveData waits until it returns to 0.
	 */
	private int mode = 0;

	public int retries = 0;
	/**
	 * Passed as the second argument to each codec header-encoding call in postArticle.
	 */
	public int port = 80;
	public int firstArticle = 0;
	public int lastArticle = 0;
	public int articleTotal = 0;
	public String fromAddress;
	public String replyTo;
	public String subject;
	public String newsgroups;
	public String references;
	public String organization;
	public String extraHeaders;

	private String rawCommand;

	private StringBuffer headerBuffer;
	private ByteBuffer dataBuffer;

	public String user = "";
	public String password = "";
	public String group = "";
	public String articleId = "";
	private String headerName = "";
	/**
	 * Sent verbatim after NEWGROUPS.
	 */
	public String dateTime = "000101 000000";
	/**
	 * Sent verbatim after XOVER.
	 */
	public String overRange = "-";
	public String header = "";
	public String range = "";
	public String pattern = "";

	/**
	 * Collects the chunks of one listing line in modes 3 to 5 until a chunk ends the line.
	 */
	private ByteBuffer lineBuffer = new ByteBuffer();

	/**
	 * True when the next body chunk begins a new line, which is the only place a leading dot is
	 * examined.
	 */
	private boolean atLineStart;

	/**
	 * Null unless the first constructor argument implements NewsListener; while it is null, events
	 * reach no one.
	 */
	private NewsListener listener = null;

	public NntpClient(Object firewall, Object localhost) {
		super(firewall, localhost);

		if (firewall instanceof NewsListener) {
			listener = (NewsListener) firewall;
		}

		try {
			setInputBufferSize(5000);
			setOutputBufferSize(5000);
			// Uses 563 when the first argument is a AuthListener, otherwise 119.
			setRemotePort((firewall instanceof AuthListener) ? 563 : 119);
		} catch (ClientException ex) {
		}

		// The default stays 119 even when the remote port was set to 563 above.
		super.defaultPort = 119;
		setEol(ComponentBase.CRLF_BYTES);
		// Posting and search fields start as empty strings rather than nulls, so the length and
		// toLowerCase calls in postArticle need no null tests.
		resetFields();
	}

	public void connect() throws ClientException {
		doCommand(1);
	}

	public void disconnect() throws ClientException {
		doCommand(2);
	}

	/**
	 * Command 6 sends ARTICLE, so both headers and body arrive.
	 */
	public void getHeaders() throws ClientException {
		doCommand(6);
	}

	public void getBody() throws ClientException {
		doCommand(8);
	}

	/**
	 * Command 7 sends HEAD; only headers arrive, and no output file is opened.
	 */
	public void getArticleHead() throws ClientException {
		doCommand(7);
	}

	public void getOverview() throws ClientException {
		doCommand(5);
	}

	public void getXpat() throws ClientException {
		doCommand(11);
	}

	/**
	 * Command 0 interrupts the running command at once and skips the pending-command check.
	 */
	public void stop() throws ClientException {
		doCommand(0);
	}

	public void getList() throws ClientException {
		doCommand(3);
	}

	public void getNewGroups() throws ClientException {
		doCommand(4);
	}

	public void post() throws ClientException {
		doCommand(9);
	}

	/**
	 * Clears the posting and search fields locally and sends nothing, though executeCommand may
	 * still connect first.
	 */
	public void reset() throws ClientException {
		doCommand(10);
	}

	/**
	 * Sends cmd and reads reply lines until one settles the outcome. A final line starting with 2
	 * or 3 returns, and one starting with 1 waits for the next line. Any other first digit, or an
	 * empty line, throws 181 with the reply text. With a null command nothing is logged as
	 * outgoing; connectToServer uses that right after opening to check the first reply.
	 */
	public void sendCommand(String cmd) throws ClientException {
		if (cmd != null) {
			firePITrail(0, cmd);
		}

		sendLine(cmd, "\r\n");

		boolean isError = false;

		for (;;) {
			// Every reply line, continuation or not, goes to the trail as direction 1 before it is
			// judged.
			firePITrail(1, super.response);

			int blen = super.response.length();

			// a '-' after the reply code marks a continued multi-line reply
			if ((blen <= 3) || (super.response.charAt(3) != '-')) {
				if (blen > 0) {
					// For example, "211 1234 3000234 3002322 misc.test" returns, while "480
					// Authentication required" throws.
					switch (super.response.charAt(0)) {
						case '1':
							break;
						case '2':
						case '3':
							return;
						default:
							isError = true;
							break;
					}
				} else {
					isError = true;
				}
			}

			if (isError) {
				throw new ClientException(181, super.response);
			}

			// Continuation lines and 1xx lines fall through to here, and the next line is read.
			readResponse();
		}
	}

	/**
	 * Blocks the caller until onDataIn has read a whole multi-line result in toMode and set mode
	 * back to 0; fails with 32000 if the connection drops while waiting.
	 */
	private void receiveData(int toMode) throws ClientException {
		mode = toMode;
		byteCount = 0;
		atLineStart = true;

		// Leftover bytes from an earlier listing must not join the first line of this one.
		lineBuffer.clear();

		setAcceptData(true);

		synchronized (lock) {
			try {
				// Mode is rechecked after every wake-up, so the loop ends only when onDataIn sets
				// it to 0 or an exception escapes.
				while (mode != 0) {
					if (!isConnected()) {
						throw new ClientException(32000);
					}
					waitForEvent(super.timeout);
				}
			} finally {
				// After a drop or a timeout, replies on the next connection are read as replies.
				mode = 0;
			}
		}

		setAcceptData(false);

	}

	/**
	 * Clears the posting fields, the raw command, the search fields, bodyPath and both article
	 * buffers; user, password, group, articleId, dateTime and overRange keep their values.
	 */
	private void resetFields() {
		headerName = "";
		pattern = "";
		range = "";
		header = "";
		rawCommand = "";
		super.bodyPath = "";
		extraHeaders = "";
		references = "";
		organization = "";
		newsgroups = "";
		subject = "";
		replyTo = "";
		fromAddress = "";
		headerBuffer = null;
		dataBuffer = null;
	}

	/**
	 * Opens the connection and logs in only when not already connected. If the greeting or login
	 * fails, the connection is dropped and the original error rethrown; a failure while
	 * disconnecting is ignored so it cannot hide the first one.
	 */
	private void connectToServer() throws ClientException {
		if (!isConnected()) {
			firePITrail(2, "Connecting to news server.");
			openConnection();

			try {
				sendCommand(null);

				// USER and PASS are each sent only when set.
				if (user.length() > 0) {
					sendCommand("AUTHINFO USER " + user);
				}

				if (password.length() > 0) {
					sendCommand("AUTHINFO PASS " + password);
				}
			} catch (ClientException ex) {
				try {
					disconnectFromServer();
				} catch (ClientException ex2) {
				}

				throw ex;
			}
		}

	}

	/**
	 * Sends QUIT and marks the client disconnected in finally, even when QUIT fails, so the next
	 * command reconnects.
	 */
	private void disconnectFromServer() throws ClientException {
		if (isConnected()) {
			try {
				firePITrail(2, "Forcing disconnection from NNTP server.");
				sendCommand("QUIT");
			} finally {
				setConnected(false);
			}
		}
	}

	/**
	 * Checks From (184), Subject (185) and a target group (186) in that order before anything is
	 * sent. It then sends POST, the headers, a blank line, the body and the lone dot that ends it.
	 */
	private void postArticle() throws ClientException {
		if (fromAddress.length() == 0) {
			throw new ClientException(184);
		}
		if (subject.length() == 0) {
			throw new ClientException(185);
		}
		if ((newsgroups.length() == 0) && (group.length() == 0)) {
			throw new ClientException(186);
		}

		// Newsgroups wins over the selected group when both are set.
		String g = (newsgroups.length() > 0) ? newsgroups : group;
		sendCommand("POST");

		StringBuffer headers = new StringBuffer();
		headers.append(codec.encodeHeaderForMode("From: " + fromAddress, port) + "\r\n");
		headers.append(codec.encodeHeaderForMode("Subject: " + subject, port) + "\r\n");
		headers.append(codec.encodeHeader("Newsgroups: " + g, port) + "\r\n");

		if (codec.getBodyCharset().length() > 0) {
			// add a Content-Type header unless the extra headers already start a line with one
			int pos = extraHeaders.toLowerCase().indexOf("content-type:");
			// For "X-A: 1\r\nContent-Type: text/html", pos is 8 and the preceding CRLF ends at 8,
			// so nothing is added. For "X-Note: content-type: x", pos is 8 but no CRLF precedes
			// it, so the header is added. A pos of 0 also counts as starting a line.
			if (((pos == -1) || ((pos > 0) && (extraHeaders.lastIndexOf("\r\n",
					pos) + 2) != pos))) {
				headers.append(codec
						.encodeHeader("Content-Type: text/plain; charset="
								+ codec.getBodyCharset(), port)
						+ "\r\n");
			}
		}

		if (replyTo.length() > 0) {
			headers.append(codec.encodeHeaderForMode("Reply-To: " + replyTo, port) + "\r\n");
		}
		if (references.length() > 0) {
			headers.append(codec.encodeHeader("References: " + references, port)
					+ "\r\n");
		}
		if (organization.length() > 0) {
			headers.append(codec.encodeHeaderForMode("Organization: " + organization, port)
					+ "\r\n");
		}
		if (extraHeaders.length() > 0) {
			headers.append(extraHeaders);
		}
		// The empty line separates headers from body.
		headers.append("\r\n");

		writeString(headers.toString());
		// Text from setArticleText goes out through ByteCodec.dotStuff. When both the in-memory
		// text and the file at bodyPath are set, both are sent, in that order, each with
		// fileOffset restarted at 0.
		if (dataBuffer != null) {
			super.fileOffset = 0;
			fireStartTransfer();
			writeData(ByteCodec.dotStuff(dataBuffer).toBytes(), 2);
			fireEndTransfer();
		}

		if (super.bodyPath.length() > 0) {
			super.fileOffset = 0;
			fireStartTransfer();
			sendFromPath(false, 2);
			fireEndTransfer();
		}
		// Ends the last body line, so the dot sent next is a line of its own and terminates the
		// article.
		writeString("\r\n");
		sendCommand(".");
	}

	/**
	 * Joins header, range and pattern with single spaces; for example "Subject", "1-100" and
	 * "*test*" give "XPAT Subject 1-100 *test*", and an empty field still leaves its space.
	 */
	private void searchHeaders() throws ClientException {
		String s = header + " " + range + " " + pattern;
		sendCommand("XPAT " + s);
	}

	/**
	 * Sends GROUP and reads the article count, first number and last number from the reply. On any
	 * failure group is cleared. A short or non-numeric reply makes Tokenizer return "" or parseInt
	 * fail, and becomes error 181.
	 */
	private void selectGroup() throws ClientException {
		try {
			sendCommand("GROUP " + group);

			// reply: code, article count, first article, last article
			Tokenizer t = new Tokenizer(super.response, " ");
			// For "211 1234 3000234 3002322 misc.test", this skips 211 and yields total 1234,
			// first 3000234 and last 3002322.
			t.next();
			articleTotal = Integer.parseInt(t.next());
			firstArticle = Integer.parseInt(t.next());
			lastArticle = Integer.parseInt(t.next());
		} catch (NumberFormatException ex) {
			group = "";
			throw new ClientException(181);
		} catch (ClientException ex) {
			group = "";
			throw ex;
		}
	}

	private void resetArticleBuffers() {
		headerName = "";

		// Headers and text are collected only when timeout is nonzero. Otherwise
		// getArticleHeaders and getArticleText return "".
		if (super.timeout == 0) {
			headerBuffer = null;
			dataBuffer = null;
		} else {
			headerBuffer = new StringBuffer();
			dataBuffer = new ByteBuffer();
		}
	}

	/**
	 * Parses one space-separated LIST or NEWGROUPS line of name, two numbers and a flag. A flag
	 * equal to Y in any case yields true. A failed number parse stops the try block, so any value
	 * not yet assigned stays 0.
	 */
	private void parseGroupListLine(String lineBuffer) throws ClientException {
		Tokenizer t = new Tokenizer(lineBuffer, " ");
		String name = t.next();
		String first = t.next();
		String last = t.next();
		boolean moderated = t.next().equalsIgnoreCase("Y");

		int f = 0;
		int l = 0;

		try {
			f = Integer.parseInt(last);
			l = Integer.parseInt(first);
		} catch (NumberFormatException ex) {
		}

		fireGroupList(name, f, l, moderated);
	}

	private void parseOverviewLine(String lineBuffer) throws ClientException {
		Tokenizer t = new Tokenizer(lineBuffer, "\t");
		int articleNumber = 0;
		int numberOfBytes = 0;
		int numberOfLines = 0;
		String ln = t.next();
		String subject = codec.decodeHeader(t.next());
		String author = codec.decodeHeader(t.next());
		String articleDate = t.next();
		String messageId = t.next();
		String xref = t.next();
		String nob = t.next();
		String nol = t.next();
		try {
			articleNumber = Integer.parseInt(ln);
			numberOfBytes = Integer.parseInt(nob);
			numberOfLines = Integer.parseInt(nol);
		} catch (NumberFormatException ex) {
		}
		fireGroupOverview(articleNumber, subject, author, articleDate, messageId, xref,
				numberOfBytes, numberOfLines, t.rest());
	}

	/**
	 * The first whitespace-separated token is the article number, and the rest of the line,
	 * trimmed, is the value; "3000234 Re: hello" gives 3000234 and "Re: hello". Any failure is
	 * wrapped as a ClientException, which onDataIn reports without stopping the listing.
	 */
	private void parseSearchLine(String message) throws ClientException {
		try {
			StringTokenizer st = new StringTokenizer(message);
			int number = Integer.parseInt(st.nextToken());
			String value = st.nextToken("").trim();
			fireGroupSearch(number, value);
		} catch (Exception ex) {
			throw new ClientException(ex);
		}

	}

	/**
	 * Runs before each command, so codec state set during the previous command starts over.
	 */
	public void resetState() {
		super.resetState();
		codec.reset();
	}

	public void doCommand(int toPendingCommand) throws ClientException {
		executeCommand(toPendingCommand);
	}

	/**
	 * Runs one command number; 0 interrupts at once. Any other command claims pendingCommand under
	 * lock, connecting first for every command except connect and disconnect; a failure in that
	 * connect escapes before pendingCommand is set. The first ClientException raised is kept in
	 * error and rethrown after pendingCommand is cleared.
	 */
	private void executeCommand(int toPendingCommand) throws ClientException {
		if (toPendingCommand == 0) {
			interrupt();
		} else {
			synchronized (lock) {
				if (pendingCommand != 0) {
					throw new ClientException(187);
				}

				resetState();

				if (!isConnected()) {
					if ((toPendingCommand != 1)
							&& (toPendingCommand != 2)) {
						connectToServer();
					}
				}

				pendingCommand = toPendingCommand;
			}

			try {
				switch (toPendingCommand) {
					case 1:
						connectToServer();
						break;

					case 2:
						disconnectFromServer();
						break;

					case 3:
						sendCommand("LIST");
						receiveData(3);
						break;

					case 4:
						// NEWGROUPS replies share the LIST line format, so both are read in mode
						// 3.
						sendCommand("NEWGROUPS " + dateTime);
						receiveData(3);
						break;

					case 5:
						// In codec mode 1, the header charset is forced to ISO-2022-JP before the
						// overview is read.
						if (codec.mode == 1) {
							codec.headerCharset = "ISO-2022-JP";
						}
						sendCommand("XOVER " + overRange);
						receiveData(4);
						break;

					case 6:
						resetArticleBuffers();
						// ARTICLE starts in header mode; onDataIn switches to body mode at the
						// blank line.
						sendCommand("ARTICLE " + articleId);
						receiveData(1);
						break;

					case 7:
						resetArticleBuffers();
						sendCommand("HEAD " + articleId);
						receiveData(1);
						break;

					case 8:
						resetArticleBuffers();
						if (codec.mode == 1) {
							codec.headerCharset = "ISO-2022-JP";
						}
						sendCommand("BODY " + articleId);
						// BODY has no headers, so the file and StartTransfer are set up here,
						// before the wait.
						startBody();
						receiveData(2);
						break;

					case 9:
						postArticle();
						break;

					case 10:
						resetFields();
						break;

					case 11:
						searchHeaders();
						receiveData(5);
						break;

					case 12:
						// An empty raw command sends nothing, but the command still resets state
						// and may connect.
						if (rawCommand.length() > 0) {
							sendCommand(rawCommand);
						}
						break;

					case 13:
						selectGroup();
						break;
				}
			} catch (ClientException ex) {
				// An error already recorded during the command takes precedence over this one.
				if (error == null) {
					error = ex;
				}
			} finally {
				synchronized (lock) {
					pendingCommand = 0;
					if (error != null) {
						// After error 201 the connection is dropped, ignoring any failure in doing
						// so, before the error is rethrown.
						if (error.getCode() == 201) {
							try {
								changeConnection(false, 0L);
							} catch (ClientException ex) {
							}
						}
						throw error;
					}
				}
			}
		}
	}

	public String getServer() {
		return super.remoteHost;
	}

	public void setServer(String host) throws ClientException {
		try {
			setRemoteHost(host);
		} catch (ClientException ex) {
			throw ex;
		}
	}

	public int getServerPort() {
		return super.remotePort;
	}

	public void setServerPort(int setSPort) throws ClientException {
		try {
			setRemotePort(setSPort);
		} catch (ClientException ex) {
			throw ex;
		}
	}

	public void setUser(String setUser) {
		user = (setUser != null) ? setUser : "";
	}

	public void setPassword(String setPassword) {
		password = (setPassword != null) ? setPassword : "";
	}

	public void setFrom(String setFromAddress) {
		fromAddress = (setFromAddress != null) ? setFromAddress : "";
	}

	public void setReplyTo(String setReplyTo) {
		replyTo = (setReplyTo != null) ? setReplyTo : "";
	}

	public void setSubject(String setSubject) {
		subject = (setSubject != null) ? setSubject : "";
	}

	public void setNewsgroups(String setNewsgroups) {
		newsgroups = (setNewsgroups != null) ? setNewsgroups : "";
	}

	public void setReferences(String setReferences) {
		references = (setReferences != null) ? setReferences : "";
	}

	public void setOrganization(String setOrganization) {
		organization = (setOrganization != null) ? setOrganization : "";
	}

	public void setOtherHeaders(String setExtraHeaders) {
		// postArticle appends the result verbatim after the standard headers.
		extraHeaders = LineClient.normalizeHeaders(setExtraHeaders);
	}

	/**
	 * Empty when no article has been read with a nonzero timeout, or after reset.
	 */
	public String getArticleHeaders() {
		return (headerBuffer == null) ? "" : headerBuffer.toString();
	}

	/**
	 * Decodes the stored bytes with the buffer's charset, and falls back to the raw bytes as a
	 * string when decoding fails.
	 */
	public String getArticleText() {
		synchronized (lock) {
			if (dataBuffer == null) {
				return "";
			} else {
				try {
					return dataBuffer.decode();
				} catch (ClientException ex) {
					return dataBuffer.toString();
				}
			}
		}
	}

	/**
	 * Converts the text with the platform default encoding and tags the buffer with the codec body
	 * charset; null removes any text. Commands 6 to 8 replace this buffer.
	 */
	public void setArticleText(String setMessageData) {
		if (setMessageData == null) {
			dataBuffer = null;

		} else {
			dataBuffer = new ByteBuffer().append(setMessageData.getBytes());
			dataBuffer.setCharset(codec.getBodyCharset());
		}
	}

	public void setCheckDate(String setDateTime) {
		dateTime = (setDateTime != null) ? setDateTime : "";
	}

	/**
	 * A nonempty name is selected on the server at once; an empty one just clears the field.
	 */
	public void setCurrentGroup(String setGroup) throws ClientException {
		group = (setGroup != null) ? setGroup : "";

		if (group.length() > 0) {
			executeCommand(13);
		}
	}

	public void setCurrentArticle(String setArticleId) {
		articleId = (setArticleId != null) ? setArticleId : "";
	}

	public void setOverviewRange(String setOverRange) {
		overRange = (setOverRange != null) ? setOverRange : "";
	}

	public void setPort(int setPort) {
		// Values below 1 are stored as 0.
		port = (setPort > 0) ? setPort : 0;
	}

	public void setCommand(String setRawCommand) throws ClientException {
		rawCommand = (setRawCommand != null) ? setRawCommand : "";
		// Runs the stored line at once as command 12.
		executeCommand(12);
	}

	public void setSearchHeader(String setHeader) throws ClientException {
		header = (setHeader != null) ? setHeader : "";
	}

	public void setSearchRange(String setRange) throws ClientException {
		range = (setRange != null) ? setRange : "";
	}

	public void setSearchPattern(String setPattern) throws ClientException {
		pattern = (setPattern != null) ? setPattern : "";
	}

	/**
	 * A failed connection is reported as error 182 through fireError; success goes to the trail.
	 */
	public void onConnected(ClientException ex) {
		super.onConnected(ex);

		if (ex == null) {
			firePITrail(2, "Connected.");
		} else {
			fireError(new ClientException(182));
		}
	}

	public void onDisconnected(ClientException ex) {
		super.onDisconnected(ex);

		if (ex == null) {
			firePITrail(2, "Disonnected.");
		} else {
			fireError(new ClientException(182));
		}
	}

	/**
	 * Opens the output file, if one is set, and fires StartTransfer. The file is opened only when
	 * the body starts, so HEAD never creates one.
	 */
	private void startBody() {
		if (super.filePath.length() > 0) {
			try {
				openFile();
				// Truncating to 0 drops any earlier content of the file.
				truncate(0);
			} catch (ClientException ex) {
				// An open failure is reported but not thrown, so the transfer still reaches the
				// listener.
				fireError(ex);
			}
		}
		fireStartTransfer();
	}

	/**
	 * Handles one incoming chunk for the current mode; eom tells whether the chunk ends a line. It
	 * calls lock.notifyAll, which Java allows only while holding lock, so it runs with lock held.
	 * Each terminator sets mode to 0 to release receiveData.
	 */
	public void onDataIn(byte[] bytes, boolean eom) {
		switch (mode) {
		case 0: {
			super.onDataIn(bytes, eom);
			break;
		}

		case 1: {
			// an empty line ends the headers and starts the body
			if ((eom) && (bytes.length == 0)) {
				startBody();
				atLineStart = true;
				mode = 2;

				break;
			} else if ((eom) && (bytes.length == 1) && (bytes[0] == '.')) {
				mode = 0;
				lock.notifyAll();
				break;
			}

			// Headers are handled one complete line at a time, when eom is set.
			if (!eom) {
				break;
			}

			String headerLine = ByteCodec.decodeDefault(bytes);
			String headerName = HeaderParser.getName(headerLine);
			String headerValue = HeaderParser.getValue(headerLine);

			// continuation lines keep the name of the previous header
			if (headerName.length() > 0) {
				this.headerName = headerName;
			}

			// A Content-Type header sets the codec charset and tags dataBuffer with the codec
			// header charset, so the body text is decoded with the article's charset.
			if (this.headerName.equalsIgnoreCase("Content-Type")) {
				codec.parseCharset(headerValue);
				if (dataBuffer != null) {
					dataBuffer.setCharset(codec.getHeaderCharset());
				}
			} else if (this.headerName.equalsIgnoreCase("Subject")
					|| this.headerName.equalsIgnoreCase("From")
					|| this.headerName.equalsIgnoreCase("Reply-To")) {
				headerValue = codec.decodeHeader(headerValue);
			}

			// headerBuffer rebuilds each header as name, colon, space and value. A continuation
			// line gets only the space and value, and fireHeader receives an empty name for it.
			if (headerBuffer != null) {
				if (headerName.length() > 0) {
					headerBuffer.append(headerName).append(":");
				}
				headerBuffer.append(" ").append(headerValue).append("\r\n");
			}

			fireHeader(headerName, headerValue);

			break;
		}

		case 2: {
			int len = bytes.length;

			// a leading dot at the start of a line is either the terminator or dot-stuffing
			if (atLineStart && (len > 0) && (bytes[0] == '.')) {
				// For "..abc" one dot is removed and ".abc" is kept; a line of just "." ends the
				// body, closes the file and wakes receiveData.
				len--;
				if (len == 0) {
					closeFile();
					fireEndTransfer();
					mode = 0;
					lock.notifyAll();
					break;
				}

				byte[] b = bytes;
				bytes = new byte[len];
				System.arraycopy(b, 1, bytes, 0, len);
			}

			// A chunk without eom means the next chunk continues the line, so a dot at its start
			// is data.
			atLineStart = eom;
			// For "..abc" with eom, byteCount grows by 4 for ".abc" plus 2 for the line end.
			byteCount += len;
			if (eom) {
				byteCount += 2;
			}

			// A file write failure is reported, but the body keeps being read.
			try {
				writeToFile(bytes, eom ? ComponentBase.CRLF_BYTES : ComponentBase.EMPTY_BYTES);
			} catch (ClientException ex) {
				fireError(ex);
			}

			if (dataBuffer != null) {
				dataBuffer.append(bytes).append(eom ? ComponentBase.CRLF_BYTES : ComponentBase.EMPTY_BYTES);
			}

			// With a header charset set, the listener gets the text decoded and re-encoded with
			// the default encoding, while the file and dataBuffer keep the bytes as received.
			if (codec.getHeaderCharset().length() > 0) {
				bytes = ByteCodec.encodeDefault(codec.decode(bytes));
			}

			fireTransfer(byteCount, bytes, eom);
			break;
		}

		// Listing modes 3 to 5 gather chunks into lineBuffer and parse only complete lines.
		default:
			lineBuffer.append(bytes);

			// an empty line or a single dot ends the listing
			if ((lineBuffer.length == 0)
					|| ((lineBuffer.length == 1) && (lineBuffer.data[0] == '.'))) {
				mode = 0;
				lock.notifyAll();
				break;
			}

			// A bad line is reported through fireError and skipped, and the listing continues.
			if (eom) {
				try {
					switch (mode) {
					case 3:
						parseGroupListLine(lineBuffer.toString());
						break;

					case 4:
						parseOverviewLine(lineBuffer.toString());
						break;

					case 5:
						parseSearchLine(lineBuffer.toString());
						break;
					}
				} catch (ClientException ex) {
					fireError(ex);
				}

				lineBuffer.clear();
			}
			break;
		}
	}

	/**
	 * Every event method except fireError returns without notifying once error is set, so the
	 * listener hears nothing more after a command fails.
	 */
	public void firePITrail(int direction, String message) {
		synchronized (lock) {
			if (error != null) {
				return;
			} else if (listener != null) {
				listener.firePITrail(direction, message);
			}
		}
	}

	public void fireStartTransfer() {
		synchronized (lock) {
			if (error != null) {
				return;
			} else if (listener != null) {
				listener.fireStartTransfer();
			}
		}
	}

	public void fireTransfer(int direction, byte[] text, boolean eol) {
		if (error != null) {
			return;
		} else if (listener != null) {
			listener.fireTransfer(direction, text, eol);
		}
	}

	public void fireEndTransfer() {
		synchronized (lock) {
			if (error != null) {
				return;
			} else if (listener != null) {
				listener.fireEndTransfer();
			}
		}
	}

	/**
	 * Reported even when error is set; the listener gets the code and the message.
	 */
	public void fireError(ClientException ex) {
		if (listener != null) {
			listener.fireError(ex.getCode(), ex.getMessage());
		}
	}

	public void fireHeader(String header, String value) {
		if (error != null) {
			return;
		} else if (listener != null) {
			listener.fireHeader(header, value);
		}
	}

	public void fireGroupList(String group, int last, int first, boolean postingAllowed) {
		if (error != null) {
			return;
		} else if (listener != null) {
			listener.fireGroupList(group, last, first, postingAllowed);
		}
	}

	public void fireGroupOverview(int artNum, String subject, String from, String articleDate,
			String messageId, String refs, int bytes, int lines, String extraLn) {
		if (error != null) {
			return;
		} else if (listener != null) {
			listener.fireGroupOverview(artNum, subject, from, articleDate,
					messageId, refs, bytes, lines, extraLn);
		}
	}

	public void fireGroupSearch(int artNum, String content) {
		if (error != null) {
			return;
		} else if (listener != null) {
			listener.fireGroupSearch(artNum, content);
		}
	}
}
