/*
 * Abstract transport for a fingerprint reader. Subclasses implement scan, disconnect, and the
 * command-plus-data exchanges write2 and read2. The base class holds the application context, a
 * 512-byte transfer buffer, the connected flag and the listener that is told about connection
 * events.
 */
package com.elbelix.finger.print;

import android.content.Context;

public abstract
class BaseController {
    private final String logTag = "Controller";
    /**
     * This lock is static, so it serializes transfers across every controller instance, not only
     * within one.
     */
    protected static Object lock = new Object();

    protected final int bufferSize = 512;
    protected Context context;
    protected byte[] buffer;

    protected boolean connected = false;
    protected Device.OnConnectionListener connectionListener;

    public abstract boolean read2(byte[] scuBuf, byte[] recvBuf, int size);

    public BaseController(Context context) {
        // The application context is kept instead of the caller's, so the controller does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        buffer = new byte[bufferSize];
    }

    public abstract void scan(Device.OnConnectionListener listener);

    public boolean isConnected() { return connected; }

    public abstract boolean write2(byte[] scuBuf, byte[] packet, int size);

    public abstract boolean disconnect();
}
