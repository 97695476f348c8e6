/*
 * Builds TLS client and server sockets from a configurable key store and the system's default
 * trust store. configureKeyStore, setKeyAlias and setTrustAlias rebuild the key and trust managers
 * held in fields. wrapSocket and createServerSocket then put those managers into a fresh TLS
 * context for each socket. Client sockets are layered over an existing connected socket, limited
 * to the protocols selected by enabledProtocols, and handshaken against a deadline. The inner
 * wrappers route certificate checks through overridable hooks and choose local keys by certificate
 * subject; failures gather in the shared error field and are rethrown as ClientException.
 */
package $core$teltetix$50$1074;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslSocketProvider extends ComponentBase
{
	/**
	 * Paired by index with PROTOCOL_MASKS: enableProtocols considers a name only when
	 * enabledProtocols shares a bit with the mask at the same position.
	 */
	public static final String[] PROTOCOL_NAMES =
	{
		"TLSv1",
		"SSLv3",
		"SSLv2",
		""
	};
	public static final int[] PROTOCOL_MASKS =
	{
		192,
		48,
		12,
		3
	};

	public int timeout = 40;
	/**
	 * Bit set tested against PROTOCOL_MASKS; the default 255 overlaps every mask, so every listed
	 * name is considered.
	 */
	public int enabledProtocols = 255;

	private String keyStorePath; //Set in configureKeyStore(String)
	private String keyStoreType; //Set in configureKeyStore(String)
	public String keyAlias; //Set in setKeyAlias(String)
	public String trustAlias; //Set in setTrustAlias(String)
	private char[] keyPassword; //Set in configureKeyStore(String)
	/**
	 * Algorithm names passed to the KeyManagerFactory and TrustManagerFactory; setTrustAlias with
	 * "*" resets both to SunX509.
	 */
	private String keyManagerAlgorithm;
	private String trustManagerAlgorithm;
	/**
	 * Set by loadKeyStore; null when no path is configured or loading failed, and initKeyManagers
	 * then leaves keyManagers null as well.
	 */
	private KeyStore keyStore;
	/**
	 * Rebuilt whenever the store, key alias or trust alias changes; each new socket context
	 * receives the arrays current at that moment, so later changes affect only sockets made
	 * afterward.
	 */
	private KeyManager[] keyManagers;
	private X509TrustManager[] trustManagers;

	/**
	 * Last failure from socket creation, the handshake or the key manager wrapper; wrapSocket,
	 * performHandshake and createServerSocket clear it first, and the private steps rethrow it
	 * once it is set.
	 */
	public ClientException error;
	public CertificateChain certificateChain;
	/**
	 * Milliseconds added to the handshake deadline before it is compared with
	 * System.currentTimeMillis.
	 */
	public int clockOffset;

	public SslSocketProvider() throws Exception
	{
		keyStorePath = "";
		keyStoreType = "JKS";
		keyAlias = "";
		trustAlias = "";
		keyPassword = ComponentBase.EMPTY_CHARS;
		keyManagerAlgorithm = "SunX509";
		trustManagerAlgorithm = "SunX509";

		// Construction fails with an exception when no TLS context can be created; the context
		// itself is not kept.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
	}

	private void loadKeyStore() throws Exception
	{
		// Cleared first so that a failed load leaves no stale store behind.
		keyStore = null;

		if (keyStorePath.length() == 0)
			return;

		KeyStore candidate = KeyStore.getInstance(keyStoreType);
		// Tries the configured password first, then retries with no password; if both attempts
		// fail, the first error is rethrown.
		try {
			candidate.load(new FileInputStream(keyStorePath), keyPassword);
		} catch (Exception e) {
			try {
				candidate.load(new FileInputStream(keyStorePath), null);
			} catch (Exception xxx) {
				throw e;
			}
		}
		keyStore = candidate;
	}

	private void initKeyManagers() throws Exception
	{
		keyManagers = null;

		if (keyStore == null)
			return;

		// With "*" the factory's managers may pick any key in the store; any other alias goes
		// through KeyManagerWrapper, which matches the alias against certificate subjects at
		// handshake time.
		if (keyAlias.equals("*")) {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			try {
				factory.init(keyStore, keyPassword);
			} catch (Exception e) {
				try {
					factory.init(keyStore, null);
				} catch (Exception xxx) {
					throw e;
				}
			}
			keyManagers = factory.getKeyManagers();
		} else {
			keyManagers = new X509KeyManager[1];
			keyManagers[0] = new KeyManagerWrapper();
		}
	}

	private void initTrustManagers() throws Exception
	{
		trustManagers = null;

		TrustManagerFactory factory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
		// A null KeyStore makes the factory use the platform's default trust material, so the
		// configured key store never supplies trust anchors.
		factory.init((KeyStore)null);

		TrustManager[] tms = factory.getTrustManagers();
		trustManagers = new X509TrustManager[tms.length];
		for (int i = 0; i < trustManagers.length; ++i) {
			// Each system manager is wrapped so that every verdict passes through the
			// certificate-checked hooks; the cast expects the factory to return extended managers.
			trustManagers[i] = new TrustManagerWrapper((X509ExtendedTrustManager)tms[i]);
		}
	}

	public void setTrustAlias(String value) throws ClientException
	{
		if (value == null)
			value = "";
		trustAlias = value;

		if (trustAlias.equals("*")) {
			keyManagerAlgorithm = "SunX509";
			trustManagerAlgorithm = "SunX509";
		}

		// Both rebuilds run even if the first one fails; only the first exception is wrapped and
		// thrown. The key store itself is not reloaded here.
		Exception exception = null;

		try { initKeyManagers(); } catch (Exception e) { if (exception == null) exception = e; }
		try { initTrustManagers(); } catch (Exception e) { if (exception == null) exception = e; }

		if (exception != null)
			throw new ClientException(exception);
	}

	// Parses a specification of the form path*password*type
	public void configureKeyStore(String value) throws ClientException
	{
		// Resets path, password and type, then splits on the first two '*' characters.
		// "k.jks*pw*PKCS12" gives path k.jks, password pw and type PKCS12; "k.jks" keeps the empty
		// password and JKS; "k.jks**" leaves the password empty because its segment has no
		// characters; "k*pw*T*x" sets the type to "T*x", since everything after the second '*' is
		// taken whole.
		if (value == null)
			value = "";
		int begin = 0, end = 0;

		keyStorePath = "";
		keyPassword = ComponentBase.EMPTY_CHARS;
		keyStoreType = "JKS";

		int next1 = value.indexOf('*', begin);

		if (next1 != -1)
		{
			end = next1;
			keyStorePath = value.substring(begin, end);

			begin = end  + 1;
			end = value.indexOf('*', begin);
		}
		else
		{
			if (begin < value.length())
			{
				end = value.length();
				keyStorePath = value.substring(begin, end);
				begin = end;
			}
			end = -1;
		}

		if (end != -1)
		{
			if (end > begin)
				keyPassword = value.substring(begin, end).toCharArray();
			begin = end + 1;
			end = value.indexOf('*', begin);
		}
		else
		{
			if (begin < value.length())
			{
				end = value.length();
				keyPassword = value.substring(begin, end).toCharArray();
				begin = end;
			}
			end = -1;
		}

		if (begin < value.length())
			keyStoreType = value.substring(begin);

		Exception exception = null;

		// Load, key managers and trust managers run in that order, each even when an earlier step
		// fails, and the first exception is the one thrown.
		try { loadKeyStore(); } catch (Exception e) { if (exception == null) exception = e; }
		try { initKeyManagers(); } catch (Exception e) { if (exception == null) exception = e; }
		try { initTrustManagers(); } catch (Exception e) { if (exception == null) exception = e; }

		if (exception != null)
			throw new ClientException(exception);
	}

	/**
	 * @return Format: Path*password*type
	 */
	public String getKeyStoreSpec()
	{
		// Joins path, password and type with '*', the same form that configureKeyStore parses.
		StringBuffer sb = new StringBuffer();
		sb.append(keyStorePath).append("*").append(new String(keyPassword)).append("*").append(keyStoreType);
		return sb.toString();
	}

	public void setKeyAlias(String value) throws ClientException
	{
		if (value == null)
			value = "";
		// Only the key managers are rebuilt; the trust managers and the loaded store stay as they
		// are.
		keyAlias = value;
		try {
			initKeyManagers();
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

	public void loadFrom(Object source) throws ClientException
	{
		// The cast throws ClassCastException for any source that is not a CertificateChain.
		certificateChain = (CertificateChain)source;

		CertificateLoader temp = new CertificateLoader(null, this);

		temp.setChain(source);

		// The store is configured before the alias is set, so setKeyAlias builds its key managers
		// over the newly loaded store.
		configureKeyStore(temp.g);
		setKeyAlias(temp.getSubject());
	}

	/**
	 * Hook called by TrustManagerWrapper after the system check, with the verdict in accept[0]. An
	 * override may change that element, and the wrapper reads it back to decide whether to fail
	 * the handshake.
	 */
	public void onServerCertificateChecked(Object chain, String subject, String issuer, String message, boolean[] accept)
	{
	}

	/**
	 * Same hook for certificates that clients present to server sockets made by
	 * createServerSocket.
	 */
	public void onClientCertificateChecked(Object chain, String subject, String issuer, String message, boolean[] accept)
	{
	}

	/**
	 * Receives progress messages from socket creation, protocol setup and the handshake; it does
	 * nothing unless overridden.
	 */
	public void log(String message)
	{
	}

	// host is the name the caller connected to; the server's certificate must be for it.
	public Socket wrapSocket(Socket source, String host, long deadline) throws ClientException
	{
		// Protocols must be set on the socket before the handshake starts; otherwise the socket's
		// default protocols would be negotiated.
		error = null;

		SSLSocket s = createSslSocket(source, host);
		enableProtocols(s);
		performHandshake(s, deadline);

		return s;
	}

	private SSLSocket createSslSocket(Socket source, String host) throws ClientException
	{
		SSLSocket result = null;
		KeyManager[] km = keyManagers;
		TrustManager[] tm = trustManagers;

		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(km, tm, null);

			int port = source.getPort();

			log("Creating SSL socket.");

			// Layers TLS over the already connected socket with autoClose true, so closing the
			// returned socket also closes source.
			result = (SSLSocket)context.getSocketFactory().createSocket(source, host, port, true);
			SSLParameters parameters = result.getSSLParameters();
			// The "HTTPS" algorithm is what makes the socket-based checkServerTrusted in
			// TrustManagerWrapper compare certificate names with host; without it only the chain
			// is verified.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			result.setSSLParameters(parameters);
		} catch (Exception e) {
			if (error == null) error = new ClientException(e);
		}
		if (error != null) throw error;
		return result;
	}

	private void enableProtocols(SSLSocket socket)
	{
		String[] supported = socket.getSupportedProtocols();
		Vector enabled = new Vector();
		// Walks the entries in order. For TLSv1 it first adds every supported "TLSv1." version,
		// then the exact name if supported. With enabledProtocols 192 and supported TLSv1,
		// TLSv1.2, TLSv1.3 and SSLv3, the result is TLSv1.2, TLSv1.3, TLSv1.
		for (int i = 0; i < PROTOCOL_MASKS.length; ++i) {
			if ((enabledProtocols & PROTOCOL_MASKS[i]) == 0)
				continue;
			if (PROTOCOL_NAMES[i].equals("TLSv1")) {
				for (int j = 0; j < supported.length; ++j) {
					if (supported[j].startsWith("TLSv1.") && !enabled.contains(supported[j]))
						enabled.add(supported[j]);
				}
			}
			for (int j = 0; j < supported.length; ++j) {
				if (PROTOCOL_NAMES[i].equals(supported[j])) {
					enabled.add(PROTOCOL_NAMES[i]);
					break;
				}
			}
		}

		log("Enabling requested protocols.");

		socket.setEnabledProtocols((String[])enabled.toArray(new String[enabled.size()]));
	}

	public void performHandshake(Socket source, long deadline) throws ClientException
	{
		error = null;
		SSLSocket socket = (SSLSocket)source;
		try {
			// A one-element array lets the anonymous listener set the flag, and the loop waits on
			// that same object.
			final boolean[] done = {false};
			socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
				public void handshakeCompleted(HandshakeCompletedEvent event)
				{
					done[0] = true;

					synchronized (done) {
						done.notifyAll();
					}
				}
			});

			log("Starting handshake sequence.");

			socket.startHandshake();

			// The listener may run after startHandshake returns, so the loop waits for its flag in
			// one-second slices.
			while (!done[0]) {
				synchronized (done) {
					try {
						// A deadline of 0 means no limit; otherwise waiting ends once the clock
						// passes deadline plus clockOffset. With deadline 10000 and offset 500, it
						// fails after time 10500. Interrupts are ignored and the loop keeps
						// waiting.
						if (deadline != 0 && deadline + clockOffset < System.currentTimeMillis()) {
							throw new ClientException(201);
						}
						done.wait(1000);
					} catch (InterruptedException e) {}
				}
			}

			log("Finishing handshake sequence.");
		} catch (Exception e) {
			// Every failure here, including the deadline's ClientException, is rewrapped with code
			// 13002 and the cause's message.
			if (error == null) error = new ClientException(13002, e.getMessage());
		}
		if (error != null) throw error;
	}

	public ServerSocket createServerSocket(String host, int port, int backlog, boolean wantClientAuth) throws ClientException
	{
		error = null;

		SSLServerSocket ss = createSslServerSocket(host, port, backlog);
		configureClientAuth(ss, wantClientAuth);

		return ss;
	}

	private SSLServerSocket createSslServerSocket(String host, int port, int backlog) throws ClientException
	{
		SSLServerSocket result = null;
		KeyManager[] km = keyManagers;
		TrustManager[] tm = trustManagers;

		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(km, tm, null);
			// A null or empty host binds the listener on all local addresses.
			InetAddress address = host == null || host.length() == 0 ? null : InetAddress.getByName(host);
			result = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(port, backlog, address);
		} catch (Exception e) {
			if (error == null) error = new ClientException(e);
		}
		if (error != null) throw error;
		return result;
	}

	private void configureClientAuth(SSLServerSocket source, boolean wantClientAuth) throws ClientException
	{
		try {
			// need is applied after want, so true makes a client certificate mandatory, while
			// false requests none.
			source.setWantClientAuth(wantClientAuth);
			source.setNeedClientAuth(wantClientAuth);
		} catch (Exception e) {
			if (error == null) error = new ClientException(e);
		}
		if (error != null) throw error;
	}

	public boolean isSsl(java.net.Socket socket)
	{
		return socket instanceof javax.net.ssl.SSLSocket;
	}

	/**
	 * Static accessors that KeyManagerWrapper uses to reach the outer instance's current alias,
	 * store and password.
	 */
	public static String getKeyAlias(SslSocketProvider provider)
	{
		return provider.keyAlias;
	}

	public static KeyStore getKeyStore(SslSocketProvider provider)
	{
		return provider.keyStore;
	}

	public static char[] getKeyPassword(SslSocketProvider provider)
	{
		return provider.keyPassword;
	}

	/**
	 * Applies the system's trust decision, reports it to the hooks with the first certificate's
	 * subject and issuer, and fails only if the hook leaves accept[0] false.
	 */
	class TrustManagerWrapper extends X509ExtendedTrustManager
	{
		private X509ExtendedTrustManager delegate;

		public TrustManagerWrapper(X509ExtendedTrustManager delegate)
		{
			this.delegate = delegate;
		}

		public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
		{
			checkClientTrusted(cert, authType, (Socket)null);
		}

		public void checkClientTrusted(X509Certificate[] cert, String authType, Socket socket) throws CertificateException
		{
			boolean[] accept = {true};
			String description = "Certificate is trusted by the system";
			Exception exception = null;
			try {
				delegate.checkClientTrusted(cert, authType, socket);
			} catch (CertificateException e) {
				exception = e;
				accept[0] = false;
				description = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
			}

			// The first certificate is treated as the peer's own, and only its names go to the
			// hook.
			X509Certificate xcert = cert[0];
			String subject = xcert.getSubjectDN().toString();
			String issuer = xcert.getIssuerDN().toString();

			onClientCertificateChecked(new CertificateChain(cert), subject, issuer, description, accept);

			// A hook that clears accept[0] when the system raised no error produces a fresh
			// exception; a hook that sets it true overrides the system's rejection.
			if (!accept[0])
				throw (exception != null) ? (CertificateException)exception : new CertificateException("Client not trusted by the system");
		}

		public void checkClientTrusted(X509Certificate[] cert, String authType, SSLEngine engine) throws CertificateException
		{
			checkClientTrusted(cert, authType, (Socket)null);
		}

		public void checkServerTrusted(X509Certificate[] cert, String authType, SSLEngine engine) throws CertificateException
		{
			checkServerTrusted(cert, authType, (Socket)null);
		}

		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
		{
			checkServerTrusted(cert, authType, (Socket)null);
		}

		// With the socket, the system also checks that the certificate is for the host it connects to.
		public void checkServerTrusted(X509Certificate[] cert, String authType, Socket socket) throws CertificateException
		{
			// Same flow as the client check, applied to server certificates and reported through
			// onServerCertificateChecked.
			boolean[] accept = {true};
			String description = "Certificate is trusted by the system";
			Exception exception = null;
			try {
				delegate.checkServerTrusted(cert, authType, socket);
			} catch (CertificateException e) {
				exception = e;
				accept[0] = false;
				description = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
			}

			X509Certificate xcert = cert[0];
			String subject = xcert.getSubjectDN().toString();
			String issuer = xcert.getIssuerDN().toString();

			onServerCertificateChecked(new CertificateChain(cert), subject, issuer, description, accept);

			if (!accept[0])
				throw (exception != null) ? (CertificateException)exception : new CertificateException("Server not trusted by the system");
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return delegate.getAcceptedIssuers();
		}
	}

	/**
	 * Chooses local keys from the loaded store by matching keyAlias against certificate subject
	 * names rather than against alias names.
	 */
	class KeyManagerWrapper implements X509KeyManager
	{

		public KeyManagerWrapper()
		{
		}

		private String chooseAlias(String[] keyType)
		{
			try {
				int index;
				String result;

				// Two passes over all requested key types: an exact subject match first, then a
				// substring match. keyAlias "CN=host" matches subject "CN=host" in the first pass;
				// "host" matches "CN=host, O=Org" only in the second. Any exception yields null.
				for (index = 0; index < keyType.length; ++index) {
					result = findAlias(getKeyAlias(SslSocketProvider.this), keyType[index], true);
					if (result != null) return result;
				}

				for (index = 0; index < keyType.length; ++index) {
					result = findAlias(getKeyAlias(SslSocketProvider.this), keyType[index], false);
					if (result != null) return result;
				}
			} catch (Exception ignored) {
			}
			return null;
		}

		private String findAlias(String subject, String keyType, boolean matchSubject) throws Exception
		{
			// Aliases come in the store's enumeration order, so the first matching key entry wins;
			// entries that are not keys, and keys of another algorithm, are skipped.
			Enumeration aliases = getKeyStore(SslSocketProvider.this).aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String)aliases.nextElement();
				if (!getKeyStore(SslSocketProvider.this).isKeyEntry(alias)) continue;

				X509Certificate cert = (X509Certificate)getKeyStore(SslSocketProvider.this).getCertificate(alias);
				if (!cert.getPublicKey().getAlgorithm().equals(keyType)) continue;

				if (matchSubject) {
					if (cert.getSubjectDN().toString().equals(subject)) return alias;
				} else {
					if (cert.getSubjectDN().toString().indexOf(subject) != -1) return alias;
				}
			}
			return null;
		}

		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
		{
			return chooseAlias(keyType);
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
		{
			return chooseAlias(new String[]{keyType});
		}

		public X509Certificate[] getCertificateChain(String alias)
		{
			try {
				// Converts the stored chain to X509Certificate; on failure the error is recorded
				// on the provider and null is returned.
				Certificate[] result = getKeyStore(SslSocketProvider.this).getCertificateChain(alias);
				X509Certificate[] xresult = new X509Certificate[result.length];
				for (int i = 0; i < xresult.length; ++i) {
					xresult[i] = (X509Certificate)result[i];
				}
				return xresult;
			} catch (Exception e) {
				if (error == null) error = new ClientException(e);
			}
			return null;
		}

		public String[] getClientAliases(String keyType, Principal[] issuers)
		{
			return null;
		}

		public PrivateKey getPrivateKey(String alias)
		{
			try {
				// Like loadKeyStore, it tries the provider password first and then none; only the
				// first failure is recorded.
				return (PrivateKey)getKeyStore(SslSocketProvider.this).getKey(alias, getKeyPassword(SslSocketProvider.this));
			} catch (Exception e) {
				try {
					return (PrivateKey)getKeyStore(SslSocketProvider.this).getKey(alias, null);
				} catch (Exception xxx) {
					if (error == null) error = new ClientException(e);
				}
			}
			return null;
		}

		public String[] getServerAliases(String keyType, Principal[] issuers)
		{
			return null;
		}
	}
}
