/*
 * Drives a fingerprint sensor over a serial port by sending command packets and reading
 * acknowledgement and data packets, each framed and summed by packet and receive. Every public job
 * is posted to this handler's looper, so jobs run one after another. Results go to the handler
 * given at construction, or to the empty and calibration listeners. command leaves the last
 * acknowledgement's payload in ack, which firstFreePage and validate2 read right after the call
 * that filled it. Enrolment captures into buffers 1 and 2 and merges them, and validation captures
 * into buffer 1.
 */
package dk.caltato.chinese.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import android_serialport_api_2.SerialPortManager;

import com.elbelix.finger.print.ImageUtils;

import java.io.ByteArrayOutputStream;

/**
 * Driver of the A370 kiosk's fingerprint sensor (the AS608/R30x "PS_" command set) over SerialPortManager.
 * Each call runs on the given looper and reports to the given handler with the ApiModule message codes.
 */
public class AsyncFingerprint extends Handler {

	public interface OnEmptyListener {
		void onEmptySuccess();

		void onEmptyFail();
	}

	public interface OnCalibrationListener {
		void onCalibrationSuccess();

		void onCalibrationFail();
	}

	public static final int SMALL_SENSOR = 40044;

	private static final int PS_GetImage = 0x01;
	private static final int PS_GenChar = 0x02;
	private static final int PS_Match = 0x03;
	private static final int PS_Search = 0x04;
	private static final int PS_RegModel = 0x05;
	private static final int PS_StoreChar = 0x06;
	private static final int PS_UpChar = 0x08;
	private static final int PS_DownChar = 0x09;
	private static final int PS_UpImage = 0x0A;
	private static final int PS_Empty = 0x0D;
	private static final int PS_ReadIndexTable = 0x1F;
	private static final int PS_Calibration = 0x40;

	private static final int PID_COMMAND = 0x01;
	private static final int PID_DATA = 0x02;
	private static final int PID_ACK = 0x07;
	private static final int PID_END_DATA = 0x08;

	private static final int OK = 0x00;
	private static final int NO_FINGER = 0x02;
	/**
	 * Largest payload sendData puts in one data packet; 300 bytes go as 128, 128 and 44.
	 */
	private static final int DATA_PACKET_SIZE = 128;
	// the first index table page: pages 0 to 255
	private static final int PAGE_COUNT = 256;

	private final Handler mHandler;
	private final SerialPortManager mPort = SerialPortManager.getInstance();
	/**
	 * Volatile so a setStop made on another thread is seen by the wait loop in capture.
	 */
	private volatile boolean stop;
	private int imageWidth = 256;
	private int imageHeight = 288;
	/**
	 * Payload of the last acknowledgement, confirmation code first; null after a failed command.
	 */
	private byte[] ack;
	private OnEmptyListener onEmptyListener;
	private OnCalibrationListener onCalibrationListener;

	public AsyncFingerprint(Looper looper, Handler handler) {
		super(looper);
		mHandler = handler;
	}

	public void setOnEmptyListener(OnEmptyListener listener) {
		onEmptyListener = listener;
	}

	public void setOnCalibrationListener(OnCalibrationListener listener) {
		onCalibrationListener = listener;
	}

	/** The sensor type sets the image size: the small sensor's images are 192 x 192, the others' 256 x 288. */
	public void setFingerprintType(int type) {
		imageWidth = type == SMALL_SENSOR ? 192 : 256;
		imageHeight = type == SMALL_SENSOR ? 192 : 288;
	}

	/** Ends a wait for a finger and drops the jobs not yet begun. */
	public void setStop(boolean stop) {
		this.stop = stop;
		// Queued runnables are removed, but the job already running only ends when capture next
		// checks stop; the capture jobs clear stop again when they begin.
		if (stop) {
			removeCallbacksAndMessages(null);
		}
	}

	public void register() {
		post(new Runnable() {
			public void run() {
				stop = false;
				enroll(false);
			}
		});
	}

	public void register2() {
		post(new Runnable() {
			public void run() {
				stop = false;
				enroll(true);
			}
		});
	}

