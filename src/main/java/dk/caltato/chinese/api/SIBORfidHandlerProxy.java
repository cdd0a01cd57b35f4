/*
 * Drives an RFID reader on a local serial port and reports card IDs to a Titanium JavaScript
 * callback. Initialize opens the first device path that exists and sets notPresent when none
 * opens. Once the port is open, sendCmd frames each command with a header and checksum, and
 * startAutoReader starts a background thread that polls the input stream. A read longer than two
 * bytes that comes right after a read of exactly "20" is taken as a card ID. The ID is posted to
 * the handler, which builds a "found" event for the onHandler callback.
 */
package dk.caltato.chinese.api;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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

public class SIBORfidHandlerProxy extends KrollProxy {

	private static final String Stop_Auto_Reading = "81 01 00";
	private static final String Auto_Read_ID = "80 04 07 03 01 00";
	private static final String Board_Info =  "4F 00";
	/**
	 * Paths are tried in this order by fileIsExists and Initialize, and Initialize opens the first
	 * one that exists.
	 */
	final String TTY_DEVS[] = {"/dev/ttyS3", "/dev/ttyS6"};

	int bps =9600;//设置串口接收发送数据的波特率


	int search_interval = 200; //自动寻卡间隔 毫秒

	SerialPort mSerialPort = null;
	/**
	 * Initialize sets this when no port opens; from then on sending, starting the reader and
	 * rfidPresent are all refused, and nothing in this class clears it.
	 */
	boolean notPresent = false;
	protected OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	private String send_str = Board_Info; //待发送串
	private String bcc_str = "";    //bcc校验和
	private String stx_str = "20 00";//发送串首

	private String currentCmd = "1";
	private String lastReceived = "";    //上一次接收到的数据
	private String beforeStr = "";
	
	boolean auto_state = true;
	boolean read_state = true;
	/**
	 * Volatile because the reader thread polls it while stopAutoReader clears it from the caller's
	 * thread.
	 */
	private volatile boolean threadFlag = true;
	private Thread mReadThread = null;



	//数据相关
	private byte[] data = new byte[64];
	private String  display = "";            				//最近一次接收到的数据（十六进制）
	private int count = 0,size = 0,line = 0;

	int scanCount = 0;

	@Override
	public void handleCreationArgs(KrollModule createdInModule, Object[] args) {
		Activity activity = TiApplication.getAppCurrentActivity();

		// Without a current activity the superclass call is skipped, so the creation arguments are
		// not applied.
		if (activity == null) {
			Log.e("RFID SIBO", "Current activity is null");
			return;
		}
		else {
			super.handleCreationArgs(createdInModule, args);
		}

	}

	@Override
	public void handleCreationDict(KrollDict kd) {
		super.handleCreationDict(kd);

		// setHandlerCallback only logs on old API levels; the callback itself is found later by
		// dispatchCallback, which reads the same property name.
		if (kd.containsKey(STRFIDConstants.PROPERTY_ON_HANDLER)) {
			setHandlerCallback(kd.get(STRFIDConstants.PROPERTY_ON_HANDLER));
		}
	}


	public boolean fileIsExists() {
		boolean rfidPresent = false;
		try {
			for (String TTY_DEV : TTY_DEVS) {
				File f = new File(TTY_DEV);

				// Returns true at the first path that exists; an exception during the check
				// returns the result so far, which is false.
				if (f.exists()) {
					rfidPresent = true;
					break;
				}
			}
		} catch (Exception e) {
			return rfidPresent;
		}
		return rfidPresent;
	}


	public void startAutoReader()
	{
		threadFlag = true;
		// threadFlag is set before the check, so a reader still alive after a stop keeps looping
		// instead of a second thread being started.
		if (!notPresent && (mReadThread == null || !mReadThread.isAlive())) {

			readThread();
		}

	}

	public void sendCommands() {
		if (!notPresent) {
			sendCmd(Auto_Read_ID);
		}


	}

