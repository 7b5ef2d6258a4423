package com.quaranix.detectorsdk;

import static com.quaranix.detectorsdk.DetectorUtility.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaranix.detectorsdk.stubs.Detector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DetectorUtilityTest {
	/** One of the caller's handlers: keeps a copy of every message that reaches it. */
	static class Events extends Handler {
		final List<Message> got = new ArrayList<Message>();

		Events() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			got.add(Message.obtain(msg));
		}

		Message last(int what) {
			Message found = null;
			for (Message m : got)
				if (m.what == what)
					found = m;
			return found;
		}
	}

	private final Events background = new Events(), calibration = new Events(), test = new Events();
	private final DetectorUtility sdk = Robolectric.buildActivity(DetectorUtility.class).setup().get();
	private final Detector detector = new Detector("PRD-A", 120, 80, 300, 200);

	private int init() {
		return sdk.init(background, calibration, test);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private static void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		await(() -> System.currentTimeMillis() >= end);
	}

	private long sent(String prefix) {
		return detector.commands().stream().filter(c -> c.startsWith(prefix)).count();
	}

	/** Waits until the read chain has ended for the n-th time. */
	private void awaitChain(int n) throws InterruptedException {
		await(() -> sent(":001D07") >= n);
		pause(100);
	}

	private void connect() throws Exception {
		detector.pair();
		detector.switchOn();
		assertEquals(DETECTOR_SUCCESS, init());
		awaitChain(1);
	}

	/** Black at 1000 lux, white at 5000 lux for RA 200: label gates 3400 / 2600, board 7000 / 5000. */
	private void calibrate() throws Exception {
		detector.place(1000);
		assertTrue(sdk.calibBlack());
		await(() -> calibration.last(EVENT_CALIBERATION_BLACK_COMPLETE) != null);
		detector.place(5000);
		assertTrue(sdk.calibWhite(200));
		await(() -> calibration.last(EVENT_CALIBERATION_WHITE_COMPLETE) != null);
		awaitChain(2);
	}

	/** Presses the detector's button and returns {arg1, arg2} of the result event. */
	private int[] press(long lux, boolean board) throws InterruptedException {
		int what = board ? EVENT_BOARD_TEST_RESULT : EVENT_LABLE_TEST_RESULT;
		int before = test.got.size();
		detector.place(lux);
		if (board)
			detector.testBoard();
		else
			detector.testLabel();
		await(() -> test.got.size() > before && test.last(what) != null);
		Message m = test.got.get(test.got.size() - 1);
		assertEquals(what, m.what);
		return new int[] {m.arg1, m.arg2};
	}

	/** Job 1. */
	@Test
	public void connectsToTheOnePairedDetectorAndReadsItsSettings() throws Exception {
		connect();
		assertEquals("PRD-A", background.last(EVENT_CONNECTION_SUCCESS).obj);
		assertEquals(Arrays.asList(":0017E9", ":0012EE", ":0011EF", ":0013ED", ":0014EC"),
				detector.commands().subList(0, 5));
		assertEquals(8, sent(":001D"));
		assertArrayEquals(new int[] {120, 80, 300, 200}, new int[] {sdk.lable_ra_gate_top,
				sdk.lable_ra_gate_down, sdk.board_ra_gate_top, sdk.board_ra_gate_down});
		// no calibration stored: no age is reported
		assertNull(background.last(EVENT_CALIBERATION_DATE));
	}

	/** Job 2. */
	@Test
	public void choosesAmongSeveralPairedDetectors() throws Exception {
		Detector other = new Detector("1509-B", 90, 40, 140, 70);
		detector.pair();
		other.pair();
		other.switchOn();
		assertEquals(DETECTOR_SUCCESS, init());
		assertEquals(BTStatus.BT_DEVEICE_SELECT, sdk.mBTStatus);
		List<String> names = Arrays.asList(sdk.getDeviceNameList());
		assertEquals(2, names.size());
		assertTrue(names.contains("PRD-A"));
		sdk.connectDevice(names.indexOf("1509-B"));
		await(() -> background.last(EVENT_CONNECTION_SUCCESS) != null);
		assertEquals("1509-B", background.last(EVENT_CONNECTION_SUCCESS).obj);
	}

	/** Job 3. */
	@Test
	public void initSaysWhyConnectingCannotStart() {
		assertEquals(DETECTOR_FAILED_HANDLER_NULL, sdk.init(background, null, test));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(DETECTOR_FAILED_NO_BT_DEVICE_FOUND, init());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		assertEquals(DETECTOR_FAILED_BT_DEVICE_DISABLED, init());
		shadowOf(adapter).setEnabled(true);
		assertEquals(DETECTOR_FAILED_NO_PAIRED_DEVICE, init());
		new Detector("Headset", 0, 0, 0, 0).pair();
		assertEquals(DETECTOR_FAILED_NO_PAIRED_DEVICE, init());
		assertEquals(BTStatus.BT_FAILED, sdk.mBTStatus);
	}

	/** Job 4; the date of this hour is in job 6. */
	@Test
	public void reportsTheHoursSinceTheLastCalibration() throws Exception {
		detector.setCalibrationDate(new Date(System.currentTimeMillis() - 5 * 3600000L - 60000));
		connect();
		assertEquals("5", background.last(EVENT_CALIBERATION_DATE).obj);
	}

	/** Job 5. */
	@Test
	public void calibratesBlack() throws Exception {
		assertFalse(sdk.calibBlack());
		connect();
		detector.place(1234);
		assertTrue(sdk.calibBlack());
		await(() -> calibration.last(EVENT_CALIBERATION_BLACK_COMPLETE) != null);
		assertEquals(1234, sdk.calib_lux_black);
		await(() -> sent(":002100") == 1);
	}

	/** Job 6: lux gates 1000 + RA gate * 4000 / 200. */
	@Test
	public void calibratesWhiteAndSavesTheLuxGates() throws Exception {
		assertFalse(sdk.calibWhite(200));
		connect();
		calibrate();
		// read back from the detector after the date was saved
		assertEquals(1, sent(":0004"));
		assertArrayEquals(new long[] {3400, 2600, 7000, 5000}, new long[] {sdk.lable_lux_gate_top,
				sdk.lable_lux_gate_down, sdk.board_lux_gate_top, sdk.board_lux_gate_down});
		assertEquals(200, sdk.calib_ra_white);
		assertEquals(5000, sdk.calib_lux_white);
		assertEquals("0", background.last(EVENT_CALIBERATION_DATE).obj);
	}

	/** Job 7. */
	@Test
	public void calibratesTheBandOfTheSwitchPosition() throws Exception {
		connect();
		calibrate();
		detector.place(5000);
		assertTrue(sdk.calibWhite(25));
		// C12: 5000 lux at RA 25 scales to 30 * 4000 / 25 + 1000 = 5800 at its standard RA 30
		await(() -> sent(":000D010016A8") == 1);
		await(() -> calibration.got.stream().filter(m -> m.what == EVENT_CALIBERATION_WHITE_COMPLETE).count() == 2);
		sdk.setSwitchPos(1);
		assertTrue(sdk.calibWhite(250));
		// C23: 999 * 4000 / 250 + 1000 = 16984
		await(() -> sent(":000D07004258") == 1);
	}

	/** Job 8, on the white line. */
	@Test
	public void reportsLabelTestResults() throws Exception {
		connect();
		calibrate();
		assertArrayEquals(new int[] {0, 25}, press(1500, false));
		assertArrayEquals(new int[] {2, 100}, press(3000, false));
		// above RA 350 (8000 lux) the slope drops to 90%
		assertArrayEquals(new int[] {1, 440}, press(10000, false));
	}

	/** Job 9. */
	@Test
	public void reportsBoardTestResults() throws Exception {
		connect();
		calibrate();
		assertArrayEquals(new int[] {0, 100}, press(3000, true));
		assertArrayEquals(new int[] {2, 250}, press(6000, true));
		assertArrayEquals(new int[] {1, 350}, press(8000, true));
	}

	/** Jobs 8 to 10: the bands of the switch position come first, and the gates clamp them. */
	@Test
	public void bandsComeFirstAndTheGatesClampThem() throws Exception {
		connect();
		calibrate();
		detector.place(5000);
		sdk.calibWhite(25);
		await(() -> sent(":000D01") == 1);
		detector.place(7000);
		sdk.calibWhite(150);
		await(() -> sent(":000D04") == 1);
		pause(100);
		// C12 holds 5800 lux at RA 30: 1500 lux is RA 3 on that band, not 25 on the white line
		assertArrayEquals(new int[] {0, 3}, press(1500, false));
		assertArrayEquals(new int[] {2, 80}, press(3000, false));
		assertArrayEquals(new int[] {1, 120}, press(3500, false));
		assertArrayEquals(new int[] {2, 200}, press(5500, true));
		// C15 holds 9000 lux at RA 200: 8000 lux is RA 175 there
		assertArrayEquals(new int[] {1, 300}, press(8000, true));
		// at switch position 1 only C21..C23 count, and they are empty
		sdk.setSwitchPos(1);
		assertArrayEquals(new int[] {0, 25}, press(1500, false));
	}

	/** Job 10. */
	@Test
	public void reportsTheSwitchPositionToEveryHandler() throws Exception {
		connect();
		detector.moveSwitch(1);
		await(() -> sdk.getSwitchPos() == 1);
		pause(50);
		for (Events h : Arrays.asList(background, calibration, test))
			assertEquals(1, h.last(EVENT_DEVICE_SWITCH_POS).arg1);
	}

	/** Job 11. */
	@Test
	public void reportsALostConnection() throws Exception {
		connect();
		detector.switchOff();
		await(() -> background.last(EVENT_CONNECTION_FAILED) != null);
		await(() -> calibration.last(EVENT_CONNECTION_FAILED) != null);
		// connecting to a switched-off detector fails the same way
		background.got.clear();
		calibration.got.clear();
		assertEquals(DETECTOR_SUCCESS, sdk.reConnect());
		await(() -> background.last(EVENT_CONNECTION_FAILED) != null);
		await(() -> calibration.last(EVENT_CONNECTION_FAILED) != null);
	}

	/** A detector whose RFCOMM socket cannot be created. */
	@Implements(BluetoothDevice.class)
	public static class NoSocket extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException("no socket");
		}
	}

	/** Job 11, when no socket can be created: reported, and reConnect() still works. */
	@Test
	@Config(shadows = NoSocket.class)
	public void reportsAConnectWithNoSocket() throws Exception {
		detector.pair();
		assertEquals(DETECTOR_SUCCESS, init());
		await(() -> background.last(EVENT_CONNECTION_FAILED) != null);
		await(() -> calibration.last(EVENT_CONNECTION_FAILED) != null);
		assertEquals(DETECTOR_SUCCESS, sdk.reConnect());
	}

	/** Job 12. */
	@Test
	public void reconnectsSilently() throws Exception {
		connect();
		// the detector restarts: the old link breaks, and only the new one answers
		detector.switchOff();
		detector.switchOn();
		assertEquals(DETECTOR_SUCCESS, sdk.reConnect());
		await(() -> background.got.stream().filter(m -> m.what == EVENT_CONNECTION_SUCCESS).count() == 2);
		awaitChain(2);
		pause(3500);
		assertNull(background.last(EVENT_CONNECTION_FAILED));
		assertNull(calibration.last(EVENT_CONNECTION_FAILED));
	}

	/** Job 13. */
	@Test
	public void disconnectsWithoutAFailureEvent() throws Exception {
		connect();
		sdk.onTerminate();
		assertFalse(sdk.calibBlack());
		detector.switchOff();
		pause(3500);
		assertNull(background.last(EVENT_CONNECTION_FAILED));
		assertNull(calibration.last(EVENT_CONNECTION_FAILED));
	}
}