	public void validate(final byte[] model) {
		post(new Runnable() {
			public void run() {
				stop = false;
				// The finger goes to buffer 1, the given model is downloaded into buffer 2, and
				// Match compares the two; the first failing step makes the result false without
				// sending the rest.
				boolean matched = capture(1) && command(PS_DownChar, 2) == OK && sendData(model)
						&& command(PS_Match, 2) == OK;
				mHandler.obtainMessage(ApiModule.VALIDATE_RESULT1, matched).sendToTarget();
			}
		});
	}

	public void validate2() {
		post(new Runnable() {
			public void run() {
				stop = false;
				int page = -1;
				// Searches buffer 1 over pages 0 to 255: the start page goes as two zero bytes and
				// the count 256 as 0x01, 0x00; the matched page is the big-endian word after the
				// code.
				if (capture(1) && command(PS_Search, 1, 0, 0, PAGE_COUNT >> 8, PAGE_COUNT & 0xFF) == OK) {
					page = word(ack, 1);
				}
				mHandler.obtainMessage(ApiModule.VALIDATE_RESULT2, page).sendToTarget();
			}
		});
	}

	public void PS_Calibration() {
		post(new Runnable() {
			public void run() {
				// Expects a listener from setOnCalibrationListener before it runs; stop is neither
				// read nor reset here.
				if (command(PS_Calibration) == OK) {
					onCalibrationListener.onCalibrationSuccess();
				} else {
					onCalibrationListener.onCalibrationFail();
				}
			}
		});
	}

	public void PS_Empty() {
		post(new Runnable() {
			public void run() {
				if (command(PS_Empty) == OK) {
					onEmptyListener.onEmptySuccess();
				} else {
					onEmptyListener.onEmptyFail();
				}
			}
		});
	}

	private void enroll(boolean store) {
		int page = -1;
		byte[] model = null;
		// Both captures must succeed before RegModel; StoreChar and UpChar then read the model
		// from buffer 1.
		if (capture(1) && capture(2) && command(PS_RegModel) == OK) {
			if (store) {
				page = firstFreePage();
			}
			// The page goes as two bytes, high first, so page 5 is 0x00, 0x05; without storing,
			// the upload alone decides success.
			if (!store || (page >= 0 && command(PS_StoreChar, 1, page >> 8, page & 0xFF) == OK)) {
				model = upload(PS_UpChar, 1);
			}
		}
		if (model == null) {
			mHandler.obtainMessage(ApiModule.REGISTER_FAIL).sendToTarget();
			return;
		}
		// arg1 is the stored page or -1, arg2 says whether it was stored and obj holds the model;
		// REGISTER_SUCCESS carries the page only when stored.
		mHandler.obtainMessage(ApiModule.SHOW_FINGER_MODEL, page, store ? 1 : 0, model).sendToTarget();
		mHandler.obtainMessage(ApiModule.REGISTER_SUCCESS, store ? Integer.valueOf(page) : null).sendToTarget();
	}

	/** Waits for a finger, shows its image and generates its features into the buffer. */
	private boolean capture(int buffer) {
		mHandler.obtainMessage(ApiModule.SHOW_PROGRESSDIALOG, "Place your finger on the sensor").sendToTarget();
		int result;
		// Polls every 100 ms while the sensor answers no finger; any other code, including -1 for
		// no reply, ends the capture.
		while (!stop && (result = command(PS_GetImage)) != OK) {
			if (result != NO_FINGER) {
				return false;
			}
			SystemClock.sleep(100);
		}
		if (stop) {
			return false;
		}
		byte[] image = upload(PS_UpImage);
		// Half a byte a pixel: 256 x 288 is 36864 bytes for 73728 pixels.
		if (image == null || image.length != imageWidth * imageHeight / 2) {
			return false;
		}
		// two 4-bit pixels a byte, the first in the high nibble
		byte[] pixels = new byte[imageWidth * imageHeight];
		for (int i = 0; i < image.length; i++) {
			pixels[2 * i] = (byte) (image[i] & 0xF0);
			// The shift moves the low nibble into the high bits, so byte 0x3A gives pixels 0x30
			// and 0xA0.
			pixels[2 * i + 1] = (byte) (image[i] << 4);
		}
		byte[] bmp = new byte[1078 + pixels.length];
		ImageUtils.toBitmap(pixels, bmp, imageWidth, imageHeight);
		mHandler.obtainMessage(ApiModule.SHOW_FINGER_IMAGE, buffer, 0, bmp).sendToTarget();
		return command(PS_GenChar, buffer) == OK;
	}

