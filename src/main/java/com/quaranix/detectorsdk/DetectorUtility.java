/*
 * Drives a Bluetooth serial link to a paired detector and runs its calibration and test exchanges.
 * init picks a bonded device by name prefix and starts ConnectThread, which opens an RFCOMM socket
 * and hands it to ConnectedThread. That thread cuts the incoming bytes into CR LF-terminated
 * frames and posts each one to mHandler. mHandler matches each reply by its ASCII prefix, stores
 * calibration values and gates in shared fields, writes the next command of the chain, and reports
 * results to the three client Handlers given to init. Outgoing frames carry hex-digit ASCII fields
 * with a two-digit checksum from makeCMDLRC, and getRA turns lux readings into RA values, segment
 * by segment.
 */
package com.quaranix.detectorsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DetectorUtility extends Activity{
	/**
	 * Return codes of init and reConnect. DETECTOR_SUCCESS means either that a connection was
	 * started or that a device choice is pending.
	 */
	public static final int DETECTOR_SUCCESS = 0;
	public static final int DETECTOR_FAILED_NO_BT_DEVICE_FOUND = 1;
	public static final int DETECTOR_FAILED_BT_DEVICE_DISABLED = 2;
	public static final int DETECTOR_FAILED_NO_PAIRED_DEVICE = 3;
	public static final int DETECTOR_FAILED_HANDLER_NULL = 4;
	
	/**
	 * Internal message codes that only mHandler receives; the client Handlers get the public
	 * EVENT_ codes below.
	 */
	private static final int BT_EVENT_MESSAGE_READ = 1000;
	private static final int BT_EVENT_CONNECT = 1001;
	/**
	 * Public event codes sent as Message.what to the client Handlers. The switch position travels
	 * in arg1, a test RA in arg2, and the device name or the hours since calibration travel as a
	 * String in obj.
	 */
	public static final int EVENT_CALIBERATION_BLACK_COMPLETE = 1002;
	public static final int EVENT_CALIBERATION_WHITE_COMPLETE = 1003;
	public static final int EVENT_CALIBERATION_FAILED = 1004;
	public static final int EVENT_CONNECTION_SUCCESS = 1005;
	public static final int EVENT_CONNECTION_FAILED = 1006;
	public static final int EVENT_CONNECTION_START = 1007;
	public static final int EVENT_CALIBERATION_DATE = 1008;
	public static final int EVENT_LABLE_TEST_RESULT = 1009;
	public static final int EVENT_BOARD_TEST_RESULT = 1010;
	public static final int EVENT_RATE_UPDATED = 1011;
	public static final int EVENT_DEVICE_UNAUTHORIZED = 1012;
	public static final int EVENT_DEVICE_SWITCH_POS = 1013;

	/**
	 * Upper RA bounds of the calibration segments that calibWhite chooses, and also each segment's
	 * standard RA in cClibDataMap. C1x apply when switchPos is 0 and C2x apply to other positions.
	 * C15_VALUE also splits off the plain white-RA calibration.
	 */
	public static final int C11_VALUE = 20;	
	public static final int C12_VALUE = 30;	
	public static final int C13_VALUE = 45;	
	public static final int C14_VALUE = 100;	
	public static final int C15_VALUE = 200;	
	public static final int C21_VALUE = 70;	
	public static final int C22_VALUE = 200;	
	public static final int C23_VALUE = 999;
	
	/**
	 * Connection state kept in mBTStatus. BT_DEVEICE_SELECT means several matching devices were
	 * found, and connectDevice must then be called with a chosen index.
	 */
	public enum BTStatus {
		BT_STARTING,
		BT_CONNECT,BT_CONNECTED,
		BT_FAILED, BT_NO_DEVICE, BT_DEVICE_DISABLED, BT_NO_PAIRED_DEVICE,
		BT_DEVEICE_SELECT
	}

	/**
	 * Switch position reported in ':001E' and ':0022' replies. A value of 0 selects the C1x
	 * segments, which have type 0 in cClibDataMap.
	 */
	int switchPos;
	private static final String TAG = "====Detector BT====";	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by init, ConnectThread and ConnectedThread, each from its own thread.
	 */
	public BTStatus mBTStatus;   
	  private static final UUID MY_UUID = UUID
				.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Client Handlers stored by init and reused by reConnect. Events are split between them by
	 * purpose, and each is null-checked before use.
	 */
	private Handler backgroundHandler;
	private Handler caliberationHandler;
	private Handler testHandler;
	private ConnectThread mConnectThread; 
	private ConnectedThread mConnectedThread;
	/**
	 * Bonded devices whose names pass the prefix filter, in iteration order. deviceNameList holds
	 * their names at the same indices, so an index picked from it is valid for connectDevice.
	 */
	private ArrayList<BluetoothDevice> deviceList;
	private String[] deviceNameList;
	public int getSwitchPos() {
		return switchPos;
	}

	public void setSwitchPos(int switchPos) {
		this.switchPos = switchPos;
	}

	public String deviceName;
	
	/**
	 * RA gates read from the ':0011' reply. They clamp label and board test results, and through
	 * getLux they give the lux gates that saveLuxGate writes back.
	 */
	int lable_ra_gate_top; 
	int lable_ra_gate_down;
	int board_ra_gate_top;
	int board_ra_gate_down;
	long lable_lux_gate_top;
	long lable_lux_gate_down;
	long board_lux_gate_top;
	long board_lux_gate_down;
	
	/**
	 * White-calibration reference: the lux for black and for white, and the RA of the white
	 * sample. These come from the ':0014' read or from a new calibration, and every lux-to-RA
	 * conversion uses calib_lux_black as its zero point.
	 */
	long calib_lux_black;
	long calib_lux_white;
	int calib_ra_white;
	
	/**
	 * Must run before any other call. It stores the Handlers, resets the segment table and, when
	 * exactly one bonded device matches, starts connecting at once. The outcome of the connection
	 * arrives later as EVENT_CONNECTION_SUCCESS or EVENT_CONNECTION_FAILED, not through the return
	 * value.
	 */
	public int init(Handler backgroudHandler, Handler caliberationHandler, Handler testHandler) {
		if (backgroudHandler == null || caliberationHandler == null || testHandler == null)
			return DETECTOR_FAILED_HANDLER_NULL;
		
		this.backgroundHandler = backgroudHandler;
		this.caliberationHandler = caliberationHandler;
		this.testHandler = testHandler;
	
		// DEFAULT stands for the plain white calibration until a segment is chosen.
		currentClibType = ClibType.DEFAULT;
		
		// A new map is built on every call, so reConnect drops the segment lux values; they are
		// read again once the link comes up.
		cClibDataMap = new EnumMap<ClibType, ClibDataItem>(ClibType.class);
		for (ClibType e : ClibType.values()) {
			// Each segment gets its standard RA, zero for its measured RA and lux, and a two-byte
			// code that readCSClibData and saveLuxRaCS put into bytes 5-6 of their frames.
			if (e == ClibType.DEFAULT)
				continue;
			switch(e) {
			case C11:	
				byte[] cmd11 = {0x30, 0x30};
				cClibDataMap.put(ClibType.C11, new ClibDataItem(0, C11_VALUE, 0, cmd11));
				break;
			case C12:	
				byte[] cmd12 = {0x30, 0x31};
				cClibDataMap.put(ClibType.C12, new ClibDataItem(0, C12_VALUE, 0, cmd12));
				break;
			case C13:	
				byte[] cmd13 = {0x30, 0x32};
				cClibDataMap.put(ClibType.C13, new ClibDataItem(0, C13_VALUE, 0, cmd13));
				break;
			case C14:	
				byte[] cmd14 = {0x30, 0x33};
				cClibDataMap.put(ClibType.C14, new ClibDataItem(0, C14_VALUE, 0, cmd14));
				break;
			case C15:	
				byte[] cmd15 = {0x30, 0x34};
				cClibDataMap.put(ClibType.C15, new ClibDataItem(0, C15_VALUE, 0, cmd15));
				break;	
			case C21:	
				byte[] cmd21 = {0x30, 0x35};
				// C2x entries use the five-argument constructor with type 1, so get9SegRA
				// considers them only when switchPos is 1. C1x entries default to type 0.
				cClibDataMap.put(ClibType.C21, new ClibDataItem(0, C21_VALUE, 0, cmd21, 1));
				break;
			case C22:	
				byte[] cmd22 = {0x30, 0x36};
				cClibDataMap.put(ClibType.C22, new ClibDataItem(0, C22_VALUE, 0, cmd22, 1));
				break;
			case C23:	
				byte[] cmd23 = {0x30, 0x37};
				cClibDataMap.put(ClibType.C23, new ClibDataItem(0, C23_VALUE, 0, cmd23, 1));
				break;
			}
		}
		
		// Each failure branch records a status and returns before any thread is started.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			mBTStatus = BTStatus.BT_NO_DEVICE;
			return DETECTOR_FAILED_NO_BT_DEVICE_FOUND;				
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			mBTStatus = BTStatus.BT_DEVICE_DISABLED;
			return DETECTOR_FAILED_BT_DEVICE_DISABLED;						
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() == 0) {
			mBTStatus = BTStatus.BT_NO_PAIRED_DEVICE;
			return DETECTOR_FAILED_NO_PAIRED_DEVICE;						
		} 
		
		if (pairedDevices.size() > 0) {
	        deviceList = new ArrayList<BluetoothDevice>();
			for (BluetoothDevice device : pairedDevices) {
				// Devices with a null name are skipped; only names starting with one of the two
				// prefixes count as detectors.
				if (device.getName() != null && (device.getName().startsWith("PRD") || 
					device.getName().startsWith("1509")))
					deviceList.add(device);
			}
			// A single match connects without asking. Several matches only publish their names and
			// wait for connectDevice.
			if (deviceList.size() == 1) {
				mConnectThread = new ConnectThread(deviceList.get(0));
				mBTStatus = BTStatus.BT_STARTING;
				mConnectThread.start();
				return DETECTOR_SUCCESS;
			} else 
			if (deviceList.size() > 1){
				deviceNameList = new String[deviceList.size()];
				for (int i=0; i<deviceList.size(); i++) {
					deviceNameList[i] = deviceList.get(i).getName();
				}
				mBTStatus = BTStatus.BT_DEVEICE_SELECT;
				return DETECTOR_SUCCESS;
			}
		}
		
		// Reached when bonded devices exist but none of them matches the prefixes.
		deviceName = null;
		mBTStatus = BTStatus.BT_FAILED;
		return DETECTOR_FAILED_NO_PAIRED_DEVICE;				
	}
	
	/**
	 * Null until an init call finds more than one matching device. After that it keeps the names
	 * from that call even if later init calls find fewer devices.
	 */
	public String[] getDeviceNameList() {
		return deviceNameList;
	}

	/**
	 * i indexes deviceList as built by the last init and must be below the length of
	 * deviceNameList. Status updates and success events then arrive as they do for a single
	 * device.
	 */
	public void connectDevice(int i) {
		mConnectThread = new ConnectThread(deviceList.get(i));
		mBTStatus = BTStatus.BT_STARTING;
		mConnectThread.start();
	}
	
	/**
	 * Stops the reader thread first, then any pending connect. Both fields are cleared, so a
	 * second call does nothing.
	 */
	public void onTerminate()
    {
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
    }
	
	/**
	 * Tears down both threads as onTerminate does, then re-runs init with the stored Handlers.
	 * Before the first init those Handlers are null, so the call returns
	 * DETECTOR_FAILED_HANDLER_NULL.
	 */
	public int reConnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel(); 
			mConnectedThread = null;
		}
		
		if (mConnectThread != null) {
			mConnectThread.cancel(); 
			mConnectThread = null;
		}
		return init(backgroundHandler, caliberationHandler, testHandler);
	}
		
	private byte[] cmd_read_caliberation_date = {0x3A, 0x30, 0x30, 0x31, 0x32, 0x45, 0x45, 0x0D, 0x0A};
	/**
	 * A true result only means the command was handed to the connected thread, because write
	 * swallows IO errors. The black lux comes back in a ':002100' frame, which mHandler handles.
	 */
	public boolean calibBlack() {
		if (mConnectedThread == null)
			return false;
		
		mConnectedThread.write(cmd_caliberate_black);
		return true;
	}
	private byte[] cmd_caliberate_black = {0x3A, 0x30, 0x30, 0x30, 0x35, 0x30, 0x31, 0x46, 0x41, 0x0D, 0x0A};
	private byte[] cmd_caliberate_white = {0x3A, 0x30, 0x30, 0x30, 0x35, 0x30, 0x30, 0x46, 0x42, 0x0D, 0x0A};
	private byte[] cmd_caliberate_C_white = {0x3A, 0x30, 0x30, 0x30, 0x35, 0x30, 0x32, 0x46, 0x39, 0x0D, 0x0A};
	private byte[] cmd_result_receive_success = {0x3A, 0x30, 0x30, 0x32, 0x31, 0x30, 0x30, 0x44, 0x46, 0x0D, 0x0A};
	
	/**
	 * ra is the known RA of the white sample, and it picks the calibration path. On switchPos 0
	 * with ra of 200 or more, the white RA is saved and the full white calibration runs. Otherwise
	 * ra selects a segment, is stored as that segment's clibRaValue, and a segment measurement is
	 * requested. Example: switchPos 0 and ra 35 give C13, since 35 is not below 20 or 30 but is
	 * below 45.
	 */
	public boolean calibWhite(int ra) {
		if (mConnectedThread == null)
			return false;

		
		if (switchPos == 0) {
			if (ra<C11_VALUE) {
				currentClibType = ClibType.C11;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else if (ra<C12_VALUE) {
				currentClibType = ClibType.C12;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else if (ra<C13_VALUE) {
				currentClibType = ClibType.C13;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else if (ra<C14_VALUE) {
				currentClibType = ClibType.C14;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else if (ra<C15_VALUE) {
				currentClibType = ClibType.C15;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} 

			// Plain white path. The ':000400' reply triggers the white command, and that command's
			// ':002101' reply leads on to saveLuxGate and the date save.
			if (ra >= C15_VALUE) {
				currentClibType = ClibType.DEFAULT;
				calib_ra_white = ra;
				mConnectedThread.write(saveWhiteRA());
				return true;
			}
		} else {
			// Every non-zero switchPos uses the C2x bounds, and ra of 200 or more falls to C23.
			if (ra<C21_VALUE) {
				currentClibType = ClibType.C21;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else if (ra<C22_VALUE) {
				currentClibType = ClibType.C22;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} else {
				currentClibType = ClibType.C23;
				if (D) Log.i(TAG, "calib" + currentClibType.toString() + " ra=" + ra);
			} 			
		}
		// The segment's lux arrives in the ':002108' reply, where it is rescaled from clibRaValue
		// to the segment's standard RA.
		ClibDataItem item = cClibDataMap.get(currentClibType);
		item.clibRaValue = ra;
		mConnectedThread.write(cmd_caliberate_C_white);
		return true;
	}
	
	private byte[] cmd_read_ra_gate = {0x3A, 0x30, 0x30, 0x31, 0x31, 0x45, 0x46, 0x0D, 0x0A};
	private byte[] cmd_read_lux_gate = {0x3A, 0x30, 0x30, 0x31, 0x33, 0x45, 0x44, 0x0D, 0x0A};
	private byte[] cmd_read_calib_lux = {0x3A, 0x30, 0x30, 0x31, 0x34, 0x45, 0x43, 0x0D, 0x0A};
	private byte[] cmd_clear_device = {0x3A, 0x30, 0x30, 0x30, 0x38, 0x46, 0x38, 0x0D, 0x0A};
	private byte[] cmd_read_switch_position = {0x3A, 0x30, 0x30, 0x31, 0x45, 0x45, 0x32, 0x0D, 0x0A}; 

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs this object. Replies, their follow-up writes and the client notifications all
	 * happen on that thread, one frame at a time.
	 */
	@SuppressLint("HandlerLeak")
	protected final Handler mHandler = new Handler() {   
		    	@Override        
		    	public void handleMessage(Message msg) {            
		    	  	switch (msg.what) {                
		    	  	case BT_EVENT_MESSAGE_READ:      
		    	  		byte[] result = (byte[])msg.obj;
		    	  		// The array is a copy of the reader thread's whole 1024-byte buffer, so str can hold
		    	  		// leftovers from earlier, longer frames. Only prefix checks and fixed
		    	  		// offsets are used on it, and the if-blocks are not chained, so a new
		    	  		// prefix must not overlap an existing one.
		    	  		String str = new String(result);

		    	  		// arg1 is ptr+1 from the reader, so this logs ptr-1 characters: the frame
		    	  		// up to and including its CR, without the LF.
		    	  		if (D) Log.i(TAG, "<<<<" + str.substring(0, msg.arg1-2));
		    	  		
		    	  		// Black calibration reply: acknowledge it, then take the lux from the six
		    	  		// hex digits at offsets 7-12.
		    	  		if (str.startsWith(":002100")) {
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			calib_lux_black = ASCStrINT(result, 7, 12);
		    	  			if (D) Log.i(TAG, "calib_lux_black=" + calib_lux_black);
		    	  			if (caliberationHandler != null)
		    	  				caliberationHandler.obtainMessage(EVENT_CALIBERATION_BLACK_COMPLETE, 0, 0, 0).sendToTarget();
		    	  		}
		    	  		
		    	  		// White calibration reply: store the white lux, then write the lux gates
		    	  		// recomputed from it. The ':000300' answer finishes the calibration.
		    	  		if (str.startsWith(":002101")) {
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			calib_lux_white = ASCStrINT(result, 7, 12);
		    	  			if (D) Log.i(TAG, "calib_lux_white=" + calib_lux_white);
		    	  			// Pauses the handler's thread before the next write. saveLuxGate below
		    	  			// reads the calib_lux_white value that was just set.
		    	  			try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    	  			mConnectedThread.write(saveLuxGate());
		    	  		}  
		    	  		
		    	  		// Segment measurement reply. The measured lux belongs to the sample's RA
		    	  		// (clibRaValue), and getLux rescales it to the segment's standard RA.
		    	  		// Example: black 1000, measured 3000, clibRaValue 25 and stdRaValue 30
		    	  		// give 30*(3000-1000)/25+1000 = 3400.
		    	  		if (str.startsWith(":002108")) {
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			if (D) Log.i(TAG, "RA " + currentClibType.toString()
		    	  					+ " Lux " + ASCStrINT(result, 7, 12));
		    	  			ClibDataItem item = cClibDataMap.get(currentClibType);
		    	  			item.stdLuxValue = getLux(calib_lux_black,
		    	  					ASCStrINT(result, 7, 12), 
		    	  					item.clibRaValue,
		    	  					item.stdRaValue);
		    	  			if (D) Log.i(TAG, "RA " + item.stdRaValue
		    	  					+ " Lux " + item.stdLuxValue);
		    	  			try {
		    	  				//need to wait, for hardware
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		    	  			// Writes the segment code and its new lux to the device.
		    	  			mConnectedThread.write(saveLuxRaCS(item));
		    	  		}  
		    	  		// Lux gate save reply. On success it notifies completion and saves the
		    	  		// current date and time, and that save in turn re-reads the stored
		    	  		// calibration data.
		    	  		if (str.startsWith(":0003")) {
		    	  			if (str.startsWith(":000300")) {
		    	  				if (D) Log.i(TAG, "Success: Save Lux Gate ");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_WHITE_COMPLETE, 0, 0, 0).sendToTarget();
								mConnectedThread.write(saveCliberationDate());
		    	  			} else {
		    	  				if (D) Log.e(TAG, "Failed: Save Lux Gate ");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_FAILED, 0, 0, 0).sendToTarget();
		    	  			}
		    	  		}  
		    	  		
		    	  		// White RA save reply. On success the white calibration command follows,
		    	  		// continuing the chain started in calibWhite.
		    	  		if (str.startsWith(":0004")) {
		    	  			if (str.startsWith(":000400")) {
		    	  				if (D) Log.i(TAG, "Success: Save RA white ");
		    	  				mConnectedThread.write(cmd_caliberate_white);
		    	  			} else {
		    	  				if (D) Log.e(TAG, "Failed: Save RA white ");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_FAILED, 0, 0, 0).sendToTarget();
		    	  			}
		    	  		}
		    	  		// Only failure is reported to a client; success is just logged.
		    	  		if (str.startsWith(":0005")) {
		    	  			if (str.startsWith(":000500")) {
		    	  				if (D) Log.i(TAG, "Success: Start Caliberation ");
		    	  			} else {
		    	  				if (D) Log.e(TAG, "Failed: Start Caliberation ");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_FAILED, 0, 0, 0).sendToTarget();
		    	  			}
		    	  		} 
		    	  		// Test replies ':002102' to ':002107' each carry one lux value at offsets
		    	  		// 7-12, converted with get9SegRA. arg1 gives the band: 0 unclamped, 2
		    	  		// clamped between the gates, 1 raised to at least the top gate. arg2 is
		    	  		// the RA.
		    	  		if (str.startsWith(":002102")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
		    	  			if (testHandler != null)
		    	  				testHandler.obtainMessage(EVENT_LABLE_TEST_RESULT, 0, raResult, 0).sendToTarget();
		    	  		}
		    	  		if (str.startsWith(":002103")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
		    	  			// Clamps into the range down to top-1. Example: with gates 50 and 150,
		    	  			// RA 160 becomes 149 and RA 30 becomes 50.
		    	  			if (raResult < lable_ra_gate_down) 
		    	  				raResult = lable_ra_gate_down;
		    	  			if (raResult >= lable_ra_gate_top) 
		    	  				raResult = lable_ra_gate_top - 1;
	    	  				if (D) Log.i(TAG, "Lux " + luxVal);
	    	  				if (D) Log.i(TAG, "RA " + raResult);
		    	  			if (testHandler != null)
			    	  			testHandler.obtainMessage(EVENT_LABLE_TEST_RESULT, 2, raResult, 0).sendToTarget();
		    	  			}
		    	  		if (str.startsWith(":002104")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
		    	  			// Only a floor: values below the top gate are raised to it, and higher
		    	  			// values pass through.
		    	  			if (raResult < lable_ra_gate_top) 
		    	  				raResult = lable_ra_gate_top;
	    	  				if (D) Log.i(TAG, "Lux " + luxVal);
	    	  				if (D) Log.i(TAG, "RA " + raResult);
		    	  			if (testHandler != null)
			    	  			testHandler.obtainMessage(EVENT_LABLE_TEST_RESULT, 1, raResult, 0).sendToTarget();
		    	  			}
		    	  		// Board results mirror the label ones, using the board gates and
		    	  		// EVENT_BOARD_TEST_RESULT.
		    	  		if (str.startsWith(":002105")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
	    	  				if (D) Log.i(TAG, "Lux " + ASCStrINT(result, 7, 12));
	    	  				if (D) Log.i(TAG, "RA " + raResult);
		    	  			if (testHandler != null)
		    	  				testHandler.obtainMessage(EVENT_BOARD_TEST_RESULT, 0, raResult, 0).sendToTarget();
		    	  			}
		    	  		if (str.startsWith(":002106")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
		    	  			if (raResult < board_ra_gate_down) 
		    	  				raResult = board_ra_gate_down;
		    	  			if (raResult >= board_ra_gate_top) 
		    	  				raResult = board_ra_gate_top - 1;
	    	  				if (D) Log.i(TAG, "RA " + ASCStrINT(result, 7, 12));
	    	  				if (D) Log.i(TAG, "Lux " + raResult);
		    	  			if (testHandler != null)
			    	  			testHandler.obtainMessage(EVENT_BOARD_TEST_RESULT, 2, raResult, 0).sendToTarget();
		    	  			}
		    	  		if (str.startsWith(":002107")) {	
		    	  			mConnectedThread.write(cmd_result_receive_success);
		    	  			long luxVal = ASCStrINT(result, 7, 12);
		    	  			int raResult=get9SegRA(luxVal);
		    	  			if (raResult < board_ra_gate_top) 
		    	  				raResult = board_ra_gate_top;
	    	  				if (D) Log.i(TAG, "RA " + ASCStrINT(result, 7, 12));
	    	  				if (D) Log.i(TAG, "Lux " + raResult);
		    	  			if (testHandler != null)
			    	  			testHandler.obtainMessage(EVENT_BOARD_TEST_RESULT, 1, raResult, 0).sendToTarget();
		    	  			}
		    	  		// Device-name reply. It reports the connection and starts the read chain:
		    	  		// date, RA gates, lux gates, calibration lux, then the segment table.
		    	  		if (str.startsWith(":0017")) {	
		    	  			if (backgroundHandler != null) {
		    	  				// A fixed 14-character field at offsets 5-18, trimmed. The
		    	  				// substring cannot run short, because str spans the whole cloned
		    	  				// buffer.
		    	  				deviceName = str.substring(5, 19).trim();
		    	  				backgroundHandler.obtainMessage(EVENT_CONNECTION_SUCCESS, 0, 0, deviceName).sendToTarget(); 
								mConnectedThread.write(cmd_read_caliberation_date);
		    	  			}
		    	  		}
		    	  		// Error replies are only logged; nothing is resent and no client is told.
		    	  		if (str.startsWith(":0081")) {	
		    	  			if (str.startsWith(":008101")) {
			    	  			if (D) Log.e(TAG, "Failed: Function code is wrong"); 
		    	  			}
		    	  			if (str.startsWith(":008102")) {
			    	  			if (D) Log.e(TAG, "Failed: Data address wrong"); 
		    	  			}
		    	  			if (str.startsWith(":008103")) {
			    	  			if (D) Log.i(TAG, "Failed: Data wrong"); 
		    	  			}
		    	  			if (str.startsWith(":008104")) {
			    	  			if (D) Log.i(TAG, "Failed: Detector device error"); 
		    	  			}
		    	  			if (str.startsWith(":008105")) {
			    	  			if (D) Log.i(TAG, "Failed: Comfirm received, please wait");
		    	  			}
		    	  			if (str.startsWith(":008106")) {
			    	  			if (D) Log.i(TAG, "Failed: Detecor is busy, try again later"); 
		    	  			}
		    	  			if (str.startsWith(":008107")) {
			    	  			if (D) Log.i(TAG, "Failed: Detector runtime error, need diagnoise"); 
		    	  			}
		    	  			if (str.startsWith(":008108")) {
			    	  			if (D) Log.i(TAG, "Failed: rfc error, resend message"); 
		    	  			}
		    	  		}
		    	  		// Calibration-date reply: five fields of two hex digits each at offsets
		    	  		// 5-14, giving the year within the century, month, day, hour and minute.
		    	  		if (str.startsWith(":0012")) {	
		    	  			if (backgroundHandler != null) {
		    	  				if (!str.startsWith(":0012FF")) {//FF: no caliberation date info
		    	  					try {
										int year = (int) ASCStrINT(result, 5, 6);
										int mon = (int) ASCStrINT(result, 7, 8);
										int day = (int) ASCStrINT(result, 9, 10);
										int hour = (int) ASCStrINT(result, 11, 12);
										int min = (int) ASCStrINT(result, 13, 14);
										
										// Any parse failure is caught, so only the event is
										// skipped; the next read below still goes out.
										long calibStamp=Date.parse(String.format("20%d/%d/%d %d:%d", year, mon, day, hour, min)); 

										if (D) Log.i(TAG, "Last cliberation date:" + 
					    	  					String.format("20%02d/%02d/%02d %02d:%02d", year, mon, day, hour, min));
					    	  			// Whole hours since calibration, sent as a String.
					    	  			// Example: 7,200,000 ms elapsed gives 2.
					    	  			long gap=((System.currentTimeMillis() - calibStamp)/1000/3600);
					    	  			backgroundHandler.obtainMessage(EVENT_CALIBERATION_DATE, 0, 0, String.valueOf(gap)).sendToTarget(); 
		    	  					} catch (Exception e) {
		    	  						if (D) Log.e(TAG, "Get Caliberation Date Error");
		    	  					}
								} 
		    	  				// Sent whether or not a date was stored, so the chain continues.
		    	  				mConnectedThread.write(cmd_read_ra_gate);
		    	  			}
		    	  		}
		    	  		// Date save reply. Whether it succeeded or not, the date is read back,
		    	  		// which reruns the whole read chain and refreshes the gates, the
		    	  		// calibration lux and the segment table.
		    	  		if (str.startsWith(":0002")) {	
		    	  			if (str.startsWith(":000200")) {
			    	  			if (D) Log.i(TAG, "Success: Save Caliberation Date "); 
		    	  			}
		    	  			else {
		    	  				if (D) Log.e(TAG, "Failed: Save Caliberation Date "); 
		    	  			}

		    	  			mConnectedThread.write(cmd_read_caliberation_date);
		    	  		}
		    	  		
		    	  		// Four RA gates of four hex digits each. Example: '01F4' reads as 500.
		    	  		if (str.startsWith(":0011")) {	
		    	  			if (backgroundHandler != null) {
		    	  				lable_ra_gate_top = (int)ASCStrINT(result, 5, 8);
		    	  				lable_ra_gate_down = (int)ASCStrINT(result, 9, 12);
		    	  				board_ra_gate_top = (int)ASCStrINT(result, 13, 16);
		    	  				board_ra_gate_down = (int)ASCStrINT(result, 17, 20);
		    	  				if (D) Log.i(TAG, "Read: lable_ra_gate_top:" + lable_ra_gate_top);
		    	  				if (D) Log.i(TAG, "Read: lable_ra_gate_down:" + lable_ra_gate_down);
		    	  				if (D) Log.i(TAG, "Read: board_ra_gate_top:" + board_ra_gate_top);
		    	  				if (D) Log.i(TAG, "Read: board_ra_gate_down:" + board_ra_gate_down);
		    	  				
			    	  			mConnectedThread.write(cmd_read_lux_gate);								
		    	  			}
		    	  		}

		    	  		// Four lux gates of six hex digits each. The next read is written even
		    	  		// when backgroundHandler is null.
		    	  		if (str.startsWith(":0013")) {	
		    	  			if (backgroundHandler != null) {
		    	  				lable_lux_gate_top = ASCStrINT(result, 5, 10);
		    	  				lable_lux_gate_down = ASCStrINT(result, 11, 16);
		    	  				board_lux_gate_top = ASCStrINT(result, 17, 22);
		    	  				board_lux_gate_down = ASCStrINT(result, 23, 28);
		    	  				if (D) Log.i(TAG, "Read: lable_lux_gate_top:" + lable_lux_gate_top);
		    	  				if (D) Log.i(TAG, "Read: lable_lux_gate_down:" + lable_lux_gate_down);
		    	  				if (D) Log.i(TAG, "Read: board_lux_gate_top:" + board_lux_gate_top);
		    	  				if (D) Log.i(TAG, "Read: board_lux_gate_down:" + board_lux_gate_down);
		    	  			}
		    	  			mConnectedThread.write(cmd_read_calib_lux);
		    	  		}

		    	  		// Calibration lux and white RA. After them the segment table is read one
		    	  		// entry per round trip, starting at C11.
		    	  		if (str.startsWith(":0014")) {	
		    	  			if (backgroundHandler != null) {
		    	  				calib_lux_black = ASCStrINT(result, 5, 10);
		    	  				calib_lux_white = ASCStrINT(result, 11, 16);
		    	  				calib_ra_white = (int) ASCStrINT(result, 17, 20);
		    	  				if (D) Log.i(TAG, "Read: calib_lux_black:" + calib_lux_black);
		    	  				if (D) Log.i(TAG, "Read: calib_lux_white:" + calib_lux_white);
		    	  				if (D) Log.i(TAG, "Read: calib_ra_white:" + calib_ra_white);
		    	  			}

							currentClibType= ClibType.C11;
			    	  		readCSClibData();
		    	  		}
		    	  		
		    	  		// Segment table reply: store the lux in the current segment, advance with
		    	  		// getNext and request the next entry. After C23, getNext gives null and
		    	  		// readCSClibData stops.
		    	  		if (str.startsWith(":001D")) {	
		    	  			if (backgroundHandler != null) {
		    	  				if (D) Log.i(TAG, "Read: " + ASCStrINT(result, 5, 6) + "_lux:" + ASCStrINT(result, 7, 12));
		    	  				ClibDataItem item = cClibDataMap.get(currentClibType);
		    	  				item.stdLuxValue = ASCStrINT(result, 7, 12);
			    	  			currentClibType = currentClibType.getNext();
			    	  			readCSClibData();
		    	  			}
		    	  		}
		    	  		
		    	  		// Switch position from two hex digits at offsets 5-6. It is stored before
		    	  		// any Handler is told, so later test replies are converted with the new
		    	  		// segment group.
		    	  		if (str.startsWith(":001E") || str.startsWith(":0022")) {	
		    	  			int postion = (int) ASCStrINT(result, 5, 6);
		    	  			switchPos = postion;
		    	  			if (caliberationHandler != null) {
		    	  				if (D) Log.i(TAG, "Read: Switch Position:" + postion);
		    	  				caliberationHandler.obtainMessage(EVENT_DEVICE_SWITCH_POS, postion, 0, 0).sendToTarget(); 
		    	  			}
		    	  			if (testHandler != null) {
		    	  				if (D) Log.i(TAG, "Read: Switch Position:" + postion);
		    	  				testHandler.obtainMessage(EVENT_DEVICE_SWITCH_POS, postion, 0, 0).sendToTarget(); 
		    	  			}	
		    	  			if (backgroundHandler != null) {
		    	  				if (D) Log.i(TAG, "Read: Switch Position:" + postion);
		    	  				backgroundHandler.obtainMessage(EVENT_DEVICE_SWITCH_POS, postion, 0, 0).sendToTarget(); 
		    	  			}		    	  					
		    	  		}

		    	  		// Segment save outcome: '00' after the four-character prefix means success
		    	  		// and 'EF' means failure. Other codes are ignored.
		    	  		if (str.startsWith(":000D")  || str.startsWith(":000E")) {	
		    	  			if (str.startsWith(":000D00")) {
			    	  			if (D) Log.i(TAG, currentClibType.toString() + " Caliberation Success");
			    	  			if (caliberationHandler != null) {
			    	  				caliberationHandler.obtainMessage(EVENT_CALIBERATION_WHITE_COMPLETE, 0, 0, 0).sendToTarget(); 
			    	  			}
		    	  			}
		    	  			if (str.startsWith(":000DEF")) {
			    	  			if (D) Log.e(TAG, currentClibType.toString() + " Caliberation Failed");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_FAILED, 0, 0, 0).sendToTarget();
		    	  			}
		    	  			if (str.startsWith(":000E00")) {
			    	  			if (D) Log.i(TAG, currentClibType.toString() + " Caliberation Success");
			    	  			if (caliberationHandler != null) {
			    	  				caliberationHandler.obtainMessage(EVENT_CALIBERATION_WHITE_COMPLETE, 0, 0, 0).sendToTarget(); 
			    	  			}		    	  				
		    	  			}
		    	  			if (str.startsWith(":000EEF")) {
			    	  			if (D) Log.e(TAG, currentClibType.toString() + " Caliberation Failed");
		    	  				if (caliberationHandler != null)
		    	  					caliberationHandler.obtainMessage(EVENT_CALIBERATION_FAILED, 0, 0, 0).sendToTarget();
		    	  			}
		    	  		}
		    	  		break;                
		    	  	// The first command written on a new link; its reply starts the read chain.
		    	  	case BT_EVENT_CONNECT:                    
		    	  		if (D) Log.i(TAG, "Connect Success");       
		    	  		byte cmd[] = {0x3A, 0x30, 0x30, 0x31, 0x37, 0x45, 0x39, 0x0D, 0x0A};
		    	  		mConnectedThread.write(cmd);
		    	  		break;            
		    	  	}            
		    	  	super.handleMessage(msg);        
		    	}  
		     
		    	// Converts a measured lux to RA. Segments of the current switch group are tried in
		    	// declaration order, and the first whose stored lux is above luxVal serves as the
		    	// white point, with the result kept below its standard RA. Segments whose stored
		    	// lux is 0 never match. Example: black 1000, C11 lux 1080 with RA 20, and luxVal
		    	// 1040 give 20/80*40 = 10.
		    	private int get9SegRA(long luxVal) {
	    	  				for (ClibType e : ClibType.values()) {
	    	  				if (e == ClibType.DEFAULT)
	    	  				continue;
	    	  				ClibDataItem item=cClibDataMap.get(e);
	    	  				if (item.type==switchPos) {
	    	  					if (luxVal < item.stdLuxValue) {
	    	  						int raResult=getRA(calib_lux_black
		    	  								, item.stdLuxValue
		    	  								, item.stdRaValue
		    	  								, luxVal);
		    	  						if (raResult >= item.stdRaValue) 
		    	  							raResult = item.stdRaValue - 1;
		    	  		    	  		if (D) Log.i(TAG, "Lux " + luxVal);
		    	  		    	  		if (D) Log.i(TAG, "RA " + raResult);
		    	  		    	  		return raResult;		    	
						}
					}
				}

	    	  			// Fallback for readings at or above the lux of every matching segment: the
	    	  			// plain white calibration, with no cap.
	    	  			int raResult=getRA(calib_lux_black
	    	  					, calib_lux_white
	    	  					, calib_ra_white
	    	  					, luxVal);
	    	  			if (D) Log.i(TAG, "Lux " + luxVal);
	    	  			if (D) Log.i(TAG, "RA " + raResult);
	    	  			return raResult;
					}	    	 
					}; 
		/**
		 * Owns the connect attempt. On success it hands the socket to a new ConnectedThread and
		 * plays no further part.
		 */
		private class ConnectThread extends Thread {    
	    	private final BluetoothSocket mmSocket;    
	    	private final BluetoothDevice mmDevice;     
	    	/**
	    	 * If socket creation fails, mmSocket stays null and the status becomes BT_FAILED. run
	    	 * then takes the connect-failure path.
	    	 */
	    	public ConnectThread(BluetoothDevice device) {        
	    		  BluetoothSocket tmp = null;
	    		  mmDevice = device;
	              try {            
	            	  tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
	              } catch (IOException e) { 
	            	  Log.e(TAG, "Socket createRfcommSocketToServiceRecord Error");
	            	  mBTStatus = BTStatus.BT_FAILED; 
	              }   
	              mmSocket = tmp;              
	    	}     public void run() {
	    	        // Cancel discovery because it will slow down the connection
	    	        mBluetoothAdapter.cancelDiscovery();
	    	 
	    	        try {
	    	            // Connect the device through the socket. This will block
	    	            // until it succeeds or throws an exception
	    	            if (mmSocket == null) throw new IOException("no socket");
	    	            mmSocket.connect();
	    	            mBTStatus = BTStatus.BT_CONNECT;
	    	        } catch (IOException connectException) {
	    	            // Unable to connect; close the socket and get out, silently when canceled
	    	        	if (canceled) return;
	    	        	mBTStatus = BTStatus.BT_FAILED;
	    	        	try {
							if (mmSocket != null) mmSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	    	        	Log.e(TAG, "Socket connect Error");
	    	    		// Only the background and calibration Handlers hear of the failure;
	    	    		// testHandler does not.
	    	    		if (backgroundHandler != null) {
	    	    			backgroundHandler.obtainMessage(EVENT_CONNECTION_FAILED, 0, 0, 0).sendToTarget(); 
	    	    		}
	    	    		if (caliberationHandler != null) {
	    	    			caliberationHandler.obtainMessage(EVENT_CONNECTION_FAILED, 0, 0, 0).sendToTarget(); 
	    	    		}
	    	            return;
	    	        }
	     
	    	        // Do work to manage the connection (in a separate thread)
	    	            if (mmSocket != null) {
	    	    		    // mConnectedThread is assigned before BT_EVENT_CONNECT is posted, so
	    	    		    // the handler's first write finds the new thread.
	    	    		    mConnectedThread = new ConnectedThread(mmSocket);
	    	    			mConnectedThread.start();

	    	    			// Notify the handler that the connection is established
	    	    			if (mHandler != null) {
	    	    				mHandler.obtainMessage(BT_EVENT_CONNECT, 0, 0, 0).sendToTarget();  
	    	    			}
	    	        }
	    	    	}
	     
	    	/**
	    	 * Volatile because cancel runs on another thread while run is blocked in connect.
	    	 * Closing the socket makes connect throw, and this flag marks that case as expected.
	    	 */
	    	private volatile boolean canceled=false;
	    	/** Will cancel an in-progress connection, and close the socket */    public void cancel() {        try {            canceled=true; if (mmSocket != null) mmSocket.close();        } catch (IOException e) { 
	    	Log.e(TAG, "CLOSE of connect socket failed");        }    }
	   }
		/**
		 * Owns the open socket. run loops on blocking reads and frames the data, while write is
		 * called from mHandler's thread to send commands.
		 */
		private class ConnectedThread extends Thread {    
			private final BluetoothSocket mmSocket;    
	    	private final InputStream mmInstream;    
	    	private final OutputStream mmOutStream;    
	    	
	    	/**
	    	 * If getting a stream fails, the status becomes BT_FAILED and that stream field stays
	    	 * null.
	    	 */
	    	public ConnectedThread(BluetoothSocket socket) {        
	    		mmSocket = socket;        
	    		InputStream tmpIn = null;  
	    		OutputStream tmpOut = null;   
	    		// Get the input and output streams, using temp objects because member streams are final
	    		try {            
	    			tmpIn = socket.getInputStream();  
	    			tmpOut = socket.getOutputStream();       
	    			} catch (IOException e) {   
	    				Log.e(TAG, "Socket Error");
	    				mBTStatus = BTStatus.BT_FAILED;
	    				}        
	    		mmInstream = tmpIn;  
	    		mmOutStream = tmpOut;    
	    		}     
    /**
     * Set by cancel so that the read failure caused by closing the streams is not reported as a
     * lost connection.
     */
    private boolean canceled=false;
	    	public void run() {       
	    		// Raw chunk from one read. A frame may span several chunks, or several frames may
	    		// share one.
	    		byte[] buffer = new byte[1024];  // buffer store for the stream       
	    		int bytes = 0; // bytes returned from read()       
	    		int ptr=0;
	    		// Accumulates the current frame; ptr is its length so far.
	    		byte[] result = new byte[1024];   
	    		// Keep listening to the InputStream while connected
	    		while (true) {            
	    			try {                
	    				// Read from the InputStream               
	    				bytes = mmInstream.read(buffer); 
	    				mBTStatus = BTStatus.BT_CONNECTED;
	    				// Example: ptr 1000 and a 30-byte chunk would pass 1024, so the partial
	    				// frame is dropped and the chunk starts a new one.
	    				if (ptr + bytes > result.length) {
	    					// no line end within a full buffer: drop the partial line
	    					ptr = 0;
	    				}
	    				for (int i=0; i<bytes; i++) {
	    					result[ptr++] = buffer[i];

	    					// A frame is complete when the accumulated data ends in CR LF, also
	    					// inside a chunk.
	    					if (ptr > 1 && (result[ptr-2] == 0x0D && result[ptr-1] == 0x0A)) {
	    						// Each frame goes out in its own copy of result, as the next one reuses
	    						// it. arg1 carries ptr+1, which the handler's log relies on.
	    						mHandler.obtainMessage(BT_EVENT_MESSAGE_READ, ptr+1, -1, result.clone()).sendToTarget();		        
	    						ptr = 0;
	    					}
	    				}
	    				
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				Log.e(TAG, "Blutooth connection failed");

	    				// Reached both on a real loss of the link and after cancel, but only a
	    				// real loss notifies the clients. Either way the loop ends and the thread
	    				// finishes.
	    				if (!canceled) {
		    				if (caliberationHandler != null)
		    					caliberationHandler.obtainMessage(EVENT_CONNECTION_FAILED, 0, 0, 0).sendToTarget();
		    				if (backgroundHandler != null)
		    					backgroundHandler.obtainMessage(EVENT_CONNECTION_FAILED, 0, 0, 0).sendToTarget();
		    				mBTStatus = BTStatus.BT_FAILED;
	    				}
	    				 
	    				 break;            
	    			}        
	    			}    
	    		}     /* Call this from the main activity to send data to the remote device */    
	    	/**
	    	 * Writes the whole frame in one call. IO errors are only printed, so callers cannot
	    	 * tell that a write was lost.
	    	 */
	    	public void write(byte[] bytes) {        
	    		try {            
	    			mmOutStream.write(bytes);    
	    		
	    			if (D) Log.i(TAG, ">>>>" + new String (bytes)); 
	    		} catch (IOException e) { 
	    			
	    			e.printStackTrace();
	    			}    
	    	}     
	    	/* Call this from the main activity to shutdown the connection */    
	    	public void cancel() {        
	    		// Closing the streams and the socket unblocks the pending read in run, which then
	    		// exits quietly because canceled is set.
	    		try {     
	    			canceled=true;
	    			mmInstream.close();           
	    			mmOutStream.close();     
	    			Log.i(TAG, "Stream Closed");           
	    			mmSocket.close();   
	    			Log.i(TAG, "Socket Closed");        
	    			} catch (IOException e) {    
	    				e.printStackTrace();        
	    				}    
	    		} 
	    	} 
	       
		
	/**
	 * One calibration segment. stdRaValue is its fixed standard RA, clibRaValue the RA of the
	 * sample last used to calibrate it, stdLuxValue the lux matching stdRaValue, cmd its two-byte
	 * code in frames, and type the switch position it belongs to.
	 */
	class ClibDataItem {
		public ClibDataItem(int clibRaValue, int stdRaValue,
				long stdLuxValue, byte[] cmd) {
			this.clibRaValue = clibRaValue;
			this.stdRaValue = stdRaValue;
			this.stdLuxValue = stdLuxValue;
			this.cmd = cmd;
			// The four-argument form gives type 0.
			this.type = 0;
			}
		public ClibDataItem(int clibRaValue, int stdRaValue,
				long stdLuxValue, byte[] cmd, int type) {
			this.clibRaValue = clibRaValue;
			this.stdRaValue = stdRaValue;
			this.stdLuxValue = stdLuxValue;
			this.cmd = cmd;
			this.type = type;
		}	
		public int clibRaValue;
		public int stdRaValue;
		public long  stdLuxValue;
		public byte[] cmd;
		public int type;
	}
	/**
	 * Declaration order matters. getNext walks it for the table read, and get9SegRA tries segments
	 * in it from the lowest standard RA up.
	 */
	public enum ClibType {
		DEFAULT,
		C11, C12, C13, C14, C15,
		C21, C22, C23;
		/**
		 * Returns null after C23, which ends the readCSClibData chain.
		 */
		public ClibType getNext() {
			return ordinal() < values().length - 1 ? values()[ordinal() + 1] : null;
		}		
	}
	
	private ClibType currentClibType;
	private Map<ClibType, ClibDataItem> cClibDataMap;
	
	/**
	 * Inverse of the linear part of getRA: the lux for RA ra on the line through (0, black) and
	 * (whiteRa, white). Any zero input gives 0, and integer division truncates. Example: black
	 * 1000, white 5000, whiteRa 200 and ra 150 give 150*4000/200+1000 = 4000.
	 */
	private long getLux(long black, long white, int whiteRa, int ra) {
		if (black == 0 || white == 0 || whiteRa == 0 || ra == 0)
			return 0;
		return ra*(white-black)/whiteRa + black;
	}
	
	/**
	 * Lux to RA: linear with slope Kc = Rc/(LXwhite-LXblack) up to the lux where RA reaches 350,
	 * then 0.9 times that slope beyond it. Any zero input, or LX at or below black, gives 0.
	 * Example: black 1000, white 1800 and Rc 200 give Kc 0.25 and a break at 2400. LX 1400 then
	 * gives 100, and LX 3000 gives 350+600*0.225 = 485.
	 */
	private int getRA(long LXblack, long LXwhite, int Rc, long LX) {
		if (LXblack == 0 || LXwhite == 0 || Rc == 0 || LX == 0)
			return 0;
		
		if (LX <= LXblack)
			return 0;
		
		//LXblack: Black Gate;
		//LXwhite: White Gate;
		//Rc: White Gate RA value;
		//LX: Current Measure LX;
		float Kc, Ku1;
		int RA;

		long LX350;
		Kc = (float)(Rc) / (LXwhite - LXblack);
		if (D) Log.i(TAG, "LX=" + LX + " LXwhite=" + LXwhite);
		// The lux at which the linear part reaches RA 350.
		LX350 = (long)(350 / Kc) + LXblack;

		if ((LX <= LX350) && (LX >= 0)) 
		{

			RA = (int)(Kc * (LX - LXblack));

		}
		else
		{	
			Ku1 = (float) (0.9 * Kc);
			if (LX > LX350) RA = (int) (350 + (LX - LX350) * Ku1);
			else RA = 0;
		}

		return (RA);
	}

	/**
	 * Turns a decimal digit string into two uppercase hex ASCII bytes. Example: '45' gives '2D'.
	 */
	private byte[] strToHexByte(String str) {
		return String.format("%02X", Integer.parseInt(str)).getBytes();
	}
	
	/**
	 * Fills the two checksum characters at length-4 and length-3. The hex-digit pairs from index 1
	 * up to the checksum are summed, negated as a byte and written as two hex digits; index 0 and
	 * the trailing CR LF are skipped. Example: pairs 01 and 02 sum to 3, so the checksum is FD.
	 */
	private byte[] makeCMDLRC(byte[] cmd) {
		int sum = 0;
		for (int i=1;i<cmd.length-4; i+=2) {
			sum += ASC2INT(cmd[i])*16 + ASC2INT(cmd[i+1]);
		}
		byte sumbyte = (byte) -sum;
		String sumstr=String.format("%02X", sumbyte);
		cmd[cmd.length-4] = sumstr.getBytes()[0];
		cmd[cmd.length-3] = sumstr.getBytes()[1];

		return cmd;
	}

	
	/**
	 * Requests the stored lux of the current segment; a null currentClibType ends the chain. Bytes
	 * 7-8 are left for makeCMDLRC.
	 */
	private void readCSClibData() {
		if (currentClibType == null)
			return;
		
		byte cmd[] = new byte[11];
		cmd[0] = 0x3A;
		cmd[1] = 0x30;
		cmd[2] = 0x30;
		cmd[3] = 0x31;
		cmd[4] = 0x44;
		ClibDataItem item = cClibDataMap.get(currentClibType);	
		cmd[5] = item.cmd[0];
		cmd[6] = item.cmd[1];
		cmd[9] = 0x0D;
		cmd[10] = 0x0A;

		mConnectedThread.write(makeCMDLRC(cmd));
	}
	
	/**
	 * The white RA as four hex digits in bytes 5-8. Example: 250 becomes '00FA'.
	 */
	private byte[] saveWhiteRA() {
		byte cmd[] = new byte[13];
		cmd[0] = 0x3A;
		cmd[1] = 0x30;
		cmd[2] = 0x30;
		cmd[3] = 0x30;
		cmd[4] = 0x34;
		String str_white_ra=String.format("%04X", calib_ra_white);
		byte[] byte_white_ra = str_white_ra.getBytes();
		cmd[5] = byte_white_ra[0];
		cmd[6] = byte_white_ra[1];
		cmd[7] = byte_white_ra[2];
		cmd[8] = byte_white_ra[3];
		cmd[11] = 0x0D;
		cmd[12] = 0x0A;
		
		return makeCMDLRC(cmd);
	}
	
	/**
	 * Two-digit year, month, day, hour and minute of the local clock, each as two hex digits in
	 * bytes 5-14. Seconds are not sent, and bytes 15-16 take the checksum.
	 */
	private byte[] saveCliberationDate() {
		byte cmd[] = new byte[19];
		cmd[0] = 0x3A;
		cmd[1] = 0x30;
		cmd[2] = 0x30;
		cmd[3] = 0x30;
		cmd[4] = 0x32;

		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String date = sDateFormat.format(curDate);    
		String[] dateStrs = date.split("-");  
		byte[] year = strToHexByte(dateStrs[0].substring(2,4));
		cmd[5] = year[0];
		cmd[6] = year[1];
		
		byte[] month = strToHexByte(dateStrs[1]);
		cmd[7] = month[0];
		cmd[8] = month[1];

		byte[] day = strToHexByte(dateStrs[2]);
		cmd[9] = day[0];
		cmd[10] = day[1];

		byte[] hour = strToHexByte(dateStrs[3]);
		cmd[11] = hour[0];
		cmd[12] = hour[1];

		byte[] min = strToHexByte(dateStrs[4]);
		cmd[13] = min[0];
		cmd[14] = min[1];
		
		cmd[17] = 0x0D;
		cmd[18] = 0x0A;
		
		return makeCMDLRC(cmd);
	}
	
	/**
	 * Reads a big-endian hex number from the ASCII digits at startIndex through endIndex
	 * inclusive; any other character counts as 0. Example: '01F4' gives 0*4096+1*256+15*16+4 =
	 * 500.
	 */
	private long ASCStrINT(byte[] data, int startIndex, int endIndex) {
		long sum=0;
		int times = endIndex - startIndex;
		// times counts down the power of 16 for each digit.
		for (int i=startIndex; i<=endIndex; i++) {
			int time_value=1;
			for (int j=0; j<times; j++)
				time_value = time_value * 16;
			sum += ASC2INT(data[i])*time_value;
			times--;
		}
		return sum;
	}
	
	/**
	 * Recomputes all four lux gates from the RA gates and the white calibration and stores them in
	 * the fields. It writes them as six hex digits at bytes 5, 11, 17 and 23, with the checksum at
	 * 29-30. Example: gate 150 with black 1000, white 5000 and white RA 200 gives 4000, sent as
	 * '000FA0'.
	 */
	private byte[] saveLuxGate() {
		byte cmd[] = new byte[33];
		cmd[0] = 0x3A;
		cmd[1] = 0x30;
		cmd[2] = 0x30;
		cmd[3] = 0x30;
		cmd[4] = 0x33;
		lable_lux_gate_top = getLux(calib_lux_black, calib_lux_white, calib_ra_white, lable_ra_gate_top);
		lable_lux_gate_down = getLux(calib_lux_black, calib_lux_white, calib_ra_white, lable_ra_gate_down);
		board_lux_gate_top = getLux(calib_lux_black, calib_lux_white, calib_ra_white, board_ra_gate_top);
		board_lux_gate_down = getLux(calib_lux_black, calib_lux_white, calib_ra_white, board_ra_gate_down);

		String str_lable_lux_gate = String.format("%06X", lable_lux_gate_top);
		byte[] byte_lable_lux_gate = str_lable_lux_gate.getBytes();
		for (int i=0; i<byte_lable_lux_gate.length; i++)
			cmd[5+i] = byte_lable_lux_gate[i];
		if (D) Log.i(TAG, "Save: lable_lux_gate_top " + lable_lux_gate_top);
		if (D) Log.i(TAG, "Save: lable_lux_gate_top " + str_lable_lux_gate);
		
		str_lable_lux_gate = String.format("%06X", lable_lux_gate_down);
		byte_lable_lux_gate = str_lable_lux_gate.getBytes();
		for (int i=0; i<byte_lable_lux_gate.length; i++)
			cmd[11+i] = byte_lable_lux_gate[i];
		if (D) Log.i(TAG, "Save: lable_lux_gate_down " + lable_lux_gate_down);
		if (D) Log.i(TAG, "Save: lable_lux_gate_down " + str_lable_lux_gate);
		
		String str_board_lux_gate = String.format("%06X", board_lux_gate_top);
		byte[] byte_board_lux_gate = str_board_lux_gate.getBytes();
		for (int i=0; i<byte_board_lux_gate.length; i++)
			cmd[17+i] = byte_board_lux_gate[i];
		if (D) Log.i(TAG, "Save: board_lux_gate_top " + board_lux_gate_top);
		if (D) Log.i(TAG, "Save: lable_lux_gate_down " + str_board_lux_gate);

		str_board_lux_gate = String.format("%06X", board_lux_gate_down);
		byte_board_lux_gate = str_board_lux_gate.getBytes();
		for (int i=0; i<byte_board_lux_gate.length; i++)
			cmd[23+i] = byte_board_lux_gate[i];
		if (D) Log.i(TAG, "Save: board_lux_gate_down " + board_lux_gate_down);
		if (D) Log.i(TAG, "Save: lable_lux_gate_down " + str_board_lux_gate);

		cmd[31] = 0x0D;
		cmd[32] = 0x0A;
		
		return makeCMDLRC(cmd);
	}
	
	/**
	 * The segment code goes in bytes 5-6 and stdLuxValue as six hex digits in bytes 7-12, with the
	 * checksum in 13-14.
	 */
	private byte[] saveLuxRaCS(ClibDataItem item) {

		byte cmd[] = new byte[17];
		cmd[0] = 0x3A;
		cmd[1] = 0x30;
		cmd[2] = 0x30;
		cmd[3] = 0x30;
		cmd[4] = 0x44;
		cmd[5] = item.cmd[0];
		cmd[6] = item.cmd[1];

		String str_lux=String.format("%06X", item.stdLuxValue);
		byte[] byte_lux = str_lux.getBytes();
		for (int i=0; i<byte_lux.length; i++)
			cmd[7+i] = byte_lux[i];
		if (D) Log.i(TAG, "Save: Ra " + item.stdRaValue + " Lux " + item.stdLuxValue);

		cmd[15] = 0x0D;
		cmd[16] = 0x0A;
		
		return makeCMDLRC(cmd);
	}

	/**
	 * Converts an uppercase hex digit to its value; lowercase letters and any other byte give 0.
	 */
	private int ASC2INT(byte data){
		int rtn=0;
		if (data>=0x30 && data<=0x39)
			rtn=data-0x30;
		else if (data>=0x41 && data<=0x46)
			rtn=10+(data-0x41);
		return rtn;
	}

	/**
	 * Turns on debug logging of every frame sent and received.
	 */
	private static final boolean D = true;

	
 private class AcceptThread extends Thread    {        // The local server socket
	        private final BluetoothServerSocket mmServerSocket;
	 
	        public AcceptThread() {
	            // Use a temporary object that is later assigned to mmServerSocket,
	            // because mmServerSocket is final
	            BluetoothServerSocket tmp = null;
	            try {
	                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(mBluetoothAdapter.getName(), MY_UUID);
	            } catch (IOException e) { }
	            mmServerSocket = tmp;
	        }
	        public void run() {
	            BluetoothSocket socket = null;
	                try {
	                    socket = mmServerSocket.accept();
	            		mBTStatus = BTStatus.BT_CONNECTED;
	                } catch (IOException e) {
	                	mBTStatus = BTStatus.BT_FAILED;
	                }
	        }
	        /** Will cancel the listening socket, and cause the thread to finish */
	        public void cancel() {
	            try {
	            	mmServerSocket.close();
	        	} catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }}
