/*
 * Drives an RFID reader on a serial device for a Titanium proxy and reports each outcome to the
 * JavaScript "onHandler" function as a KrollDict with action, result and id. There are two paths.
 * scan() runs one open, search, load and read cycle and dispatches its event itself.
 * startAutoReader() runs an Auto_RF thread that calls scanRFID() repeatedly, and scanRFID() posts
 * Messages to the handler field, which turns them into events. Outgoing packets come from
 * send_package or are built by hand in the same layout, and each ends with the two-byte sum from
 * get_check_num.
 */
package dk.caltato.chinese.api;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;

public class LongflyRfidHandlerProxy extends KrollProxy{
	private Handler ringHandler;
	/**
	 * Device path checked by fileIsExists and opened at bps each time a port is needed.
	 */
	final String TTY_DEV = "/dev/ttyACM0";
	int bps = 9600;
	/**
	 * scan, send_commd and scanRFID all store their port's streams here, and write_buffer writes
	 * to mOutputStream, so writes go to whichever port was opened last.
	 */
	private InputStream mInputStream;
	protected OutputStream mOutputStream;
	int search_interval = 200;
	SerialPort mSerialPort = null;
	/**
	 * auto_state gates Auto_RF's calls to scanRFID; read_state keeps scanRFID's read loop running.
	 */
	boolean auto_state = true;
	boolean read_state = true;
	/**
	 * Created here but started only by startAutoReader, which replaces it when it is not alive
	 * because a Thread cannot be started twice.
	 */
	Auto_RF mythread = new Auto_RF();
	/**
	 * Values go into byte 2 of a packet; the shown code sends only CMD_SEARCHCARD, CMD_READCARD
	 * and CMD_LOADPWD.
	 */
	int CMD_SEARCHCARD=0x80;
	int CMD_READCARD=0x81;
	int CMD_WRITECARD=0x82;
	int CMD_MODIFYPWD=0x83;
	int CMD_LOADPWD=0x84;
	int CMD_INITEARE=0x85;
	int CMD_HALTCARD=0x86;
	int CMD_SOUND=0x87;
	int CMD_GETVERSION=0xA0;
	/**
	 * In scan this toggles between 0 and 1, so consecutive detections alternate between a full
	 * read and a skip.
	 */
	int scanCount=0;

	class Auto_RF extends Thread
	{
		@Override
		public void run() {
			// Never exits; stopAutoReader only makes it idle, and it still wakes every
			// search_interval milliseconds.
			while(true)
			{
				if(auto_state)
				{
					scanRFID();
				}
				loop_wait(search_interval);
			}
		}
		
	};
	
	public LongflyRfidHandlerProxy()
	{
		
		super();
	}
	
	@Override
	public void handleCreationArgs(KrollModule createdInModule, Object[] args)
	{
		// Without a current activity the creation arguments are logged and dropped instead of
		// passed to super.
		Activity activity = TiApplication.getAppCurrentActivity();
		if (activity == null) {
			Log.e("RFID", "Current activity is null");
		} else {
			super.handleCreationArgs(createdInModule, args);
		}
	}
	
	/**
	 * super.handleCreationDict keeps "onHandler" as a property that dispatchCallback later reads
	 * with getProperty; setHandlerCallback itself only logs on old API levels.
	 */
	public void handleCreationDict(KrollDict kd)
	{
		super.handleCreationDict(kd);
		if (kd.containsKey("onHandler")) {
			setHandlerCallback(kd.get("onHandler"));
		}
	}
	
