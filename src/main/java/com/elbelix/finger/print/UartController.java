/*
 * Talks to the module through a serial-port object built from a port name and baud rate, moving
 * data in chunks of the inherited bufferSize through the inherited buffer. Reads and writes both
 * hold the inherited lock, so they never interleave on that shared buffer. The packet headers
 * given to read2 and write2 are ignored, and only the payload bytes are transferred. scan reports
 * the outcome through Device.OnConnectionListener.
 */
package com.elbelix.finger.print;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.security.InvalidParameterException;

public final class UartController extends BaseController {
    private final String TAG = "UartController";
    public UartController(Context context, String serialPortName, int baudrate) {
        super(context);
        serialPort = new android_serialport_api.a(serialPortName, baudrate);
    }
    @Override
    public final void scan(Device.OnConnectionListener listener) {
        this.connectionListener = listener;
        // Nothing is tried and no callback fires when serialPort is null or serialPort.c() returns
        // true.
        if (serialPort != null && !serialPort.c()) {
            try {

                serialPort.a();

                if (listener != null) {
                    listener.onConnected();
                }
            } catch (InvalidParameterException e) {
                if (listener != null) {
                    listener.onNotFound();
                }
            } catch (SecurityException e) {
                if (listener != null) {
                    listener.onPermissionDenied();
                }
            } catch (Resources.NotFoundException notFoundException) {
                if (listener != null) {
                    listener.onNotFound();
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onPermissionDenied();
                }
            }
        }
    }
    @Override
    public final boolean isConnected() {
        return this.serialPort.c();
    }
    @Override
    public final boolean read2(byte[] packetHeader, byte[] buffer, int size) {
        return this.readData(buffer, size);
    }
    @Override
    public final boolean write2(byte[] packetHeader, byte[] buffer, int size) {
        return this.writeData(buffer, size);
    }
    @Override
    public final boolean disconnect() {
        // Returns true when there is no port object, and false only when the close call throws.
        boolean result = true;
        if (this.serialPort != null) {
            try {
                serialPort.b();
            }
            catch (Exception e) {
                result = false;
            }
        }
        return result;
    }
    private boolean writeData(byte[] buffer, int size) {
        synchronized (lock) {
            // If bufferSize were 64, a size of 150 would send two 64-byte chunks, then the 22
            // bytes that remain, starting at offset 128.
            final int count = size / bufferSize;
            final int remainder = size % bufferSize;
            int i = 0;
            while (i < count) {
                System.arraycopy(buffer, i * bufferSize, this.buffer, 0, bufferSize);
                // Returns at the first failed chunk, after the earlier chunks have already gone
                // out.
                if (!serialPort.a(this.buffer, bufferSize)) {
                    return false;
                }
                ++i;
            }
            if (remainder > 0) {
                System.arraycopy(buffer, i * bufferSize, this.buffer, 0, remainder);
                if (!serialPort.a(this.buffer, remainder)) {
                    return false;
                }
            }
            return true;
        }
    }
    private boolean readData(byte[] buffer, int size) {
        synchronized (lock) {
            final int count = size / bufferSize;
            final int remainder = size % bufferSize;
            int i = 0;
            while (i < count) {
                // Each chunk is read into the shared buffer and then copied to offset i *
                // bufferSize in the caller's array.
                if (!serialPort.b(this.buffer, bufferSize)) {
                    return false;
                }
                System.arraycopy(this.buffer, 0, buffer, i * bufferSize, bufferSize);
                ++i;
            }
            if (remainder > 0) {
                if (!serialPort.b(this.buffer, remainder)) {
                    return false;
                }
                // The remainder lands after the last full chunk, at offset count * bufferSize.
                System.arraycopy(this.buffer, 0, buffer, i * bufferSize, remainder);
            }
            return true;
        }
    }
    private android_serialport_api.a serialPort;
}
