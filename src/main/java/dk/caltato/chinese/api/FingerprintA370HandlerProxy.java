/*
 * Exposes fingerprint hardware to JavaScript as a Titanium proxy along two paths. If
 * openSerialPort created a Device (HR708F or S70L), initAsyncFingerprint calls its recvBitmap;
 * otherwise an AsyncFingerprint on ApiModule's handler thread reports to mHandler. Both end in
 * dispatchCallback, passing a KrollDict to the onHandler property function. mDevice picks the
 * path, so openSerialPort must precede initAsyncFingerprint, which must precede any fingerprint*
 * call.
 */
package dk.caltato.chinese.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api_2.SerialPortManager;

import com.elbelix.finger.print.Device;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;

public class FingerprintA370HandlerProxy extends KrollProxy {

	/**
	 * Assigned only in initAsyncFingerprint's non-Device branch, yet every fingerprint* method
	 * dereferences it whenever mDevice is null.
	 */
	private AsyncFingerprint asyncFingerprint;
	/**
	 * Last template delivered by a SHOW_FINGER_MODEL message; fingerprintValidate does nothing
	 * while it is null.
	 */
	private byte[] model;
	/**
	 * Set only by openSerialPort on the two listed models and never cleared here; while non-null
	 * the public actions take the Device path.
	 */
	private Device mDevice;

	private ProgressDialog progressDialog;

	/**
	 * With no current activity the method returns before super, so the base class never processes
	 * these creation arguments.
	 */
	@Override
	public void handleCreationArgs(KrollModule createdInModule, Object[] args) {
		Activity activity = TiApplication.getAppCurrentActivity();
		if (activity == null) {
			Log.e("Fingerprint Module", "Current activity is null");
			return;
		} else {
			super.handleCreationArgs(createdInModule, args);
		}
	}

	@Override
	public void handleCreationDict(KrollDict kd) {
		super.handleCreationDict(kd);
		if (kd.containsKey("onHandler")) {
			setHandlerCallback(kd.get("onHandler"));
		}
	}

