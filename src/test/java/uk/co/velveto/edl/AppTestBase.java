package uk.co.velveto.edl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ProjectService;
import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.service.BackgroundTasks;

/**
 * Shared test plumbing: the app's singletons outlive a Robolectric test, so each test ends by
 * dropping them, as a process end would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ProjectService service;

	/**
	 * Starts the stand-in service on a free loopback port with the given seed lines and points the
	 * app at it, as EthOSMain's Change Site button does.
	 */
	protected String startService(String... seed) throws Exception {
		Path dir = Files.createTempDirectory("service");
		Path seedFile = Files.write(dir.resolve("seed.txt"), String.join("\n", seed).getBytes(StandardCharsets.UTF_8));
		service = new ProjectService(seedFile, dir.resolve("uploads"));
		SiteDetails.SITE_NAME = "http://127.0.0.1:" + service.start(0);
		DataModel.retrieveData().setSiteUrl(SiteDetails.SITE_NAME);
		return SiteDetails.SITE_NAME;
	}

	@After
	public void stopService() {
		if (service != null)
			service.stop();
	}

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