	public void stopAutoReader() {
		// The loop exits only after its current blocking read and pause finish; the stop command
		// is sent whether or not a thread runs.
		threadFlag = false;
		if (!notPresent) {
			sendCmd(Stop_Auto_Reading);
		}
	}

	/**
	 * Returns true or false
	 * @return boolean
	 */
	public boolean rfidPresent() {
		if (notPresent) {
			return false;
		} else {
			return fileIsExists();
		}
	}




	/**
	 * BCC
	 */
	public void bcc(){
		// XORs every byte, then inverts the result; e.g. "4F 00" gives 0x4F, ~0x4F & 0xFF = 0xB0,
		// so bcc_str becomes "B0 03".
		byte[] ary = toArray(send_str);
		int temp = (byte) (ary[0]^ary[1]);
		for (int i=2; i<ary.length;i++){
			temp = (byte) (ary[i]^temp);
		}
		bcc_str = Integer.toHexString(~temp&0xFF).toUpperCase()+" 03";
	}


	/**
	 * 发送指令
	 * @param sendStr
	 */
	private void sendCmd(String sendStr){

		// bcc reads send_str, so it must be assigned before bcc runs; both are shared fields
		// overwritten on each call.
		send_str = sendStr;
		bcc_str = "";
		bcc();

		//获取即将发送的字节
		byte[] outData = toArray(send_str);
		//获取STX
		byte[] stx     = toArray(stx_str) ;

		//获取BCC
		byte[] bcc     = toArray(bcc_str) ;

		//写命令数组
		byte[] outBuffer = new byte[outData.length+4];

		//拼凑报文数组
		if(stx.length==2 && bcc.length==2)
		{
			// Frame is two header bytes, the payload, then two checksum bytes; e.g. Board_Info's
			// two bytes make a six-byte frame.
			System.arraycopy(stx, 0, outBuffer, 0, stx.length);
			System.arraycopy(outData, 0, outBuffer, 2, outData.length);
			System.arraycopy(bcc, 0, outBuffer, outBuffer.length-2, bcc.length);

			//发送指令
			try {
				// Needs the output stream that Initialize opened; an IOException is printed and
				// the command is dropped.
				mOutputStream.write(outBuffer, 0, outBuffer.length);
				mOutputStream.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			/*
			stx或bcc长度错误
			 */	
			System.out.println("sum error");
		}
	}

	/**
	 * 初期化
	 */		
	public void Initialize()
	{

		try {
			for (String TTY_DEV: TTY_DEVS) {
				File f= new File(TTY_DEV);
				if (f.exists()) {
					mSerialPort = new SerialPort(TTY_DEV, bps, 0);
					break;
				}
			}
			// Reached when no path existed; the throw and any SerialPort constructor failure both
			// end in the catch, which sets notPresent.
			if (mSerialPort == null) {

				notPresent = true;
				throw new Exception("Serial Port has not been initialized");
			}
			//获取打开的串口中的输出流
			mOutputStream = mSerialPort.getOutputStream();

		}	catch (Exception exc) {
			notPresent = true;
			exc.printStackTrace();
		}
	}

	public boolean scan() {
		return true;
	}

	/**
	 * Returns true or false
	 * @return boolean
	 */
	public boolean isPresent() {
		return rfidPresent();
	}
	
	private void setHandlerCallback(Object value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Log.w("RFID Module", "setHandlerCallback is not available until API level 14");
		}
		
	}
	
	private void dispatchCallback(String name, KrollDict data) {
		// When no callback is set under this name, the event is dropped.
		KrollFunction callback = (KrollFunction) getProperty(name);
		if (callback != null) {
			callback.callAsync(getKrollObject(), data);
		}
	}


