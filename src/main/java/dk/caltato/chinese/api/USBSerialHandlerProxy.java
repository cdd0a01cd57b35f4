/*
 * Reads card IDs from an FTDI USB serial adapter, but only on devices whose model string equals
 * "3280". SensorStart builds the driver with a USB permission intent, opens it at mBaudrate and
 * starts a background loop. The loop hex-encodes each read and drops a repeat of the same ID
 * within two seconds. It posts the rest to the handler, which sends a "found" event to the
 * onHandler callback. SensorStop and closeUsbSerial set the shared volatile mStop and end the
 * driver.
 */
package dk.caltato.chinese.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;

public class USBSerialHandlerProxy extends KrollProxy {

	//FTDI
	FTDriver mSerial;	//USB-Serialのドライバオブジェクト
	String TAG = "USBSerial";

	
	private int mBaudrate=9600;
	private int mDataBits=8;
	private int mParity=0;
	private int mStopBits=1;
	private int mFlowControl=0;
    String lastReadUid = "";
    /**
     * Time of the last dispatched ID; together with lastReadUid it drives the two-second duplicate
     * filter.
     */
    private Date lastRead = new Date();
	private boolean mRunningMainLoop = false;
	private volatile boolean mStop = false;

    private static final int LINEFEED_CODE_CR = 0;
    private static final int LINEFEED_CODE_CRLF = 1;
    private static final int LINEFEED_CODE_LF = 2;
    private static final String BR = System.getProperty("line.separator");

    /**
     * The permission intent broadcasts this action when the user answers the USB permission
     * request.
     */
    private static final String ACTION_USB_PERMISSION = ".USB_PERMISSION";

    @Override
	public void handleCreationArgs(KrollModule createdInModule, Object[] args) {
		Activity activity = TiApplication.getAppCurrentActivity();

		if (activity == null) {
			Log.e("USB Serial", "Current activity is null");
			return;
		}
		else {
			super.handleCreationArgs(createdInModule, args);
		}

	}

	@Override
	public void handleCreationDict(KrollDict kd) {
		super.handleCreationDict(kd);

		if (kd.containsKey(STRFIDConstants.PROPERTY_ON_HANDLER)) {
			setHandlerCallback(kd.get(STRFIDConstants.PROPERTY_ON_HANDLER));
		}
	}

	public void stopAutoReader() {
		SensorStop();
	}

    public boolean rfidPresent() {
        // Presence is judged only by the device model, not by any attached hardware.
        return Build.MODEL.equalsIgnoreCase("3280");
    }

	
	private void mainloop() {
		// Each call starts a new thread, so mStop must be cleared first or the loop would exit at
		// once.
		mStop= false;
		mRunningMainLoop= true;
		new Thread(mLoop).start();		//mLoopを実行するスレッドを作成
	}



    boolean lastDataIs0x0D = false;
    
    
    //USB Serialの受信スレッド
    private Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            int len;
            byte[] rbuf = new byte[4096];
            boolean started = false;
            // A local copy, so closeUsbSerial nulling mSerial does not affect a read already in
            // progress.
            final FTDriver serial = mSerial;

