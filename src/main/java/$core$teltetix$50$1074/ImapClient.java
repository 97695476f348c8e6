/*
 * IMAP client built on a line-oriented connection. Each public command stores its arguments in
 * fields, then passes an op code to executeCommand. Under the lock, executeCommand rejects
 * overlapping commands, connects first when needed and sets state to the op; it then builds the
 * command and hands it to sendCommand. sendCommand tags the line, reads replies through readLine
 * and routes untagged lines to parsers picked by state. Those parsers fill the public fields and
 * fire listener events until the tagged OK arrives, or throw on any other tagged reply. Afterwards
 * state returns to 0 and any stored error is rethrown.
 */
package $core$teltetix$50$1074;

public class ImapClient extends LineClient {

	// Properties
	public int state = 0;
	/**
	 * Set to 27 by a search while it fetches each hit, so that untagged replies in state 9 are
	 * parsed as FETCH data and BODY structures are skipped.
	 */
	private int searchState = 0;
	private String rawCommand = "";
	public String mailbox = "Inbox";
	public String flags = "";
	/**
	 * The To, Cc and Bcc lists are replaced with new vectors at each FETCH parse and read by index
	 * through getTo, getCc and getBcc.
	 */
	private java.util.Vector toAddresses = new java.util.Vector();
	private java.util.Vector ccAddresses = new java.util.Vector();
	private java.util.Vector bccAddresses = new java.util.Vector();
	public String bodyParams = "";
	public String bodyType = "";
	public int messageCount = 0;
	public String envelopeDate = "";
	public String internalDate = "";
	public String flagList = "";
	public String fromAddresses = "";
	public String headerText = "";
	public String uid = "";
	public String inReplyTo = "";
	public String messageId = "";
	public String replyTo = "";
	public String sender = "";
	public String messageSet = "";
	public int size = 0;
	public String subject = "";
	public String appendData = "";
	public String newMailbox = "";
	public String section = "";
	public String password = "";
	public int recentCount = 0;
	public String searchCriteria = "";
	public boolean uidMode = false;
	public boolean peekMode = false;
	public String user = "";


	// State information
	private String searchResult;
	/**
	 * Set once SELECT or EXAMINE returns without throwing and cleared by CLOSE and LOGOUT;
	 * checkSelected gates the message commands on it.
	 */
	private boolean selected = false;

	// Byte range for partial part fetches
	public int sectionStart;
	/**
	 * 1-based inclusive byte range for fetchPart; 0 and 0 fetches the whole part.
	 */
	public int sectionEnd;

	// Other internal structures
	private boolean startTlsSent;
	/**
	 * Each command's tag is this counter written in hex, incremented per command, so tags run 1,
	 * 2, ..., 9, a, b.
	 */
	private int tagCounter = 1;

	// Events
	public ImapListener listener = null;

	/**
	 * Only an ImapListener receives events; other listener types still reach the base class.
	 */
	public ImapClient(Object eventListener, Object owner) {
		super(eventListener, owner);

		if (eventListener instanceof ImapListener)
			listener = (ImapListener) eventListener;

		setEol(ComponentBase.CRLF_BYTES);

		try {
			setInputBufferSize(20000);
			setMaxLineLength(20000);
			// Port 993 is chosen when the listener is also an AuthListener, otherwise 143; errors
			// from these setters are ignored.
			setRemotePort((eventListener instanceof AuthListener) ? 993 : 143);
		} catch (ClientException ce) {}
		super.defaultPort = 143;
	}

	/**
	 * Mode 0 clears the codec's header charset and mode 1 sets ISO-2022-JP; other values change
	 * only the inherited setting.
	 */
	public void setCharsetMode(int value) {
		super.setCharsetMode(value);
		if (value == 0) {
			codec.headerCharset = null;
		} else if (value == 1) {
			codec.headerCharset = "ISO-2022-JP";
		}
	}

	// Methods
	public void appendMessage() throws ClientException {
		// Each command method passes a fixed op code to execute; the same code becomes the state
		// that sendCommand switches on when it parses replies.
		execute(10);
	}

	public void checkMailbox() throws ClientException {
		execute(12);
	}

	public void closeMailbox() throws ClientException {
		execute(14);
	}

	public void connect() throws ClientException {
		execute(2);
	}

	public void copyMessage() throws ClientException {
		execute(11);
	}