	public byte[] toArray(String cmd){
		// Spaces are removed and pairs of hex digits parsed; e.g. "81 01 00" gives bytes 0x81,
		// 0x01, 0x00, and an odd trailing digit is ignored.
		String s = cmd.trim();
		s = s.replace(" ","");
		//获取用户输入的总字节数
		int cmd_length = s.length()/2;
		//定义一个数组长度和字节长度一致
		byte[] outBuffer = new byte[cmd_length];
		if(cmd_length>0)
		{
			for (int i=0;i<cmd_length;i++){
				//截取用户输入字符串的s 每次截2个字符出来
				String s1 = s.substring(i*2, (i+1)*2);
				// A pair that is not hex is printed and leaves that byte as 0.
				try{
					//将字符转换成字节
					outBuffer[i] = (byte)Integer.parseInt(s1, 16);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return outBuffer;
	}


	/**
	 * Each byte becomes two uppercase digits plus a space; e.g. {0x0A, 0xFF} with size 2 gives "0A
	 * FF ".
	 */
	public static String bytes2HexString(byte[] b,int size) {
		String out = "" ;
		for (int i=0;i<size;i++){
			String hex = Integer.toHexString(b[i]&0xFF);
			if(hex!=null){
				if(hex.length()==1){
					hex='0'+hex;
				}
				out +=	hex+" ";
			}
		}
		//转大写
		return out.toUpperCase();
	}


	/**
	 * 将字节转换成字符串的16进制
	 * @param n	待转换的字节
	 * @return
	 */
	public static String byteToHex(byte n){
		// A negative byte widens to eight digits, so only the last two are kept; e.g. (byte)0x80
		// gives "ffffff80", then "80".
		String s = Integer.toHexString(n);
		if(s.length()<=1){
			s = "0"+s;
		}  
		if(s.length()>2){
			s  = s.substring(s.length()-2);
		}  
		return s.toUpperCase(); 
	}


	private void readThread(){
		// mSerialPort must already be open, so Initialize has to run before startAutoReader.
		mInputStream = mSerialPort.getInputStream();
		mReadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (threadFlag) {
					if(mInputStream != null){
						try{
							/**
							 * 接收器消息
							 */
							byte[] receiveBuffer = new byte[64];
							// Blocks until data arrives and returns at most 64 bytes.
							size = mInputStream.read(receiveBuffer);
							
							/**
							 * 对接收到的数据进行保存
							 */
							display = bytes2HexString(receiveBuffer,size);
							Log.i("SIBO RFID 1", "["+lastReceived+"]");
							Log.i("SIBO RFID 2", "["+display+"]");
							/**
							 * 当size大于2 且上一次接收到的数据为"20"时，认为本次接收到的是卡号
							 */
							if(size>2){
								// lastReceived holds the previous read with spaces removed, so
								// only a read of exactly "20" arms this check.
								if((lastReceived.trim()).equalsIgnoreCase("20")){
									Message msg = new Message();
									Bundle bundle = new Bundle();
									msg.what = 0;
									// The ID is the hex digits without spaces, e.g. "0A1B2C".
									bundle.putString("uid", display.replace(" ", ""));
									msg.setData(bundle);
									handler.sendMessage(msg);
									beep();									
								}
							}
							// Updated after every read, so only the read immediately after "20"
							// can count as a card ID.
							lastReceived = display.replace(" ", "");
						}catch (Exception e) {
							// Read errors are logged and the loop continues after the usual pause.
							Log.e("SIBO_THREAD_ERROR", e.getMessage());
						}
					}
					loop_wait(search_interval);
				}	
			}
		});
		mReadThread.start();
	}

	public void loop_wait(int search_interval) {
		try {
			// An interrupt ends the pause early and is ignored; the loop goes on while threadFlag
			// is set.
			Thread.sleep(search_interval);


		} catch (InterruptedException e) {

		}
	}


	/**
	 * 接受器 来自线程
	 */
	public Handler handler = new Handler()
	{
		// Runs on the Looper of the thread that created the proxy, so reader-thread IDs reach the
		// callback from there; code 0 becomes "found", and any other code becomes "error" with an
		// empty id.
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

		// Uses the current activity as the context and plays nothing when there is no default
		// notification sound.
		Activity activity = TiApplication.getAppCurrentActivity();
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (notification != null)
		{
			Ringtone r = RingtoneManager.getRingtone(activity, notification);
			r.play();
		}
	}

}
