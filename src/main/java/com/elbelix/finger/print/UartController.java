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
        boolean result = false;
        synchronized (lock) {
            final int count = size / 0x200;
            final int remainder = size % 0x200;
            int i = 0;
            while (i < count) {
                System.arraycopy(buffer, i * 0x200, this.buffer, 0, 0x200);
                if (!serialPort.a(this.buffer, 0x200)) {
                    return result;
                }
                ++i;
            }
            if (remainder > 0) {
                System.arraycopy(buffer, i * 0x200, this.buffer, 0, remainder);
                if (!serialPort.a(this.buffer, remainder)) {
                    return result;
                }
            }
            return true;
        }
    }
    private boolean readData(byte[] buffer, int size) {
        boolean result = false;
        synchronized (lock) {
            final int count = size / 0x200;
            final int remainder = size % 0x200;
            int i = 0;
            while (i < count) {
                if (!serialPort.b(this.buffer, 0x200)) {
                    return result;
                }
                System.arraycopy(this.buffer, 0, buffer, i * 0x200, 0x200);
                ++i;
            }
            if (remainder > 0) {
                if (!serialPort.b(this.buffer, remainder)) {
                    return result;
                }
                System.arraycopy(this.buffer, 0, buffer, i * 0x200, remainder);
            }
            return true;
        }
    }
    private android_serialport_api.a serialPort;
}