	public void createMailbox() throws ClientException {
		execute(6);
	}

	public void deleteMailbox() throws ClientException {
		execute(7);
	}

	public void disconnect() throws ClientException {
		execute(3);
	}

	public void examine() throws ClientException {
		execute(5);
	}

	public void expunge() throws ClientException {
		execute(13);
	}

	public void fetchHeaders() throws ClientException {
		execute(20);
	}

	public void fetchMessage() throws ClientException {
		execute(19);
	}

	public void fetchPart() throws ClientException {
		execute(22);
	}

	public void fetchText() throws ClientException {
		execute(21);
	}

	public void abort() throws ClientException {
		execute(0);
	}

	public void listMailboxes() throws ClientException {
		execute(15);
	}

	public void listSubscribed() throws ClientException {
		execute(16);
	}

	public void noop() throws ClientException {
		execute(1);
	}

	public void renameMailbox() throws ClientException {
		execute(8);
	}

	public void setFlags() throws ClientException {
		execute(23);
	}

	public void search() throws ClientException {
		execute(9);
	}

	public void select() throws ClientException {
		execute(4);
	}

	public void addFlags(String flagList) throws ClientException {
		// Unlike setFlags and removeFlags, this method takes the flag list as a parameter,
		// overwriting the field that later flag commands also use.
		this.flagList = flagList;
		execute(24);
	}

	public void subscribe() throws ClientException {
		execute(17);
	}

	public void removeFlags() throws ClientException {
		execute(25);
	}

	public void unsubscribe() throws ClientException {
		execute(18);
	}

	// Property Setters
	public void setRawCommand(String newRawCommand) throws ClientException {
		// Setting the raw command also sends it at once as op 26; null is sent as an empty
		// command.
		rawCommand = (newRawCommand != null) ? newRawCommand : "";
		execute(26);
	}

	public void setMailbox(String newMailbox) throws ClientException {
		mailbox = (newMailbox != null) ? newMailbox : "";
	}

	public int getResultCode() {
		// Returns 0 while no error is held, otherwise the stored exception's code.
		return (error == null) ? 0 : error.getCode();
	}

	public void setPort(int newPort) throws ClientException {
		setRemotePort(newPort);
	}

	public String getResultText() {
		// Returns the last reply read, including any literal text that readLine joined into it.
		return super.response;
	}

	public void sendRaw(String text) throws ClientException {
		setRawCommand(text);
	}

