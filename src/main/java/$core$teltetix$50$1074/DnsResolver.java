/*
 * Runs reverse and forward DNS lookups on background threads, up to 1000 at once, with each lookup
 * held in a slot of a fixed array. startLookup claims a free slot under the shared lock and starts
 * a LookupThread. When that thread finishes, it stores its result in the public hostName, address
 * or aliases fields, frees its slot and reports through the LookupEventListener, using the slot
 * index as the request id. The lock passed to the constructor guards this shared state. A
 * cancelled thread still runs to the end, but its result is dropped.
 */
package $core$teltetix$50$1074;

import java.io.IOException;
import java.net.InetAddress;

public class DnsResolver extends ClientBase {
	private int nextSlot = 0;
	public int activeLookups = 0;
	public LookupThread[] threads = new LookupThread[1000];
	public String hostName = "";
	public String address = "";
	public String aliases = "";
	private LookupEventListener listener = null;

	public DnsResolver(Object value, Object lock) {
		super(lock);

		if (value instanceof LookupEventListener)
			listener = (LookupEventListener)value;
	}

	/**
	 * Starts a reverse lookup and returns hostName at once, without waiting for the thread started
	 * here, so the value is whatever hostName held at the moment of the call (empty at first).
	 */
	public String lookupHostName(String address) throws ClientException {
		this.startHostNameLookup(address);
		return this.hostName;
	}

	public String lookupAddress(String host) throws ClientException {
		this.startAddressLookup(host);
		return this.address;
	}

	private void startLookup(String address, int type) throws ClientException
	{
		synchronized (lock) {
			// With all 1000 slots in use the scan below could never find a free one, so the
			// request is refused with code 131.
			if (activeLookups == 1000) {
				throw new ClientException(131);
			}

			// Get the first available thread/slot
			int n = nextSlot;
			while (threads[n] != null) {
				n++;
				if (n == 1000)
					n = 0;
			}
			nextSlot = n;

			activeLookups++;
			// The slot index becomes the request id that onRequestComplete reports for this
			// lookup.
			threads[nextSlot] = new LookupThread(address, type, nextSlot);
			threads[nextSlot].start();
		}
	}

	public void startHostNameLookup(String address) throws ClientException
	{
		startLookup(address, 1);
	}

	public String getAddress() {
		synchronized (lock) {
			return address;
		}
	}

	public String getDomain() {
		return "";
	}

	public void startAddressLookup(String host) throws ClientException
	{
		startLookup(host, 2);
	}

	public String getHostName() {
		synchronized (lock) {
			return hostName;
		}
	}

	public String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException ex) {}
		return "";
	}

	public String getAliases() {
		synchronized (lock) {
			return aliases;
		}
	}

	/**
	 * Setting the DNS server, port or key always fails with code 702, and the matching getters
	 * return fixed empty or zero values.
	 */
	public void setDnsServer(String value) throws ClientException {
		throw new ClientException(702);
	}

	/**
	 * Example: with 5 active and value 2, slots after nextSlot are visited in wrap-around order
	 * and the first 3 occupied ones are cancelled and freed; a negative value is treated as 0,
	 * which cancels all of them.
	 */
	public void setActiveLookups(int value) {
		if (value < 0)
			value = 0;

		synchronized (lock) {
			// Cancel lookups after the last used slot until at most value remain
			int n = nextSlot;
			while (activeLookups > value) {
				n++;
				if (n == 1000)
					n = 0;
				if (threads[n] != null) {
					threads[n].cancel();
					threads[n] = null;
					activeLookups--;
				}
			}
		}
	}

	public int getActiveLookups()  {
		synchronized (lock) {
			return activeLookups;
		}
	}

	public int getNextSlot()  {
		synchronized (lock) {
			return nextSlot;
		}
	}


	public String getDnsServer()  {
		return "";
	}

	public String getDnsDomain()  {
		return "";
	}

	public void setDnsPort(int value) throws ClientException  {
		throw new ClientException(702);
	}

	public int getDnsPort()  {
		return 0;
	}

	public void setDnsKey(String value) throws ClientException {
		throw new ClientException(702);
	}

	public String getDnsKey()  {
		return "";
	}

	public void onError(ClientException ex)  {
		if (listener != null) {
			if (ex == null) {
				listener.fireError(0, "OK");
			} else {
				listener.fireError(ex.getCode(), ex.getMessage());
			}
		}
	}

	public void onRequestComplete(int requestId, ClientException ex)  {
		if (listener != null) {
			if (ex == null) {
				listener.fireRequestComplete(requestId, 0, "OK");
			} else {
				listener.fireRequestComplete(requestId, ex.getCode(), ex.getMessage());
			}
		}
	}

	public void waitForResult() throws ClientException
	{
		synchronized (lock) {
			try {
				lock.wait(50);
			} catch (InterruptedException ex) {}
		}
	}
	/**
	 * Performs one lookup; type 1 is reverse (address to name) from startHostNameLookup, type 2 is
	 * forward (name to addresses) from startAddressLookup.
	 */
	class LookupThread extends Thread {
		private boolean active = true;
		private String address;
		private int type;
		private int slot;
		private final DnsResolver owner;

		public LookupThread(String address, int type, int slot) {
			owner = DnsResolver.this;
			this.address = address;
			this.type = type;
			this.slot = slot;
		}

		public void cancel()  {
			this.active = false;
		}

		public void run() {
			ClientException ex = null;

			switch (this.type)
			{
				case 1:
				{
					// Reverse lookup
					String s = "";
					try  {
						InetAddress inetAddress = InetAddress.getByName(this.address);
						s = inetAddress.getHostName();
					} catch (IOException exc)  {
						ex = new ClientException(exc);
					}

					// Lock and notify event
					synchronized (owner.lock) {
						// setActiveLookups already freed and counted down a cancelled thread's
						// slot, so its result is dropped here rather than freeing the slot twice.
						if (this.active) {
							// On failure s is still empty, so a failed lookup clears hostName
							// before onError and onRequestComplete fire.
							owner.hostName = s;
							owner.activeLookups--;
							owner.threads[this.slot] = null;

							if (ex != null) {
								owner.onError(ex);
							}
							owner.onRequestComplete(this.slot, ex);
						}
					}
					break;
				}
				case 2:
				{
					// address lookup
					String addr = "";
					String aliases = "";

					try {
						InetAddress[] allByName = InetAddress.getAllByName(this.address);
						int count = allByName.length;
						StringBuffer sb = new StringBuffer();
						// The first address becomes address and the rest go to aliases, each
						// followed by a space; e.g. three results a, b, c give address a and
						// aliases "b c ".
						for (int i = 1; i < count; i++) {
							sb.append(allByName[i].getHostAddress()).append(" ");
						}
						aliases = sb.toString();

						addr = count > 0 ? allByName[0].getHostAddress() : "";
					} catch (IOException exc) {
						ex = new ClientException(exc);
					}

					// Lock and notify event
					synchronized (owner.lock) {
						if (this.active) {
							owner.address = addr;
							owner.aliases = aliases;
							owner.activeLookups--;
							owner.threads[this.slot] = null;
							if (ex != null) {
								owner.onError(ex);
							}
							owner.onRequestComplete(this.slot, ex);
						}
					}
					break;
				}
			}
		}
	}
}
