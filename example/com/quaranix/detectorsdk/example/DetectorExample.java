package com.quaranix.detectorsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaranix.detectorsdk.DetectorUtility;
import com.quaranix.detectorsdk.stubs.Detector;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A short caller of DetectorUtility, run by Robolectric against the detector stand-in:
 * mvn -q test -Dtest=DetectorExample
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorExample {
	private static final String[] VERDICTS = {"below the down gate", "above the top gate", "between the gates"};
	private Message last = new Message();

	/** A handler that prints each event that reaches it. */
	private Handler printer(String name) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				last = Message.obtain(msg);
				System.out.println(name + ": event " + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
						+ " obj=" + msg.obj);
			}
		};
	}

	/** Lets the main looper run until done holds (or ten seconds pass). */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private Message waitFor(int event) throws InterruptedException {
		last = new Message();
		waitUntil(() -> last.what == event);
		return last;
	}

	/** Waits until the detector has been asked for the last band n times: the read chain ended. */
	private void waitForReadChain(long n) throws InterruptedException {
		waitUntil(() -> detector.commands().stream().filter(c -> c.startsWith(":001D07")).count() >= n);
	}

	private void test(String what, long lux, Runnable button, int event) throws InterruptedException {
		System.out.println(what + " test at " + lux + " lux");
		detector.place(lux);
		button.run();
		Message result = waitFor(event);
		System.out.println(what + " test: " + VERDICTS[result.arg1] + ", RA " + result.arg2);
	}

	private Detector detector;

	@Test
	public void run() throws Exception {
		detector = new Detector("PRD-0001", 100, 50, 150, 80);
		detector.pair();
		detector.switchOn();

		DetectorUtility sdk = Robolectric.buildActivity(DetectorUtility.class).setup().get();
		int status = sdk.init(printer("background"), printer("calibration"), printer("test"));
		System.out.println("init: " + status + " " + sdk.mBTStatus);
		System.out.println("connected to " + waitFor(DetectorUtility.EVENT_CONNECTION_SUCCESS).obj);
		waitForReadChain(1);

		System.out.println("black calibration at 1000 lux");
		detector.place(1000);
		sdk.calibBlack();
		waitFor(DetectorUtility.EVENT_CALIBERATION_BLACK_COMPLETE);
		System.out.println("black calibration complete");

		System.out.println("white calibration at 5000 lux for RA 200");
		detector.place(5000);
		sdk.calibWhite(200);
		waitFor(DetectorUtility.EVENT_CALIBERATION_WHITE_COMPLETE);
		System.out.println("white calibration complete; hours since calibration: "
				+ waitFor(DetectorUtility.EVENT_CALIBERATION_DATE).obj);
		waitForReadChain(2);

		test("label", 1500, detector::testLabel, DetectorUtility.EVENT_LABLE_TEST_RESULT);
		test("label", 2500, detector::testLabel, DetectorUtility.EVENT_LABLE_TEST_RESULT);
		test("board", 4500, detector::testBoard, DetectorUtility.EVENT_BOARD_TEST_RESULT);
		sdk.onTerminate();
	}
}