	public String getBcc(int index) {
		try {
			// An out-of-range index returns an empty string instead of throwing; getCc and getTo
			// behave the same.
			return (String) bccAddresses.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public String getCc(int index) {
		try {
			return (String) ccAddresses.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public void setFlagList(String newFlagList) throws ClientException {
		flagList = (newFlagList != null) ? newFlagList : "";
	}

	public void setHeaderText(String newHeaderText) throws ClientException {
		headerText = (newHeaderText != null) ? newHeaderText : "";
	}

	public void setMessageSet(String newMessageSet) throws ClientException {
		messageSet = (newMessageSet != null) ? newMessageSet : "";
	}

	public void setAppendData(String newAppendData) throws ClientException {
		appendData = (newAppendData != null) ? newAppendData : "";
	}

	public String getTo(int index) {
		try {
			return (String) toAddresses.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public void setNewMailbox(String newNewMailbox) throws ClientException {
		newMailbox = (newNewMailbox != null) ? newNewMailbox : "";
	}

	public void setSection(String newSection) throws ClientException {
		section = (newSection != null) ? newSection : "";
	}

	public void setPassword(String newPassword) throws ClientException {
		password = (newPassword != null) ? newPassword : "";
	}

	public void setSearchCriteria(String newSearchCriteria)
			throws ClientException {
		searchCriteria = (newSearchCriteria != null) ? newSearchCriteria : "";
	}

	public void setUser(String newUser) throws ClientException {
		user = (newUser != null) ? newUser : "";
	}

	// Implementation

	// Handles the STARTTLS exchange with the server.
	public boolean handleStartTls(byte[] b, boolean eolFound, byte[][] dataOut) {
		// Called once per step of the STARTTLS exchange. The first call puts the command into
		// dataOut[0] and returns false. The next call returns true only when the reply starts with
		// "0 OK"; otherwise it records error 311.
		String dataIn = ByteCodec.decodeDefault(b);
		boolean complete = false;

		if (startTlsSent) {
			if (dataIn.startsWith("0 OK")) {
				complete = true;
			} else {
				// Error in server response
				error = new ClientException(311, dataIn);
			}
		} else {
			startTlsSent = true;
			dataOut[0] = ByteCodec.encodeAscii("0 STARTTLS\r\n");
		}

		return complete;
	}

	public void sendLine(String line, String lineEnd) throws ClientException {
		// A null line sends nothing but still reads the next reply.
		if (line != null) {
			sendBytes(ByteCodec.encodeDefault(line + lineEnd), super.timeout, 1);
		}

		readLine();
	}

	public void readLine() throws ClientException {
		// A reply ending in {n} announces an IMAP literal of n characters. The loop reads that
		// block, then the rest of the line, and repeats while the line still ends in a brace. For
		// example, "* 1 FETCH (BODY[] {5}", then "hello", then ")" become "* 1 FETCH (BODY[]
		// {5}\r\nhello)".
		super.readResponse();

		if (!super.response.endsWith("}")) {
			return;
		}

		StringBuffer sb = new StringBuffer(super.response);
		while (super.response.endsWith("}")) {
			sb.append("\r\n");

			// Read text
			int size = toInt(super.response.substring(super.response.lastIndexOf('{') + 1,
					super.response.length() - 1));
			int maxLine = maxLineLength;
			// The literal read is limited to the announced size; the previous limit is restored
			// afterwards for ordinary lines.
			setMaxLineLength(size);

			// The line end is switched off only for the literal read and set back to CRLF at once,
			// so that the next read gets the remainder of the announcing line.
			setEol(ComponentBase.EMPTY_BYTES);
			super.readResponse();
			sb.append(super.response);
			setEol(ComponentBase.CRLF_BYTES);

			setMaxLineLength(maxLine);

			// Read to end of line
			super.readResponse();
			sb.append(super.response);
		}

		super.response = sb.toString();
	}

	/**
	 * Unparsable or empty text yields 0, which callers store as counts and sizes.
	 */
	public static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Private Implementation
	private String findName(String params) {
		// Walks the body parameters as key/value token pairs and returns the token after the first
		// NAME key, matched without regard to case; returns "" when there is none.
		TextTokenizer tt = new TextTokenizer(params);
		while (tt.hasMoreTokens()) {
			String key = tt.nextToken();
			String value = tt.nextToken();

			if (key.equalsIgnoreCase("NAME"))
				return value;
		}

		return "";
	}

	private void parseMailboxStatus() {
		// Skips "*". Then "FLAGS (...)" sets flags, "12 EXISTS" sets messageCount to 12 and "3
		// RECENT" sets recentCount to 3; any other line leaves the fields unchanged.
		TextTokenizer tt = new TextTokenizer(super.response);
		tt.nextToken();

		String first = tt.nextToken();
		String second = tt.nextToken();

		if (first.equalsIgnoreCase("FLAGS")) {
			flags = second;
		} else if (second.equalsIgnoreCase("EXISTS")) {
			messageCount = toInt(first);
		} else if (second.equalsIgnoreCase("RECENT")) {
			recentCount = toInt(first);
		}
	}

	private void parseMailboxList() {
		// Parse response
		TextTokenizer tt = new TextTokenizer(super.response);
		tt.nextToken();
		tt.nextToken();

		String flags = tt.nextToken();
		String delimiter = tt.nextToken();
		String name = tt.nextToken();

		mailboxList(name, delimiter, flags);
	}

	private String formatAddress(String address) {
		// An IMAP address reads (name route mailbox host). The name is decoded unless it is NIL,
		// and the route is skipped. The result is "Name <mailbox@host>", or "<mailbox@host>" when
		// the name is NIL.
		TextTokenizer tt = new TextTokenizer(address, true);
		StringBuffer sb = new StringBuffer();

		String first = tt.nextToken();
		if (!first.equalsIgnoreCase("NIL"))
			sb.append(codec.decodeHeader(first) + " ");
		tt.nextToken();

		first = tt.nextToken();
		String second = tt.nextToken();

		sb.append("<" + first + "@" + second + ">");
		return sb.toString();
	}

	private String formatAddresses(String addresses) {
		// NIL yields ""; otherwise each parenthesized address is formatted and joined with ", "
		// until nextToken returns an empty token.
		if (addresses.equalsIgnoreCase("NIL"))
			return "";

		TextTokenizer tt = new TextTokenizer(addresses, true);
		StringBuffer sb = new StringBuffer();

		String token = tt.nextToken();
		sb.append(formatAddress(token));

		while ((token = tt.nextToken()).length() > 0) {
			sb.append(", ").append(formatAddress(token));
		}

		return sb.toString();
	}

	private java.util.Vector parseAddressList(String addresses) {
		// Same walk as formatAddresses, but it keeps the addresses as separate vector entries for
		// indexed access.
		java.util.Vector strings = new java.util.Vector();
		if (addresses.equalsIgnoreCase("NIL"))
			return strings;

		TextTokenizer tt = new TextTokenizer(addresses, true);
		String token = tt.nextToken();
		strings.addElement(formatAddress(token));

		while ((token = tt.nextToken()).length() > 0) {
			strings.addElement(formatAddress(token));
		}

		return strings;
	}

	private void parseEnvelope(String string) {
		// Reads the ENVELOPE fields in protocol order: date, subject, from, sender, reply-to, to,
		// cc, bcc, in-reply-to and message-id. Date, subject, in-reply-to and message-id become ""
		// when NIL.
		TextTokenizer tt = new TextTokenizer(string, true);
		envelopeDate = tt.nextToken();
		if (envelopeDate.equals("NIL"))
			envelopeDate = "";
		subject = codec.decodeHeader(tt.nextToken());
		if (subject.equals("NIL"))
			subject = "";
		fromAddresses = formatAddresses(tt.nextToken());
		sender = formatAddresses(tt.nextToken());
		replyTo = formatAddresses(tt.nextToken());
		toAddresses = parseAddressList(tt.nextToken());
		ccAddresses = parseAddressList(tt.nextToken());
		bccAddresses = parseAddressList(tt.nextToken());
		inReplyTo = tt.nextToken();
		if (inReplyTo.equals("NIL")) {
			inReplyTo = "";
		}
		messageId = tt.nextToken();
		if (messageId.equals("NIL")) {
			messageId = "";
		}
	}

	private void parseBodyStructure(String string) {
		// If the first element is parenthesized then assume it is multi-part.
		TextTokenizer tt = new TextTokenizer(string, true);
		String value = tt.nextToken();

		if (value.startsWith("(")) {
			int index = 1;

			String secondaryType = tt.lastToken();
			bodyType = "multipart/" + secondaryType;

			// Each part must also be parenthesized so check for that too.
			while (value.startsWith("(")) {
				parseBodyPart(value, "" + index++, secondaryType);
				value = tt.nextToken();
			}
		} else {
			bodyType = "" + value + "/" + tt.nextToken();
			bodyParams = tt.nextToken();
			tt.nextToken();
			tt.nextToken();
			tt.nextToken();
			size = toInt(tt.nextToken());
		}
	}

	private void parseBodyPart(String string, String sectionNumber,
			String primaryType) {
		// If the first element is parenthesized then assume it is multi-part.
		TextTokenizer tt = new TextTokenizer(string, true);
		String value = tt.nextToken();

		if (value.startsWith("(")) {
			int index = 1;

			String type = tt.lastToken();

			// Each part must also be parenthesized so check for that too.
			while (value.startsWith("(")) {
				String prefix = (sectionNumber.length() != 0) ? sectionNumber + "." : sectionNumber;
				parseBodyPart(value, prefix + index++, type);
				value = tt.nextToken();
			}
		} else {
			// The type is lowercased; the encoding is the fifth token and the size the sixth.
			String type = value.toLowerCase() + '/' + tt.nextToken().toLowerCase();
			String params = tt.nextToken();
			tt.nextToken();
			tt.nextToken();
			String encoding = tt.nextToken();
			int partSize = toInt(tt.nextToken());

			// Check for embedded message
			if (type.equalsIgnoreCase("message/rfc822")) {
				messagePart(sectionNumber, partSize, type, "", encoding, params,
						primaryType);
				tt.nextToken();
				value = tt.nextToken();

				if (value.length() == 0)
					return;

				if (value.length() > 1 && (value.charAt(1) != "(".charAt(0))) {
					sectionNumber += ".1";
				}

				parseBodyPart(value, sectionNumber, "");
			} else {
				String key = "";
				try {
					// Strips the first and last characters, the parentheses, from params; text
					// shorter than two characters throws here and leaves key empty.
					key = params.substring(1, params.length() - 1);
				} catch (IndexOutOfBoundsException e) {}

				messagePart(sectionNumber, partSize, type, findName(key), encoding,
						params, primaryType);
			}
		}
	}

	private void parseFetchResponse() {
		// Every per-message field is cleared first so that values from an earlier message are not
		// carried over.
		subject = "";
		bodyType = "";
		bodyParams = "";
		inReplyTo = "";
		uid = "";
		messageId = "";
		flagList = "";
		fromAddresses = "";
		sender = "";
		replyTo = "";
		envelopeDate = "";
		internalDate = "";
		headerText = "";
		appendData = "";
		size = 0;
		ccAddresses = new java.util.Vector();
		bccAddresses = new java.util.Vector();
		toAddresses = new java.util.Vector();

		TextTokenizer tt = new TextTokenizer(super.response);
		tt.nextToken();

		// The token after "*" is the message sequence number; in uidMode a UID item later replaces
		// it.
		uid = tt.nextToken();
		tt.nextToken();
		tt = new TextTokenizer(tt.nextToken(), true);
		String key;
		while ((key = tt.nextToken()).length() > 0) {
			String value = tt.nextToken();

			if (uidMode && key.equalsIgnoreCase("UID")) {
				uid = value;
			} else if (key.equalsIgnoreCase("FLAGS")) {
				flagList = (value.equals("NIL")) ? "" : value;
			} else if (key.equalsIgnoreCase("INTERNALDATE")) {
				internalDate = (value.equals("NIL")) ? "" : value;
			} else if (key.equalsIgnoreCase("RFC822.SIZE")) {
				size = toInt(value);
			} else if (key.equalsIgnoreCase("ENVELOPE")) {
				parseEnvelope(value);
			} else if (key.equalsIgnoreCase("BODY") && (searchState != 27)) {
				parseBodyStructure(value);
			}
		}

		// Fires once per FETCH reply, after all items have been read.
		messageInfo(uid, subject, envelopeDate, fromAddresses, flagList, size);
	}

	private void parseHeaderFetch() {
		TextTokenizer tt = new TextTokenizer(super.response);
		// Skips "*", the message number and FETCH, then tokenizes the parenthesized item list.
		tt.nextToken();
		tt.nextToken();
		tt.nextToken();
		tt = new TextTokenizer(tt.nextToken(), true);
		// The items come in the server's order, UID among them: the header follows its key.
		String key = tt.nextToken();
		while (tt.hasMoreTokens() && !key.startsWith("RFC822") && !key.startsWith("BODY")) {
			key = tt.nextToken();
		}
		// The token following the RFC822.HEADER or BODY[HEADER] key is the header text, which
		// readLine has already joined from its literal.
		headerText = tt.nextToken();
	}

	private void parseTextFetch() {
		TextTokenizer tt = new TextTokenizer(super.response);
		tt.nextToken();
		tt.nextToken();
		tt.nextToken();
		tt = new TextTokenizer(tt.nextToken(), true);
		// If no text key is found, error 311 is sent to the listener instead of being thrown, and
		// no transfer events fire.
		for (;;) {
			if (tt.hasMoreTokens() == false) {
				error(new ClientException(311));
				return;
			}

			String key = tt.nextToken();
			if (key.startsWith("RFC822") || key.startsWith("BODY")) {
				break;
			}
		}

		// Read text
		String text = tt.nextToken();
		// appendData is reused as the transfer buffer. It is empty during startTransfer, then
		// holds the text plus CRLF, replacing any value set for APPEND.
		appendData = "";
		startTransfer();
		appendData = text + "\r\n";

		try {
			openFile();
			truncate(0);
			writeToFile(ByteCodec.encodeDefault(text), ComponentBase.EMPTY_BYTES);
		} catch (ClientException exception) {}

		transfer(appendData.length(), appendData);
		endTransfer();
		closeFile();
	}

	// This method reads multiple lines from the server and dispatches
	// those lines until the server is done.
	private void sendCommand(String userCommand, String arg1, String arg2,
			String literal) throws ClientException {
		// Builds "tag COMMAND arg1 arg2 {n}". A null argument is left out and an empty one becomes
		// "". For example, with an empty password the eleventh command sends "b LOGIN bob """.
		StringBuffer data = new StringBuffer();
		String tag = Integer.toHexString(tagCounter++);
		data.append(tag).append(' ');
		data.append(userCommand);
		if (arg1 != null)
			data.append(" ").append((arg1.length() > 0) ? arg1 : "\"\"");
		if (arg2 != null)
			data.append(" ").append((arg2.length() > 0) ? arg2 : "\"\"");
		if (literal != null)
			data.append(" {").append(literal.length()).append("}");

		trail(0, data.toString());
		// sendLine also reads the first reply. For a literal, that reply is the continuation line;
		// it is only traced before the literal text and a closing CRLF are written.
		sendLine(data.toString(), "\r\n");

		if (literal != null) {
			trail(1, super.response);
			trail(0, literal);
			writeString(literal);

			writeBytes(ComponentBase.CRLF_BYTES);
		}

		// Untagged "*" lines are routed by state. A line carrying this tag ends the loop on "tag
		// OK " and throws 311 otherwise. Any other line is traced and the next one is read.
		while (true) {
			// Read error/text data
			trail(1, super.response);

			// Subsequent server responses...
			if (super.response.startsWith("*")) {
				// States without a case here ignore untagged lines, which happens for the raw
				// command, for example.
				switch (state) {
				case 9: {
					if (searchState == 27) {
						parseFetchResponse();
						break;
					}

					// Before searchState is set to 27, the "* SEARCH ..." line is kept for
					// executeCommand to split into ids.
					searchResult = super.response;
					break;
				}
				case 5:
				case 1:
				case 4: {
					parseMailboxStatus();
					break;
				}
				case 22:
				case 21: {
					// Send the text back
					parseTextFetch();
					break;
				}
				case 20: {
					// Send the headers back
					parseHeaderFetch();
					break;
				}
				case 19: {
					parseFetchResponse();
					break;
				}
				case 16:
				case 15: {
					parseMailboxList();
					break;
				}
				}
			} else
			// Final server result code found
			if (super.response.startsWith(tag)) {
				if (super.response.startsWith(tag + " OK ")) {
					break;
				}

				// Error message from server on final line
				throw new ClientException(311, super.response);
			}

			// Keep reading until we have read all lines from a multi-line command.
			readLine();
		}
	}

	// Send a simple IMAP command.
	private void sendSimple(String command) throws ClientException {
		sendCommand(command, null, null, null);
	}

	// Send a simple IMAP command with one argument.
	private void sendArg(String command, String argument) throws ClientException {
		sendCommand(command, argument, null, null);
	}

	// A name or password with a space, parenthesis, brace, quote, backslash or control character
	// goes as a quoted string, its quotes and backslashes escaped; others go as they are.
	private String quote(String value) {
		// For example, My "Box" is sent as "My \"Box\"" and Work is sent as it stands; * and % are
		// not escaped, so they still act as LIST wildcards.
		if (value.matches("[^ (){\"\\\\\\x00-\\x1f]*")) {
			return value;
		}
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// Send a simple IMAP command with two arguments.
	private void sendArgs(String command, String arg1, String arg2)
			throws ClientException {
		sendCommand(command, arg1, arg2, null);
	}

	// Verifies a mailbox has been selected for commands which require it.
	public void checkSelected() throws ClientException {
		if (!selected) {
			throw new ClientException(314);
		}
	}

	// Verifies a message number (set) has been defined for commands which
	// require it.
	private void checkMessageSet() throws ClientException {
		if (messageSet.length() == 0) {
			throw new ClientException(316);
		}
	}

	private String wrapParens(String flags) {
		// "\Seen \Deleted" becomes "(\Seen \Deleted)"; a list that already starts with "(" is left
		// unchanged, and "" becomes "()".
		if (flags.startsWith("(")) {
			return flags;
		}
		return "(" + flags + ")";
	}

	public void execute(int op) throws ClientException {
		executeCommand(op);
	}

	private void executeCommand(int op) throws ClientException {
		// Op 0 calls interrupt without taking the lock or checking state, so it runs even while
		// another command is in progress.
		if (op == 0) {
			interrupt();
			return;
		}

		String arg = null;
		// Handle relevant user commands
		synchronized (lock) {
			// Only one command runs at a time; a nonzero state means one is in progress, so error
			// 312 is thrown.
			if (state != 0) {
				throw new ClientException(312);
			}

			resetState();

			// If we are making any other request and are not
			// connected, then connect first.
			if (!isConnected() && (op != 2) && (op != 3)) {
				executeCommand(2);
			}

			// sendCommand reads this state to pick a parser for each untagged reply.
			this.state = op;
			searchState = 0;
		}

		try {
			switch (op) {
			case 1: {
				sendSimple("NOOP");
				break;
			}
			case 2: {
				if (!isConnected()) {
					trail(2, "Connecting to IMAP server.");

					startTlsSent = false;
					openConnection();

					if (getSslOption().equals("") || super.sslStartMode != 2) {
						readLine();
					}

					trail(1, super.response);
				}

				// LOGIN is sent even when the connection was already open, so calling connect
				// again logs in again.
				sendArgs("LOGIN", quote(user), quote(password));
				break;
			}
			case 3: {
				if (isConnected()) {
					sendSimple("LOGOUT");
					trail(2, "Forcing disconnection from IMAP server.");
					// The connection is marked closed once LOGOUT completes.
					setConnected(false);
					selected = false;
				}
				break;
			}
			case 4: {
				flags = "";
				recentCount = 0;
				messageCount = 0;

				sendArg("SELECT", quote(mailbox));
				// Set only when SELECT returned, because sendCommand throws on any reply other
				// than the tagged OK.
				selected = true;
				break;
			}
			case 5: {
				flags = "";
				recentCount = 0;
				messageCount = 0;

				sendArg("EXAMINE", quote(mailbox));
				selected = true;
				break;
			}
			case 6: {
				sendArg("CREATE", quote(mailbox));
				break;
			}
			case 7: {
				sendArg("DELETE", quote(mailbox));
				break;
			}
			case 8: {
				sendArgs("RENAME", quote(mailbox), quote(newMailbox));
				break;
			}
			case 15: {
				// The empty reference makes the mailbox field the LIST pattern, for example * for
				// every mailbox.
				sendArg("LIST \"\"", quote(mailbox));
				break;
			}
			case 16: {
				sendArg("LSUB \"\"", quote(mailbox));
				break;
			}
			case 17: {
				sendArg("SUBSCRIBE", quote(mailbox));
				break;
			}
			case 18: {
				sendArg("UNSUBSCRIBE", quote(mailbox));
				break;
			}
			case 26: {
				// Raw command
				sendSimple(rawCommand);

				break;
			}
			case 9: {
				checkSelected();

				searchResult = "";
				// Phase one: "* SEARCH 2 5 9" is stored; the code then skips "*" and SEARCH and
				// sends FETCH FULL for 2, 5 and 9 in turn.
				sendArg((uidMode) ? "UID SEARCH" : "SEARCH", searchCriteria);

				TextTokenizer tt = new TextTokenizer(searchResult);
				tt.nextToken();
				tt.nextToken();

				// Set after the SEARCH completes so that the search reply itself is stored rather
				// than parsed as fetch data.
				searchState = 27;
				String id;
				String command = (uidMode) ? "UID FETCH" : "FETCH";
				while ((id = tt.nextToken()).length() > 0) {
					sendArgs(command, id, "FULL");
				}

				break;
			}
			case 10: {
				checkSelected();

				if (flagList.length() > 0)
					arg = wrapParens(flagList);
				// Sends APPEND mailbox (flags) {n} followed by the message; the flags argument is
				// left out when flagList is empty.
				sendCommand("APPEND", quote(mailbox), arg, appendData);
				break;
			}
			case 11: {
				checkSelected();
				checkMessageSet();

				sendArgs((uidMode) ? "UID COPY" : "COPY", messageSet, quote(mailbox));
				break;
			}
			case 12: {
				checkSelected();
				sendSimple("CHECK");
				break;
			}
			case 13: {
				checkSelected();
				sendSimple("EXPUNGE");
				break;
			}
			case 14: {
				checkSelected();
				sendSimple("CLOSE");
				selected = false;
				break;
			}
			case 19: {
				checkSelected();
				checkMessageSet();

				sendArgs((uidMode) ? "UID FETCH" : "FETCH", messageSet, "FULL");
				break;
			}
			case 20: {
				checkSelected();
				checkMessageSet();
				sendArgs((uidMode) ? "UID FETCH" : "FETCH", messageSet,
						(peekMode) ? "BODY.PEEK[HEADER]" : "RFC822.HEADER");
				break;
			}
			case 21: {
				checkSelected();
				checkMessageSet();

				sendArgs((uidMode) ? "UID FETCH" : "FETCH", messageSet,
						(peekMode) ? "BODY.PEEK[TEXT]" : "RFC822.TEXT");
				break;
			}
			case 22: {
				checkSelected();

				// A section is required, and the end must not be less than the start; otherwise
				// error 315 is thrown.
				if ((section.length() != 0) && (sectionEnd >= sectionStart)) {
					String command = (uidMode) ? "UID FETCH" : "FETCH";
					String segment = "BODY" + ((peekMode) ? ".PEEK" : "") + "[" + section
							+ "]";
					String offsets = "";

					// Do not parenthesize arguments, since arguments must be enclosed in
					// angle-brackets. This is a special case.

					// Partial fetch: (0,0) = entire part
					if ((sectionStart > 0) || (sectionEnd > 0)) {
						// Converts the 1-based inclusive range to IMAP <origin.count>. Start 10
						// and end 19 give <9.10>; start 5 and end 5 give <4.1>.
						offsets = "<" + ((sectionStart == 0) ? 0 : (sectionStart - 1)) + "."
								+ ((sectionEnd > 0) ? (sectionEnd - sectionStart + 1) : 0) + ">";
					}

					sendArgs(command, messageSet, segment + offsets);
				} else {
					throw new ClientException(315);
				}
				break;
			}
			case 23: {
				checkSelected();
				checkMessageSet();

				// FLAGS replaces the message flags; +FLAGS in op 24 adds to them and -FLAGS in op
				// 25 removes them.
				arg = "FLAGS " + wrapParens(flagList);
				sendArgs((uidMode) ? "UID STORE" : "STORE", messageSet, arg);
				break;
			}
			case 24: {
				checkSelected();
				checkMessageSet();

				arg = "+FLAGS " + wrapParens(flagList);
				sendArgs((uidMode) ? "UID STORE" : "STORE", messageSet, arg);
				break;
			}
			case 25: {
				checkSelected();
				checkMessageSet();

				arg = "-FLAGS " + wrapParens(flagList);
				sendArgs((uidMode) ? "UID STORE" : "STORE", messageSet, arg);
				break;
			}
			default: {
				throw new ClientException(304);
			}
			}
		} catch (ClientException cex) {
			if (error == null) {
				// The first error wins; a later one does not replace it.
				error = cex;
			}
		} finally {
			synchronized (lock) {
				// State is cleared even on failure so that the next command can start. When the
				// error code is 201, the connection is dropped before the error is rethrown.
				state = 0;
				searchState = 0;
				if (error != null) {
					if (error.getCode() == 201) {
						try {
							changeConnection(false, 0L);
						} catch (ClientException cex) {}
					}
					throw error;
				}
			}
		}

	}

	// Event dispatch

	public void trail(int flag, String str) {
		// Flag 0 traces outgoing lines, 1 server replies and 2 status notes, as the calls in this
		// class use it.
		if (listener != null)
			listener.firePITrail(flag, str);
	}

	public void mailboxList(String name, String delimiter, String flags) {
		if (listener != null)
			listener.fireMailboxList(name, delimiter, flags);
	}

	public void messageInfo(String messageNumber, String subject,
			String dateReceived, String fromAddresses, String flags,
			int messageSize) {
		if (listener != null)
			listener.fireMessageInfo(messageNumber, subject, dateReceived,
					fromAddresses, flags, messageSize);
	}

	public void messagePart(String sectionNumber, int partSize, String type,
			String name, String transferEncoding, String params,
			String primaryType) {
		if (listener != null)
			listener.fireMessagePart(sectionNumber, partSize, type, name,
					transferEncoding, params, primaryType);
	}

	public void startTransfer() {
		if (listener != null)
			listener.fireStartTransfer();
	}

	public void transfer(int byteCount, String transferredData) {
		if (listener != null)
			listener.fireTransfer(byteCount, transferredData);
	}

	public void endTransfer() {
		if (listener != null)
			listener.fireEndTransfer();
	}

	public void error(ClientException e) {
		// Reports the error to the listener without throwing; parseTextFetch uses this to keep the
		// command loop running.
		if (listener != null)
			listener.fireError(e.getCode(), e.getMessage());
	}

}
