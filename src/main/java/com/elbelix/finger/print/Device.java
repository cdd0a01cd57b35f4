/*
 * Drives a fingerprint module reached over USB or a serial port through one BaseController, with
 * every command issued by a CmdAction built on that controller. Short commands are synchronized on
 * the Device and return an error code, a boolean, a string or a -1 sentinel. Long operations are
 * posted as task objects to a private HandlerThread, so they run one after another off the
 * caller's thread. Cancellation rests on the cancelled flag and the cancels counter, which cancel,
 * close and SyncTask share. Listener events go through forwarder classes that wrap each event in a
 * runnable posted to the main looper.
 */
package com.elbelix.finger.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing ErrorCode lets every method compare command results against the error constants
 * unqualified.
 */
public final class Device implements ErrorCode {
   public static final int DEVICE_TYPE_USB = 1;
    public static final int DEVICE_TYPE_UART = 2;
    public Device(Context context, int deviceType) {
        // Any type other than DEVICE_TYPE_USB, including unknown values, selects the serial
        // controller with a fixed port name and 115200 baud.
        this(deviceType == DEVICE_TYPE_USB ? new UsbDeviceController(context, 0x2009, 0x7638) : new UartController(context, "/dev/ttySAC1", 115200));
    }
    public Device(Context context, int venderID, int productID) {
        this(new UsbDeviceController(context, venderID, productID));
    }
    public Device(Context context, String serialPortName, int baudrate) {
        this(new UartController(context, serialPortName, baudrate));
    }
    public final int getDeviceType() {
        // USB is the fallback: only a controller that is a UartController and not a
        // UsbDeviceController reports DEVICE_TYPE_UART.
        return !(controller instanceof UsbDeviceController) && controller instanceof UartController ? DEVICE_TYPE_UART : DEVICE_TYPE_USB;
    }
    public static List<Integer> getSerialPortBaundRates() {
        // The list is fixed and does not query the hardware; Arrays.asList returns a fixed-size
        // list, so add or remove on it throws UnsupportedOperationException.
        return Arrays.asList(
           9600,
           19200,
           38400,
            57600,
            115200,
            230400,
            460800,
            921600
        );
    }
    public static List<String> getSerialPortNams() {

      // Any exception from the port listing gives an empty list instead of propagating to the
      // caller.
      try{
            return android_serialport_api.b.a();
        }catch (Exception e){
            return new ArrayList<>(1);
        }
    }
    /**
     * Every public constructor ends here. Each Device starts its own HandlerThread, so posted
     * tasks run on that thread in posting order until destory quits the looper. Both byte buffers
     * hold 0x19000, that is 102400, bytes.
     */
    private Device(BaseController controller) {
        this.controller = controller;
        this.commands = new CmdAction(controller);
        final HandlerThread thread = new HandlerThread("FPDevice-Thread");
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new Handler(this.looper);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.dataBuffer = new byte[0x19000];
        this.scratchBuffer = new byte[0x19000];
    }
    // Polls for a fingerprint image until one is captured, the connection fails or the operation is cancelled.
    static int captureImage(Device device) {
        int result = 0;
        // Any result other than success or a connection error just polls again, so the loop runs
        // until an image is captured, the link fails or a cancel arrives.
        while (!device.cancelled) {
            result = device.commands.getBitmap2();
            if (result == ERR_CONNECTION || result == ERR_SUCCESS) {
                return result;
            }
        }
        // The loop only ends through cancelled, so this yields ERR_FP_CANCEL, including when the
        // flag was already set before the first poll.
        if (device.cancelled) {
            result = ERR_FP_CANCEL;
        }
        return result;
    }
    public final void open(OnConnectionListener listener) {
        // The outcome is reported only through the listener; this method returns nothing.
        this.controller.scan(listener);
    }
    public final void cancel() {
        // The flag stops a loop that is already running, and bumping the counter makes tasks
        // posted before this call start as cancelled, while tasks posted later start uncancelled.
        this.cancelled = true;
        this.cancels++;
    }
    public final boolean close() {
        this.cancelled = true;
        this.cancels++;
        // Clearing the cache makes the next getMaxCount query device info again instead of reusing
        // the old capacity.
        this.cachedMaxCount = 0;
        return this.controller.disconnect();
    }
    public final boolean isOpend() {
        return this.controller.isConnected();
    }
    public final void destory() {
        // close runs first so a task still running sees cancelled before the looper stops;
        // Looper.quit discards messages that are still queued.
        this.close();
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
        }
    }
    public final synchronized boolean connectionTest() {
        return commands.testConnection2() == ERR_SUCCESS;
    }
    public final synchronized boolean setModuleSn(String moduleSn) {
        return commands.setModuleSn2(moduleSn) == ERR_SUCCESS;
    }
    public final synchronized boolean detectFinger() {
        final int[] flagGetter = new int[1];
        // True only when the command succeeds and the flag it fills equals 1; any other flag value
        // gives false.
        return this.commands.detectFinger2(flagGetter) == ERR_SUCCESS && flagGetter[0] == 0x01;
    }
    public final synchronized boolean getBitmap() {
        return commands.getBitmap2() == ERR_SUCCESS;
    }
    public final synchronized int upLoadBitmap(int bufferID, byte[] buffer, int[] widthGetter, int[] heightGetter) {
        return commands.upLoadBitmap2(bufferID, buffer, widthGetter, heightGetter, null);
    }
    public final synchronized int downLoadBitmap(byte[] buffer, int imageWidth, int imageHeight) {
        Log.d("CmdAction", "downLoadBitmap(); cmd: " + String.format("0x%02x", commands.cmdDownLoadBitmap));
        return 0;
    }
    public final synchronized int generate(int bufferID) {
        return commands.generate2(bufferID);
    }
    public final synchronized int upChar(int bufferID, byte[] buffer) {
        return commands.upChar2(bufferID, buffer);
    }
    public final synchronized int downChar(int bufferID, byte[] buffer) {
        return commands.downChar2(bufferID, buffer);
    }
    public final synchronized int storeChar(int bufferID, int idTemp, int[] idTempGetter) {
        // storeChar2 takes the template id first and the buffer id second, the reverse of this
        // method's parameters; loadChar and verify swap their arguments the same way.
        return commands.storeChar2(idTemp, bufferID, idTempGetter);
    }
    public final synchronized int loadChar(int bufferID, int idTemp) {
        return commands.loadChar2(idTemp, bufferID);
    }
    public final synchronized boolean removeId(int idTemp) {
        // Passing idTemp as both ends of the range deletes exactly one slot.
        return commands.deleteChar2(idTemp, idTemp) == ERR_SUCCESS;
    }
    public final synchronized boolean removeAll() {
        // The range runs from 1 to getMaxCount, which may send an extra device-info command when
        // no capacity is cached.
        return commands.deleteChar2(0x01, this.getMaxCount()) == ERR_SUCCESS;
    }
    public final synchronized int match(int bufferID1, int bufferID2) {
        return commands.match2(bufferID1, bufferID2);
    }
    public final synchronized int search(int bufferID, int idTemp, int startID, int[] idTempGetter, int[] scoreGetter) {
        return commands.search2(bufferID, idTemp, startID, idTempGetter, scoreGetter);
    }
    public final synchronized int verify(int bufferID, int idTemp, int[] scoreGetter) {
        return commands.verify2(idTemp, bufferID, scoreGetter);
    }
    public final synchronized int merge(int bufferID1, int bufferID2) {
        return commands.merge2(bufferID1, bufferID2);
    }
    public final synchronized int getBrokenIds(int startID, int endID, int[] intBuffer, int[] bufferSize) {
        return commands.getBrokenIds2(startID, endID, intBuffer, bufferSize);
    }
    public final synchronized int getEmptyId(int startID, int endID) {
        final int[] intBuffer = new int[1];
        // 0xFFFFFFFF is -1 as an int. getEmptyId, getStatus, getCount and getParam all return it
        // on failure, so a real value of -1 looks the same as a failure.
        return commands.getEmptyId2(startID, endID, intBuffer) == ERR_SUCCESS ? intBuffer[0] : 0xFFFFFFFF;
    }
    public final synchronized int getStatus(int idTemp) {
        final int[] statusGetter = new int[1];
        return commands.getStatus2(idTemp, statusGetter) == ERR_SUCCESS ? statusGetter[0] : 0xFFFFFFFF;
    }
    public final synchronized int getCount() {
        final int[] countGetter = new int[1];
        // The count query is bounded by the capacity from getMaxCount.
        return commands.getEnrollCount2(this.getMaxCount(), countGetter) == ERR_SUCCESS ? countGetter[0] : 0xFFFFFFFF;
    }
    public final synchronized int getParam(int index) {
        final int[] valueGetter = new int[1];
        return commands.getParam2(index, valueGetter) == ERR_SUCCESS ? valueGetter[0] : 0xFFFFFFFF;
    }
    public final synchronized boolean setParam(int index, int value) {
        return commands.setParam2(index, value) == ERR_SUCCESS;
    }
    public final synchronized boolean sledCtrl(int sledCtrl) {
        return commands.sledCtrl2(sledCtrl) == ERR_SUCCESS;
    }
    public final synchronized void recvBitmap(final OnRecvBitmapListener listener) {
        // Checking here makes a null listener fail on the caller's thread instead of inside the
        // background task; the other async methods check the same way.
        if (listener == null) {
            throw new NullPointerException();
        }
        // Returns at once; the task runs later on FPDevice-Thread, after every task posted before
        // it.
        this.handler.post(new RecvBitmapTask(this, listener));
    }
    public final synchronized void getChar(int idTemp, OnRecvCharListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.handler.post(new RecvCharTask(this, listener, idTemp));
    }
    public final synchronized void setChar(byte[] template, OnSaveCharListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.handler.post(new SaveCharTask(this, listener, template));
    }
    public final synchronized void identify(boolean showBitmap, OnVerifyListener callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        this.handler.post(new VerifyTask(this, callback, showBitmap));
    }
    public final synchronized void verify(int idTemp, boolean showBitmap, OnVerifyListener callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        this.handler.post(new VerifyByIndexTask(this, callback, idTemp, showBitmap));
    }
    public final synchronized void matchEx(int idTemp, byte[] template, boolean showBitmap, OnMatchExListener callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        this.handler.post(new MatchTask(this, callback, idTemp, template, showBitmap));
    }
    public final synchronized void enroll(boolean showBitmap, OnEnrollListener callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        this.handler.post(new EnrollTask(this, callback, showBitmap));
    }
    public final synchronized String getDeviceInfo() {
        final String[] strInfo = new String[1];
        // Failure gives an empty string, not null; getModuleSn and getIdNote follow the same rule.
        return commands.getDeviceInfo2(strInfo) == ERR_SUCCESS ? strInfo[0] : "";
    }

    public final synchronized String getModuleSn() {
        final String[] sn = new String[1];
        return commands.getModuleSn2(sn) == ERR_SUCCESS ? sn[0] : "";
    }

    public final synchronized boolean setIdNote(int idTemp, String idNote) {
        return commands.setIdNote2(idTemp, idNote) == ERR_SUCCESS;
    }
    public final synchronized String getIdNote(int idTemp) {
        final String[] idNote = new String[1];
        return commands.getIdNote2(idTemp, idNote) == ERR_SUCCESS ? idNote[0] : "";
    }
    public final synchronized int getMaxCount() {
        // Only a positive parsed value is cached, so after a failed parse each call queries the
        // device again.
        if (cachedMaxCount > 0) {
            return cachedMaxCount;
        } else {
            final String[] strInfo = new String[1];
            if (commands.getDeviceInfo2(strInfo) == ERR_SUCCESS && !TextUtils.isEmpty(strInfo[0])) {
                // The capacity is the text between the first "(" and the first "fp)". For
                // "ABC(3000fp)", start is 3 and end is 8, so substring(4, 8) gives "3000" and 3000
                // is cached.
                final int start = strInfo[0].indexOf("(");
                final int end = strInfo[0].indexOf("fp)");
                if (start >= 0 && end > 0 && end > start) {
                    // Non-numeric text between the markers throws NumberFormatException, which is
                    // swallowed so the default applies.
                    try {
                        return cachedMaxCount = Integer.valueOf(strInfo[0].substring(start + 1, end));
                    } catch (Exception ignored) {}
                }
            }
            // The default is not cached, so the next call asks the device again.
            return DEFAULT_MAX_COUNT;
        }
    }
    private BaseController controller;
    CmdAction commands;
    private Handler handler;
    private Handler mainHandler;
    private Looper looper;
    private final String TAG = "Device";
    /**
     * Both buffers are allocated once per Device and reused, not allocated per call.
     */
    byte[] dataBuffer;
    byte[] scratchBuffer;
    /**
     * Volatile so that a cancel from the caller's thread becomes visible to a loop polling on the
     * handler thread.
     */
    volatile boolean cancelled = false;
    /**
     * Incremented by every cancel and close; SyncTask compares it with the value it captured when
     * it was created.
     */
    private volatile int cancels = 0;
    private final int DEFAULT_MAX_COUNT = 1700;
    private int cachedMaxCount = 0;
    /**
     * Static, so task bodies from every Device instance are serialized, not just those of one
     * device.
     */
    private static Object LOCK = new Object();

    /**
     * UartController.scan calls these directly on the thread that called open, not through the
     * main handler.
     */
    public interface OnConnectionListener {
        void onNotFound();
        void onDisConnected();
        void onPermissionDenied();
        void onConnected();
    }

    abstract class SyncTask implements Runnable {
        // A cancel or close after the task was posted cancels it too.
        private final int cancelsAtPost = Device.this.cancels;
        public abstract void execute();
        @Override
        public final void run() {
            synchronized(LOCK) {
                // The flag is recomputed for each task, so an earlier cancel that this task didn't
                // see doesn't stop it.
                Device.this.cancelled = cancelsAtPost != Device.this.cancels;
                this.execute();
                // The flag stays set after the task, so captureImage called outside a task returns
                // ERR_FP_CANCEL at once until the next task resets it.
                Device.this.cancelled = true;
            }
        }
    }

    interface OnSimpleListener {
        void onFailed(int errorCode);


    }

    interface OnBaseListener extends OnSimpleListener {
        void onBitmapProgress(int total, int progress, int percent);

        void onBitmap(Bitmap other);




    }


    /**
     * Wraps a user listener. onFailed posts a FailedRunnable carrying this forwarder, so the
     * runnable can reach the wrapped listener through the listener field.
     */
    abstract class FailedForwarder implements OnSimpleListener {
        public FailedForwarder(OnSimpleListener listener) {
            this.listener = listener;
        }
        protected OnSimpleListener listener;
        @Override
        public void onFailed(int errorCode) {
            Device.this.mainHandler.post(new FailedRunnable(this, errorCode));
        }
    }

    /**
     * Adds the bitmap and progress events, each posted to the main looper the same way as
     * failures.
     */
    abstract class BaseListenerForwarder extends FailedForwarder implements OnBaseListener {
        public BaseListenerForwarder(OnBaseListener listener) {
            super(listener);
        }
        @Override
        public void onBitmap(Bitmap bitmap) {
            Device.this.mainHandler.post(new BitmapRunnable(this, bitmap));
        }
        @Override
        public void onBitmapProgress(int total, int progress, int percent) {
            Device.this.mainHandler.post(new BitmapProgressRunnable(this, total, progress, percent));
        }
    }

    public interface OnMatchExListener extends OnRecvBitmapListener {
        void onMatchSuccess(int idTemp);


    }

    /**
     * Extends RecvBitmapForwarder, so a match also forwards the receive start and end, bitmap and
     * progress events besides its success.
     */
    final class MatchExForwarder extends RecvBitmapForwarder implements OnMatchExListener {
        public MatchExForwarder(OnMatchExListener listener) {
            super(listener);
        }
        @Override
        public final void onMatchSuccess(int idTemp) {
            Device.this.mainHandler.post(new MatchSuccessRunnable(this, idTemp));
        }
    }

    public interface OnSaveCharListener extends OnSimpleListener {
        void onSaveCharSuccess(int idTemp);


    }

    final class SaveCharForwarder extends FailedForwarder implements OnSaveCharListener {
        public SaveCharForwarder(OnSaveCharListener listener) {
            super(listener);
        }
        @Override
        public final void onSaveCharSuccess(int idTemp) {
            Device.this.mainHandler.post(new SaveCharSuccessRunnable(this, idTemp));
        }
    }

    public interface OnRecvCharListener extends OnSimpleListener {
        void onRecvChar(int idTemp, byte[] template);


    }

    final class RecvCharForwarder extends FailedForwarder implements OnRecvCharListener {
        public RecvCharForwarder(OnRecvCharListener listener) {
            super(listener);
        }
        @Override
        public final void onRecvChar(int idTemp, byte[] template) {
            Device.this.mainHandler.post(new RecvCharRunnable(this, idTemp, template));
        }
    }

    public interface OnRecvBitmapListener extends OnBaseListener {
        void onStartRecv();
        void onEndRecv();


    }

    /**
     * Left non-final because MatchExForwarder extends it.
     */
    class RecvBitmapForwarder extends BaseListenerForwarder implements OnRecvBitmapListener {
        public RecvBitmapForwarder(OnRecvBitmapListener listener) {
            super(listener);
        }
        @Override
        public void onStartRecv() {
            Device.this.mainHandler.post(new StartRecvRunnable(this));
        }
        @Override
        public void onEndRecv() {
            Device.this.mainHandler.post(new EndRecvRunnable(this));
        }
    }

    public interface OnVerifyListener extends OnBaseListener {
        void onVerifySuccess(int idTemp, boolean overwritten, int score);
        void onStartVerify(int idtemp);
        void onEndVerify(int errorCode);



    }

    /**
     * Success is delivered through VerifySuccessTask, which casts the stored listener back to
     * OnVerifyListener.
     */
    final class VerifyForwarder extends BaseListenerForwarder implements OnVerifyListener {
        public VerifyForwarder(OnVerifyListener listener) {
            super(listener);
        }
        @Override
        public final void onVerifySuccess(int idTemp, boolean overwritten, int score) {
            Device.this.mainHandler.post(new VerifySuccessTask(this, idTemp, overwritten, score));
        }
        @Override
        public final void onStartVerify(int idTemp) {
            Device.this.mainHandler.post(new StartVerifyRunnable(this, idTemp));
        }
        @Override
        public final void onEndVerify(int errorCode) {
            Device.this.mainHandler.post(new EndVerifyRunnable(this, errorCode));
        }
    }

    public interface OnEnrollListener extends OnBaseListener {
        void onEnrollStep(int enrollCount, int index, boolean overwritten);
        void onEnrollFinished(int currentCount);



    }

    final class EnrollForwarder extends BaseListenerForwarder implements OnEnrollListener {
        public EnrollForwarder(OnEnrollListener listener) {
            super(listener);
        }
        @Override
        public final void onEnrollStep(int stepDone, int enrollCount, boolean overwritten) {
            Device.this.mainHandler.post(new EnrollStepRunnable(this, stepDone, enrollCount, overwritten));
        }
        @Override
        public final void onEnrollFinished(int currentCount) {
            Device.this.mainHandler.post(new EnrollFinishedRunnable(this, currentCount));
        }
    }
}