	/**
	 * Only tests that the path exists, not that it opens; isPresent does the opening test.
	 */
	public boolean fileIsExists() 
	{
		try {
			File f = new File(TTY_DEV);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	public void startAutoReader()
	{
		// Initialize must run before the thread because scanRFID uses ringHandler without creating
		// it.
		if(fileIsExists())
		{
			/*
			 * Vi initialisere metoe for at sende lyd til buzzer med vores Led lys
			 * Vi starter derefter tråderne, som scanner kort.
			 */
			Initialize();
			auto_state = true;
			if (!mythread.isAlive()) {
				mythread = new Auto_RF();
				mythread.start();
			}
		}
	}
	
	public void stopAutoReader()
	{
		// Neither flag closes mSerialPort. A running read loop stops at its next check, within
		// about 500 ms, and the thread then idles.
		auto_state = false;
		read_state = false;
	}
	
	public boolean rfidPresent()
	{
		return fileIsExists();
		
	}
	
	/**
	 * Vi laver en handler, som kan beskriver addressen paa den fysiske "knap", som skal
	 * aktiveres. I dette tilfalde, er det buzzeren, som gir lyd fra sig.
	 */
	public void Initialize()
	{
		// A Handler built without a Looper binds to the calling thread's Looper. Overriding
		// dispatchMessage replaces normal dispatch, and only what == 1 does anything.
		ringHandler = new Handler() {

			public void dispatchMessage(Message message)
			{
				switch (message.what)
				{
				case 1:
					String str_val = "0";
					String str_ctrl_path = "/sys/class/gpio/gpio85/value";
					// Writes "0" to the GPIO value through a shell, ending the pulse that scan and
					// scanRFID start by writing "1" 350 ms earlier.
					String str_command = String.format("echo %s > %s\n", str_val, str_ctrl_path);
					try {
						Process exeEcho = Runtime.getRuntime().exec("sh");
						exeEcho.getOutputStream().write(str_command.getBytes());
						exeEcho.getOutputStream().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
		};
	}
	
	/**
	 * Luk det fysiske "SerialPort", som er en virtuel usb adapter
	 */
	public void closeSerial()
	{
		try
		{
			// Exceptions are swallowed, which also covers mSerialPort still being null before the
			// first scanRFID.
			mSerialPort.closeEx();
		}
		catch(Exception ex){}
	}
	
	/**
	 * Indiker om kort reader er tilgaengelig paa det givne addresse.
	 * @return -
	 */
	public boolean isPresent()
	{	
		SerialPort test;
		try
		{
			// Opens and closes a throwaway port; any exception while opening counts as not
			// present.
			test = new SerialPort(TTY_DEV,bps, 0);
		}
		catch(Exception ex)
		{
			return false;
		}
		try
		{
			test.closeEx();
		}
		catch(Exception ex){}
		return true;
	}
	
	/**
	 * Start et scan af RFID kort
	 * @return -
	 */
	public boolean scan()
	{
		// result is only ever true, so scan returns false only when the port cannot be opened.
		boolean result = true;
		boolean success = false;
		String uid = "";
		KrollDict event = new KrollDict();
		byte[] search_command;
		byte[] CMD_DATA=null;
		SerialPort test = null;
		try
		{
			try
			{
				test = new SerialPort(TTY_DEV,bps, 0);
				mOutputStream = test.getOutputStream();
				mInputStream = test.getInputStream();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// This return is inside the outer try, so the finally still runs and dispatches an
				// error event. Every call dispatches exactly one event.
				return false;
			}
			
			// With no data the packet is 27, 0x10, 0x80, 0, 5; the sum 176 puts 0 in byte 5 and
			// 176 in byte 6.
			search_command = send_package(CMD_SEARCHCARD,CMD_DATA,0,0);
			write_buffer(search_command);
			byte[] search_buffer = new byte[64];
			// A single read of up to 64 bytes; a shorter reply leaves the remaining bytes zero.
			mInputStream.read(search_buffer);
			// Only the first reply byte is checked here, while scanRFID compares the first two
			// bytes with OK_String.
			if (search_buffer[0]==0x4f)
			{
				// Same layout as send_package with length 11: 0x15, the four reply bytes 5 to 8,
				// then 0x39, followed by the sum of bytes 0 to 10.
				byte[] code_buffer = new byte[13];
				code_buffer[0]=27;
				code_buffer[1]=0x10;
				code_buffer[2]=(byte) CMD_LOADPWD; //0x84
				code_buffer[3]=0;
				code_buffer[4]=11;
				code_buffer[5]=0x15;
				code_buffer[6]=search_buffer[5];
				code_buffer[7]=search_buffer[6];
				code_buffer[8]=search_buffer[7];
				code_buffer[9]=search_buffer[8];
				code_buffer[10]=0x39;
				int check_num = get_check_num(code_buffer,11);
				code_buffer[11]=(byte)((check_num&0xff00)>>8);
				code_buffer[12]=(byte)((check_num&0xff));
				write_buffer(code_buffer); 
				// Four bytes give eight uppercase hex digits, for example 0x0A,0xFF,0x10,0x01
				// gives "0AFF1001".
				uid = byteToHex(code_buffer[6]) +
					       byteToHex(code_buffer[7]) +
					       byteToHex(code_buffer[8]) +
					       byteToHex(code_buffer[9]);
				if(uid != "")
				{
					if(scanCount>0)
					{
						// every second detection is skipped
						scanCount=0;
						// Returning here still runs the finally, and success is false, so a
						// skipped detection reaches the callback as an error event.
						return true;
					}
					else
					for(int i=0;i<3;i++)
					{
						scanCount++;
						byte[] read_card = {0x00,0x20,0x10};
						byte[] read_cmd = send_package(CMD_READCARD, read_card, 0, 3);
						write_buffer(read_cmd);
							
						String str_val = "1";
						String str_ctrl_path = "/sys/class/gpio/gpio85/value";
						String str_command = String.format("echo %s > %s\n", str_val, str_ctrl_path);
						try {
							Process exeEcho = Runtime.getRuntime().exec("sh");
							exeEcho.getOutputStream().write(str_command.getBytes());
							exeEcho.getOutputStream().close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (ringHandler == null) {
							Initialize();
						}
						// Lowers the GPIO 350 ms after it was raised.
						ringHandler.sendEmptyMessageDelayed(1, 350);
						success = true;
						result = true;
						break;
					}
				}
			}
				
			
		}
		catch(Exception ex)
		{
			// Resets the skip toggle so the next detection does a full read.
			scanCount=0;
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				// If the port never opened, these streams may belong to an earlier port or be
				// null; the errors are printed and ignored.
				mOutputStream.close();
			}
			catch(Exception k){k.printStackTrace(); }
			try
			{
				mInputStream.close();
			}
			catch(Exception k){k.printStackTrace();}

			try
			{
				if (test != null) {
					test.closeEx();
				}
				if(success)
				{
					event.put("action","found");
					event.put("result","success");
					event.put("id", uid);
				}
				else
				{
					event.put("action","error");
					event.put("result","error");
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				dispatchCallback("onHandler", event);
			}
		}
		return result;
			
	}
	
	private void setHandlerCallback(Object value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.w("RFID Module",
					"setHandlerCallback is not available until API level 14");
		}
	}

	private void dispatchCallback(String name, KrollDict data) {
		KrollFunction callback = (KrollFunction) getProperty(name);
		if (callback != null) {
			// callAsync runs the JavaScript function without blocking this thread.
			callback.callAsync(getKrollObject(), data);
		}
	}
	
	protected void write_buffer(byte [] buffer)
	{
		try
		{
			// Writes the whole array, so a 64-byte send_package buffer is sent with its trailing
			// zeros. IO errors are dropped.
			mOutputStream.write(buffer);
		}
		catch(IOException ex){}
	}
	
	private byte[] send_package(int cmd_type,byte[] data,int sec,int len)
	{
		byte[] send_buffer = new byte[64];
		// len counts data bytes; the length byte includes the 5-byte header, and the two checksum
		// bytes follow at len+5 and len+6.
		int buf_length=len+5;
		send_buffer[0] = 27;
		send_buffer[1] = 0x10;
		send_buffer[2] = (byte)cmd_type;
		send_buffer[3] = (byte)sec;
		send_buffer[4] = (byte)buf_length;
		// With no data, byte 5 is set to 0 and then overwritten by the checksum's high byte.
		if(len==0)
			send_buffer[5]=0;
		else
			for(int i=0;i<len;i++)
				send_buffer[i+5] = data[i];
		int check_num = get_check_num(send_buffer,buf_length);
		send_buffer[len+5] = (byte)((check_num&0xff00)>>8);
		send_buffer[len+5+1] = (byte)((check_num&0xff));
		return send_buffer;
	}
	/**
	 * Adds bytes as unsigned values 0 to 255; for example, byte -128 counts as 128. Callers keep
	 * only the low 16 bits.
	 */
	public int get_check_num(byte[] send_buffer,int len)
	{
		int check_num = 0;
		for(int i=0;i<len;i++)
			if(send_buffer[i] <0)
				check_num = check_num + send_buffer[i] + 256;
			else
				check_num +=send_buffer[i];
		return check_num;
	}
	/**
	 * Returns the UID hex string only for CMD_SEARCHCARD when the first reply byte is 0x4f;
	 * otherwise, or on any exception, it returns "".
	 */
	protected String send_commd(int in_type,byte[] dataBuffer,int sec,int len)
	{
		String temp_str = "";
		SerialPort test = null;
		try
		{
			test = new SerialPort(TTY_DEV,bps, 0);
			mOutputStream = test.getOutputStream();
			mInputStream = test.getInputStream();
			
			byte[] cmd_package = send_package(in_type,dataBuffer,sec,len);
			write_buffer(cmd_package);
			byte[] buffer = new byte[64];
			mInputStream.read(buffer);
			
			if (in_type==CMD_SEARCHCARD)
			{
				if(buffer[0]==0x4f)
				{
					byte[] send_buffer = new byte[13];
					send_buffer[0] = 27;
					send_buffer[1] = 0x10;
					send_buffer[2] = (byte)CMD_LOADPWD; //0x84
					send_buffer[3] = 0;
					send_buffer[4] = 11;
					send_buffer[5] = 0x15;
					send_buffer[6] = buffer[5];
					send_buffer[7] = buffer[6];
					send_buffer[8] = buffer[7];
					send_buffer[9] = buffer[8];
					send_buffer[10] = 0x39;
					int check_num = get_check_num(send_buffer,11);
					send_buffer[11] = (byte)((check_num&0xff00)>>8);
					send_buffer[12] = (byte)((check_num&0xff));
					write_buffer(send_buffer); 
					temp_str = byteToHex(send_buffer[6]) +
					       byteToHex(send_buffer[7]) +
					       byteToHex(send_buffer[8]) +
					       byteToHex(send_buffer[9]);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				mOutputStream.close();
			}
			catch(Exception ex){}
			try
			{
				mInputStream.close();
			}
			catch(Exception ex){}

			if (test != null) {
				test.closeEx();
			}
		}
		return temp_str;
	}
	
	/**
	 * Konvert byte til hex.
	 * @param n - byte to convert
	 * @return cropped hex string
	 */
	public static String byteToHex(byte n)
	{
		String str = "";
		String resStr = Integer.toHexString(n);
		if (resStr.length() <= 1)
			str += "0";

		if (resStr.length() > 2)
			str += resStr.substring(resStr.length() - 2);
		else
			str += resStr;
		
		str = str.toUpperCase();
		return str;
	}
	
	/**
	 * Runs on the Auto_RF thread. It searches, loads the card's bytes, then reads repeatedly while
	 * the card answers OK, posting a found message for every successful read.
	 */
	protected void scanRFID()
	{
		byte[] search_command;
		byte[] CMD_DATA=null;
		search_command = send_package(CMD_SEARCHCARD,CMD_DATA,0,0);

		try
		{
			// The previous call's port stays open until here, so each call first closes it and
			// opens a fresh one.
			closeSerial();
			mSerialPort = new SerialPort(TTY_DEV, bps, 0);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
			return;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return;
		}

		write_buffer(search_command);
		byte[] search_buffer = new byte[64];

		try
		{
			mInputStream.read(search_buffer);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		byte[] code_buffer = new byte[13];
		code_buffer[0]=27;
		code_buffer[1]=0x10;
		code_buffer[2]=(byte) CMD_LOADPWD; //0x84
		code_buffer[3]=0;
		code_buffer[4]=11;
		code_buffer[5]=0x15;
		code_buffer[6]=search_buffer[5];
		code_buffer[7]=search_buffer[6];
		code_buffer[8]=search_buffer[7];
		code_buffer[9]=search_buffer[8];
		code_buffer[10]=0x39;
		int check_num = get_check_num(code_buffer,11);
		code_buffer[11]=(byte)((check_num&0xff00)>>8);
		code_buffer[12]=(byte)((check_num&0xff));

		byte[] myResult = new byte[3];
		myResult[0]=search_buffer[0];
		myResult[1]=search_buffer[1];
		myResult[2]=0xa;
		byte[] OK_String = {0x4f, 0x4b,0xa};
		String mResult;
		String Get_Ok;
		try
		{
			mResult = new String(myResult, "utf-8");	
			Get_Ok = new String(OK_String, "utf-8");
			// A failed search posts what = 1, which the handler's default branch turns into an
			// error event with an empty id.
			if (!mResult.equals(Get_Ok))
			{
				search_interval = 200;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = 1;
				msg.setData(bundle);
				handler.sendMessage(msg);
				return;
			}
			
			write_buffer(code_buffer);
			byte[] pwd_buffer = new byte[64];
			mInputStream.read(pwd_buffer);
			
			myResult[0]=pwd_buffer[0];
			myResult[1]=pwd_buffer[1];
			myResult[2]=0xa;
			String  mResult_pwd = new String(myResult, "utf-8");
			if (!mResult_pwd.equals(Get_Ok))
			{
				// A failed load returns without any event.
				return;
			}
			int read_times = 0;
			read_state = true;
			while(true)
			{
				if(read_state==true) //read
				{
					byte[] read_card = new byte[3];
					read_card[0]=0x0;
					read_card[1]=0x20;
					read_card[2]=0x10;
					byte[] read_cmd = send_package(CMD_READCARD,read_card,0,3);
					
					try
					{
						write_buffer(read_cmd);
						byte[] read_buffer = new byte[64];

						mInputStream.read(read_buffer);
						
						myResult[0]=read_buffer[0];
						myResult[1]=read_buffer[1];
						myResult[2]=0xa;
						String  mResult_title = new String(myResult, "utf-8");
						if (!mResult_title.equals(Get_Ok))
						{
							read_state = false;
						}
						else
						{
							// card_num is put in the bundle, but the handler reads only uid.
							String  read_mResult = new String(read_buffer, "utf-8");
							
							Message msg = new Message();
							Bundle bundle = new Bundle();

							msg.what = 0;
							bundle.putString("card_num", read_mResult);
							bundle.putString("uid", byteToHex(code_buffer[6]) +
								       byteToHex(code_buffer[7]) +
								       byteToHex(code_buffer[8]) +
								       byteToHex(code_buffer[9]));
							msg.setData(bundle);
							handler.sendMessage(msg);
							// Only the first successful read in each scanRFID call pulses the
							// GPIO; later reads just post found messages.
							if(read_times==0)
							{
								String str_val = "1";
								String str_ctrl_path = "/sys/class/gpio/gpio85/value";
								String str_command = String.format("echo %s > %s\n", str_val, str_ctrl_path);
								try {
									Process exeEcho = Runtime.getRuntime().exec("sh");
									exeEcho.getOutputStream().write(str_command.getBytes());
									exeEcho.getOutputStream().close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								ringHandler.sendEmptyMessageDelayed(1, 350);
								read_times++;
							}
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// Spaces reads about 500 ms apart while the card keeps answering.
					loop_wait(500);
				}
				else
					break;
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
	
	public void loop_wait(int sep_times) {
		try {
			Thread.sleep(sep_times);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The field initializer runs during construction, so this Handler uses the constructing
	 * thread's Looper. Callbacks are dispatched from there, not from Auto_RF.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message message) {
			
  			switch(message.what)
			{
  				case 0:
  					KrollDict event = new KrollDict();
					event.put("action","found");
					event.put("result","success");
					event.put("id", message.getData().getString("uid"));
					dispatchCallback("onHandler", event);
  					break;
  				// Any what other than 0, including scanRFID's 1, becomes an error event with an
  				// empty id.
  				default:
  					KrollDict event2 = new KrollDict();
  					event2.put("action","error");
					event2.put("result","error");
					event2.put("id", "");
					dispatchCallback("onHandler", event2);
  			}
			super.handleMessage(message);
		}
	};
}
