package uk.co.velveto.edl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.service.BackgroundTasks;

/**
 * Shared test plumbing: the app's singletons outlive a Robolectric test, so each test ends by
 * dropping them, as a process end would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void endProcess() throws Exception {
		BackgroundTasks.stopTaskScheduler();
		Field model = DataModel.class.getDeclaredField("theDataModel");
		model.setAccessible(true);
		model.set(null, null);
	}

	/** Runs the main looper until the condition holds, as results come back from the workers. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}
}