	private int firstFreePage() {
		if (command(PS_ReadIndexTable, 0) != OK) {
			return -1;
		}
		for (int page = 0; page < PAGE_COUNT; page++) {
			// Bit page % 8 of byte page / 8 after the code marks a used page, lowest bit first:
			// page 10 is bit 2 of ack[2].
			if ((ack[1 + page / 8] >> (page % 8) & 1) == 0) {
				return page;
			}
		}
		return -1;
	}

	/** Sends a command; its acknowledgement's payload is kept in ack and its confirmation code returned, -1 when none came. */
	private int command(int code, int... params) {
		byte[] payload = new byte[params.length + 1];
		payload[0] = (byte) code;
		for (int i = 0; i < params.length; i++) {
			payload[i + 1] = (byte) params[i];
		}
		ack = null;
		if (!mPort.write(packet(PID_COMMAND, payload))) {
			return -1;
		}
		byte[] reply = receive();
		if (reply == null || reply[0] != PID_ACK) {
			return -1;
		}
		ack = new byte[reply.length - 1];
		System.arraycopy(reply, 1, ack, 0, ack.length);
		return ack[0] & 0xFF;
	}

	/** Sends a command whose data follows its acknowledgement as data packets, and returns that data. */
	private byte[] upload(int code, int... params) {
		if (command(code, params) != OK) {
			return null;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] reply;
		do {
			reply = receive();
			// Payloads are appended until an end-data packet; any other packet id or a bad packet
			// drops all collected.
			if (reply == null || (reply[0] != PID_DATA && reply[0] != PID_END_DATA)) {
				return null;
			}
			data.write(reply, 1, reply.length - 1);
		} while (reply[0] != PID_END_DATA);
		return data.toByteArray();
	}

	private boolean sendData(byte[] data) {
		// No acknowledgement is read after the data; an empty array writes nothing and counts as
		// sent.
		for (int pos = 0; pos < data.length; pos += DATA_PACKET_SIZE) {
			byte[] chunk = new byte[Math.min(DATA_PACKET_SIZE, data.length - pos)];
			System.arraycopy(data, pos, chunk, 0, chunk.length);
			int pid = pos + chunk.length < data.length ? PID_DATA : PID_END_DATA;
			if (!mPort.write(packet(pid, chunk))) {
				return false;
			}
		}
		return true;
	}

	/** EF01, address FFFFFFFF, packet id, length (payload + 2), payload, sum of id, length and payload. */
	static byte[] packet(int pid, byte[] payload) {
		int length = payload.length + 2;
		byte[] packet = new byte[payload.length + 11];
		packet[0] = (byte) 0xEF;
		packet[1] = 0x01;
		for (int i = 2; i < 6; i++) {
			packet[i] = (byte) 0xFF;
		}
		packet[6] = (byte) pid;
		packet[7] = (byte) (length >> 8);
		packet[8] = (byte) length;
		System.arraycopy(payload, 0, packet, 9, payload.length);
		// For GetImage, payload 0x01 gives length 3 and sum 0x01 + 0x00 + 0x03 + 0x01 = 5, sent as
		// 0x00, 0x05 in a 12-byte packet.
		int sum = checksum(packet, 6, packet.length - 2);
		packet[packet.length - 2] = (byte) (sum >> 8);
		packet[packet.length - 1] = (byte) sum;
		return packet;
	}

	static int checksum(byte[] packet, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += packet[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}

	static int word(byte[] data, int at) {
		return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
	}

	/** Reads one packet: its id followed by its payload, or null when none came whole. */
	private byte[] receive() {
		byte[] header = new byte[9];
		if (!mPort.read(header, 9) || (header[0] & 0xFF) != 0xEF || header[1] != 0x01) {
			return null;
		}
		int length = word(header, 7);
		// The length counts the two checksum bytes, so less than 2 is no valid packet.
		if (length < 2) {
			return null;
		}
		byte[] body = new byte[length];
		if (!mPort.read(body, length)
				|| ((checksum(header, 6, 9) + checksum(body, 0, length - 2)) & 0xFFFF) != word(body, length - 2)) {
			return null;
		}
		byte[] reply = new byte[length - 1];
		reply[0] = header[6];
		System.arraycopy(body, 0, reply, 1, length - 2);
		return reply;
	}
}