	private void setHandlerCallback(Object cb) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.w("Fingerprint Module", "setHandlerCallback is not available until API level 14");
		}
	}

	/**
	 * Reads the named property at call time, casts it to KrollFunction and calls it asynchronously
	 * with this proxy's KrollObject; an unset property drops the event.
	 */
	private void dispatchCallback(String name, KrollDict data) {
		KrollFunction onHandler = (KrollFunction) this.getProperty(name);
		if (onHandler != null) {
			onHandler.callAsync(getKrollObject(), data);
		}
	}

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread creating the proxy;
	 * it receives posted messages and turns each into an onHandler event.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			KrollDict data = new KrollDict();
			data.put("action", "handler");


			// Every event carries action "handler"; what values without a case here, such as
			// UP_IMAGE_FAIL, leave without dispatching.
			switch (msg.what) { 
			case ApiModule.SHOW_PROGRESSDIALOG:
				Log.i("Fingerprint Module", "SHOW_PROGRESSDIALOG");

				data.put("what", ApiModule.SHOW_PROGRESSDIALOG);
				data.put("msg", (String) msg.obj);
				dispatchCallback("onHandler", data);

				break;
			case ApiModule.SHOW_FINGER_IMAGE:
				Log.i("Fingerprint Module", "SHOW_FINGER_IMAGE");

				data.put("what", ApiModule.SHOW_FINGER_IMAGE);
				data.put("arg1", msg.arg1);

				{
					// obj must be encoded image bytes; BitmapFactory.decodeByteArray returns null
					// if it cannot decode them.
					byte[] obj = (byte[]) msg.obj;
					Bitmap b = BitmapFactory.decodeByteArray(obj, 0, obj.length);
					data.put("msg", TiBlob.blobFromImage(b));
				}

				dispatchCallback("onHandler", data);

				break;
			case ApiModule.SHOW_FINGER_MODEL:
				Log.i("Fingerprint Module", "SHOW_FINGER_MODEL");
				// Kept so a later fingerprintValidate can send it back; arg1 and arg2 are
				// forwarded as pageId and store.
				model = (byte[]) msg.obj;
				if (model != null)
					Log.i("Fingerprint Module", "model.length=" + model.length);

				data.put("what", ApiModule.SHOW_FINGER_MODEL);
				data.put("pageId", msg.arg1);
				data.put("store", msg.arg2);
				data.put("msg", TiBlob.blobFromData((byte[]) msg.obj));
				dispatchCallback("onHandler", data);

				break;
			case ApiModule.REGISTER_SUCCESS:
				Log.i("Fingerprint Module", "REGISTER_SUCCESS");
				// obj is an optional Integer page id; the Device path posts 1 here after
				// delivering an image.
				if (msg.obj != null) {
					Integer pageId = (Integer) msg.obj;
					data.put("what", ApiModule.REGISTER_SUCCESS);
					data.put("pageId", pageId);
					dispatchCallback("onHandler", data);
				} else {
					data.put("what", ApiModule.REGISTER_SUCCESS);
					dispatchCallback("onHandler", data);
				}
				break;
			case ApiModule.REGISTER_FAIL:
				Log.i("Fingerprint Module", "REGISTER_FAIL");

				data.put("what", ApiModule.REGISTER_FAIL);
				dispatchCallback("onHandler", data);

				break;
			case ApiModule.VALIDATE_RESULT1:
				Log.i("Fingerprint Module", "VALIDATE_RESULT1");

				boolean matched = (Boolean) msg.obj;

				data.put("what", ApiModule.VALIDATE_RESULT1);
				data.put("matched", matched);
				dispatchCallback("onHandler", data);

				break;
			case ApiModule.VALIDATE_RESULT2:
				Log.i("Fingerprint Module", "VALIDATE_RESULT2");
				Integer r = (Integer) msg.obj;

				// -1 means no match, so r = 3 gives matched true and r = -1 gives matched false.
				data.put("what", ApiModule.VALIDATE_RESULT1);
				data.put("matched", r != -1);
				data.put("r", r);
				dispatchCallback("onHandler", data);

				break;
			case ApiModule.UP_IMAGE_RESULT:
				Log.i("Fingerprint Module", "UP_IMAGE_RESULT");
				data.put("what", ApiModule.UP_IMAGE_RESULT);
				data.put("imageNum", msg.obj);
				dispatchCallback("onHandler", data);

				break;
			default:
				break;

			}
		}
	};

	public void openSerialPort() {
		// Only these two models take the Device path; its connection listener just logs.
		if (Build.MODEL.equals("HR708F") || Build.MODEL.equals("S70L")) {
			mDevice = new Device(TiApplication.getInstance().getApplicationContext(), "/dev/ttyMT1", 921600);
			mDevice.open(new Device.OnConnectionListener() {
				@Override
				public void onPermissionDenied() {
					Log.e("ChineseApi", "HR708F: Permission Denied");
				}

				@Override
				public void onNotFound() {
					Log.e("ChineseApi", "HR708F: NOT FOUND");
				}

				@Override
				public void onDisConnected() {
					Log.w("ChineseApi", "HR708F: Device Disconnected");
				}

				@Override
				public void onConnected() {
					Log.i("ChineseApi", "HR708F: Device connected");
				}
			});
		} else {
			// Opening is skipped when the manager already reports open, so repeated calls don't
			// reopen it.
			if (!SerialPortManager.getInstance().isOpen()) {
				SerialPortManager.getInstance().openSerialPort();
			}
		}
	}

	/**
	 * Closes whichever link is open, or both; mDevice stays set, so later calls still take the
	 * Device path.
	 */
	public void closeSerialPort() {
		if (mDevice != null && mDevice.isOpend()) {
			mDevice.close();
		}
		if (SerialPortManager.getInstance().isOpen()) {
			SerialPortManager.getInstance().closeSerialPort();
		}
	}

	public boolean serialPortIsOpen() {
		return mDevice != null ? mDevice.isOpend() : SerialPortManager.getInstance().isOpen();

	}

	public void setFingerprintTypeSmall()
	{
		// The fingerprint* methods act only on the AsyncFingerprint path and do nothing once
		// mDevice is set.
		if (mDevice == null) {
			asyncFingerprint.setFingerprintType ( AsyncFingerprint.SMALL_SENSOR );
		}
	}

	public void fingerprintRegister()
	{
		if (mDevice == null) {
			asyncFingerprint.register();
		}
	}

	public void fingerprintRegister2()
	{
		if (mDevice == null) {
			asyncFingerprint.register2();
		}
	}

	public void fingerprintValidate()
	{
		if (mDevice == null) {
			if ( model  != null )
				asyncFingerprint.validate(model);
		}
	}

	public void fingerprintValidate2()
	{
		if (mDevice == null) {
			asyncFingerprint.validate2();
		}
	}

	public void fingerprintCalibration()
	{
		if (mDevice == null) {
			asyncFingerprint.PS_Calibration();
		}
	}

	public void fingerprintEmpty()
	{
		if (mDevice == null) {
			asyncFingerprint.PS_Empty();
		}
	}

	public void stopAsyncFingerprint()
	{
		if (mDevice == null) {
			asyncFingerprint.setStop(true);
		}
	}

	public void initAsyncFingerprint() {
		if (mDevice != null) {
			// Device path: outcomes are built into KrollDicts with the same what codes the
			// AsyncFingerprint messages produce.
			mDevice.recvBitmap(new Device.OnRecvBitmapListener() {
				@Override
				public void onFailed(int errorCode) {
					// Every failure is reported as REGISTER_FAIL; errorCode is not passed on.
					KrollDict data = new KrollDict();
					data.put("action", "handler");
					data.put("what", ApiModule.REGISTER_FAIL);
					dispatchCallback("onHandler", data);
				}

				@Override
				public void onBitmapProgress(int totalSize, int dataSize, int size) {

				}

				@Override
				public void onBitmap(Bitmap bitmap) {
					KrollDict data = new KrollDict();
					data.put("action", "handler");
					data.put("what", ApiModule.SHOW_FINGER_IMAGE);
					data.put("msg", TiBlob.blobFromImage(bitmap));
					dispatchCallback("onHandler", data);

					// Posts REGISTER_SUCCESS with Integer 1 as obj, which mHandler emits as pageId
					// 1 after the image event.
					mHandler.obtainMessage(ApiModule.REGISTER_SUCCESS, 1).sendToTarget();
				}

				@Override
				public void onStartRecv() {
					// Progress text travels through mHandler as SHOW_PROGRESSDIALOG and reaches
					// JavaScript as msg.
					mHandler.obtainMessage(ApiModule.SHOW_PROGRESSDIALOG, "Scanning").sendToTarget();
				}

				@Override
				public void onEndRecv() {
					mHandler.obtainMessage(ApiModule.SHOW_PROGRESSDIALOG, "Printing").sendToTarget();
				}
			});
		} else {
			// Needs ApiModule.onAppCreate to have started handlerThread; AsyncFingerprint works on
			// its Looper and is given mHandler for results.
			asyncFingerprint = new AsyncFingerprint(ApiModule.handlerThread.getLooper(), mHandler);

			asyncFingerprint.setOnEmptyListener(new AsyncFingerprint.OnEmptyListener() {
				@Override
				public void onEmptySuccess() {
					Log.i("Fingerprint Module", "Clear flash with success");

					KrollDict data = new KrollDict();
					data.put("action", "empty");
					data.put("result", "success");
					// Empty and calibration results bypass mHandler; they share what 1000 and are
					// told apart by action and result.
					data.put("what", 1000);
					dispatchCallback("onHandler", data);
				}

				@Override
				public void onEmptyFail() {
					Log.i("Fingerprint Module", "Empty Flash Fail");

					KrollDict data = new KrollDict();
					data.put("action", "empty");
					data.put("result", "fail");
					data.put("what", 1000);
					dispatchCallback("onHandler", data);
				}
			});

			asyncFingerprint.setOnCalibrationListener(new AsyncFingerprint.OnCalibrationListener() {
				@Override
				public void onCalibrationSuccess() {
					Log.i("Fingerprint Module", "onCalibrationSuccess");

					KrollDict data = new KrollDict();
					data.put("action", "calibration");
					data.put("result", "success");
					data.put("what", 1000);
					dispatchCallback("onHandler", data);
				}

				@Override
				public void onCalibrationFail() {
					Log.i("Fingerprint Module", "onCalibrationFail");

					KrollDict data = new KrollDict();
					data.put("action", "calibration");
					data.put("result", "fail");
					data.put("what", 1000);
					dispatchCallback("onHandler", data);
				}
			});
		}
	}
}
