package $core$teltetix$50$1074;

import java.util.Date;

/**
 * Time-protocol client. Sends a request to port 37 and turns the 32-bit reply into GMT and local
 * time strings.
 */
public class TimeClient extends NetworkClient {
    public int state = 0;
    public String gmtTime = "";
    public String localTime = "";
    private long startTime;
    private ErrorListener listener;

    public TimeClient(Object listener, Object lock) {
        super(listener, lock);

        // The first constructor argument doubles as the event sink when it implements
        // ErrorListener.
        if (listener instanceof ErrorListener) {
            this.listener = (ErrorListener) listener;
        }

        // Setting the default port and host cannot be reported from a constructor, so errors are
        // dropped.
        try {
            setRemotePort(37);
            setRemoteHost("clock.psu.edu");
        } catch (ClientException ex) {
        }
    }

    public void syncFast() throws ClientException {
        sync(2);
    }

    public void syncSlow() throws ClientException {
        sync(1);
    }

    private void resetTimes() throws ClientException {
        localTime = "";
        gmtTime = "";
        startTime = (timeoutSeconds == 0) ? 0 : System.currentTimeMillis();
    }

    private void stopSync() {
        try {
            setActive(false);
        } catch (ClientException ex) {
        }
        synchronized (lock) {
            localTime = "";
            gmtTime = "";
            // A sync waiting for its reply sees state 0 and returns.
            state = 0;
            lock.notifyAll();
        }
    }

    public void sync(int mode) throws ClientException {
        doSync(mode);
    }

    private void doSync(int mode) throws ClientException {
        // Mode 0 cancels a sync in progress instead of starting one.
        if (mode == 0) {
            stopSync();
            return;
        }

        synchronized (lock) {
            // Only one sync may run at a time. A second call while state is set fails with 174.
            if (state != 0) {
                throw new ClientException(174);
            }
            resetTimes();
            state = mode;
        }

        try {
            setActive(true);
            send(ByteCodec.encodeDefault("time?"));
            synchronized (lock) {
                // the reply is handled in onDatagram, which fills in the times
                while (gmtTime.length() == 0 && state != 0) {
                    // Blocks until onDatagram fills gmtTime, sync(0) cancels, or waitFor gives up
                    // based on startTime.
                    waitUntil(startTime);
                }
            }
        } finally {
            // Runs on success, timeout and error alike, so the next sync is never blocked by a
            // stale state.
            synchronized (lock) {
                state = 0;
            }
            setActive(false);
        }
    }

    public int getTimePort() {
        return remotePort;
    }

    public void setTimePort(int setGPort) throws ClientException {
        setRemotePort(setGPort);
    }

    public String getTimeServer() {
        return remoteHost;
    }

    public void setTimeServer(String setLHost) throws ClientException {
        setRemoteHost(setLHost);
    }

    public void reportError(ClientException ex) {
        if (listener != null) {
            listener.fireError(ex.getCode(), ex.getMessage());
        }
    }

    public void onDatagram(byte[] bytes, String sourceAddress, int sourcePort) {
        // a reply carries a 32-bit value; anything shorter is not a time reply
        if ((bytes == null) || (bytes.length < 4)) {
            return;
        }

        try {
            // Only one reply is expected, so the client stops listening before decoding it.
            setActive(false);
        } catch (ClientException ex) {
        }

        long timeValue;

        // compose time value from 32-bit unsigned number
        timeValue = ((bytes[0] & 0xffl) << 24);
        timeValue += ((bytes[1] & 0xffl) << 16);
        timeValue += ((bytes[2] & 0xffl) << 8);
        timeValue += (bytes[3] & 0xffl);

        // the time protocol counts seconds since 1900, Date counts milliseconds since 1970
        Date d = new Date((timeValue * 1000) - 2208988800000L);
        gmtTime = d.toGMTString();
        localTime = d.toString();
    }
}