            while (!mStop) {
            	//USB Seiral からデータが来ているかどうか確認
                len = serial.read(rbuf);
                rbuf[len] = 0;

                // 最初の読み取りは捨てる
                if(!started){
                    started = true;
                    continue;
                }
                if(len > 0) {
                    Date currentDate = new Date();
                    String text = getSerialDataToString(rbuf, len,"0d","0a");
                    long diffInMilliseconds = currentDate.getTime() - lastRead.getTime();

                    // 2秒以内の同じUIDは無視する
                    if(lastReadUid.equalsIgnoreCase(text) && diffInMilliseconds < 2000){
                        continue;
                    }
                    lastRead = new Date();
                    lastReadUid = text;
                    Message msg = new Message();
					Bundle bundle = new Bundle();
					msg.what = 0;
					bundle.putString("uid", text);
					msg.setData(bundle);
					handler.sendMessage(msg);
                }

                try{
                    // A 50 ms pause between reads.
                    Thread.sleep(50);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                if (mStop) {
                    mRunningMainLoop = false;
                    break;
                }
            }
        }
    };

    private String getSerialDataToString(byte[] rbuf, int len,String sCr,String sLf) {
        // While lastDataIs0x0D is false, each byte other than 0x0a becomes two lowercase hex
        // digits; e.g. 0x12 0xAB 0x0D 0x0A gives "12ab0d".
        String mText = "";
        for (int i = 0; i < len; i++) {
                // 0x0a は読み飛ばす
                if (rbuf[i] != 0x0a ) {
                        if (lastDataIs0x0D && rbuf[0] == 0x0a) {
                                lastDataIs0x0D = false;
                        }else {
                                if (lastDataIs0x0D && i != 0) {
                                        lastDataIs0x0D = false;
                                        i--;
                                }else {
                                        mText += IntToHex2(rbuf[i]);
                                }
                        }
                }
 
        }
 
        return mText;
    }
    
    
    private String IntToHex2(int Value) {
        char[] HEX2 = new char[2];
        // Masking the nibbles handles sign-extended bytes; e.g. (byte)0xAB gives "ab".
        HEX2[0] = Character.forDigit((Value >> 4) & 0x0f, 16);
        HEX2[1] = Character.forDigit(Value & 0x0f, 16);
 
        return new String(HEX2);
    }
    

	
	public void closeUsbSerial() {
		
		// Runs only once per open driver; mStop ends the loop, and clearing mSerial makes the next
		// SensorStart build a fresh driver.
		if ( !mStop && mSerial != null){
			mStop = true;
			mSerial.end();
			mSerial = null;

			Log.w(TAG, "USB Serial Closed");

		}
	}
	
	public boolean isPresent() {
		return rfidPresent();
	}
	
	public void SensorStart() {
        if(rfidPresent()){
			// State is reset before a new loop starts, so stale flags from an earlier run don't
			// end or alter it.
			mStop = false;
			mRunningMainLoop = false;
            lastDataIs0x0D = false;
			if (mSerial==null) {
				/*
				 * USB passing
				 */
				mSerial = new FTDriver((UsbManager) TiApplication.getAppCurrentActivity().getSystemService(Context.USB_SERVICE));
		        // Tied to the current activity; ACTION_USB_PERMISSION is the broadcast this intent
		        // sends.
		        PendingIntent permissionIntent = PendingIntent.getBroadcast(TiApplication.getAppCurrentActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
		        mSerial.setPermissionIntent(permissionIntent);
			}
	
	
			// When the port can't be opened, no loop starts and only a warning is logged.
			if (mSerial.begin(mBaudrate)) {
				mainloop();
			} else {
				Log.w(TAG, "Cannot open USB Serial Port");
			}
        
        }
 
	}


	public void SensorStop() {
		// Closing is skipped entirely on devices that fail the model check.
		if(rfidPresent()){
			closeUsbSerial();
		}
	}

	
	private void setHandlerCallback(Object value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.w("RFID Module", "setHandlerCallback is not available until API level 14");
		}
		
	}
	
	private void dispatchCallback(String name, KrollDict data) {
		KrollFunction callback = (KrollFunction) getProperty(name);
		if (callback != null) {
			callback.callAsync(getKrollObject(), data);
		}
	}

	public Handler handler = new Handler()
	{
		// Code 0 becomes a "found" event with the ID; any other code becomes an "error" event with
		// an empty id.
		public void handleMessage(Message msg){
			switch (msg.what)
			{
				case 0:
					KrollDict event0 = new KrollDict();
					event0.put(STConstants.PROPERTY_ACTION, "found");
					event0.put(STConstants.PROPERTY_RESULT, "success");
					event0.put("id",  msg.getData().getString("uid"));
					dispatchCallback(STConstants.PROPERTY_ON_HANDLER, event0);
                    break;
				default:
					KrollDict event2 = new KrollDict();
					event2.put(STConstants.PROPERTY_ACTION, "error");
					event2.put(STConstants.PROPERTY_RESULT, "error");
					event2.put("id",  "");
					dispatchCallback(STConstants.PROPERTY_ON_HANDLER, event2);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private static void beep() {


		// Plays the default notification sound with the current activity as the context; nothing
		// plays when there is no default.
		Activity activity = TiApplication.getAppCurrentActivity();
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (notification != null)
		{
			Ringtone r = RingtoneManager.getRingtone(activity, notification);
			r.play();
		}
	}

}
