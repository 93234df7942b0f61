package uk.co.velveto.edl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ProjectService;
import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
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

	/** A project the phone already holds under the given service id. */
	protected static Project addProject(String id, String title) {
		Project p = new Project(title, false);
		p.setProjectpApiID(id);
		DataModel.retrieveData().addProject(p);
		return p;
	}

	@After
	public void stopService() {
		if (service != null)
			service.stop();
	}

	/** Ends the process: its worker threads finish, then its singletons are dropped. */
	@After
	public void endProcess() throws Exception {
		Field scheduler = BackgroundTasks.class.getDeclaredField("theTaskScheduler");
		scheduler.setAccessible(true);
		if (scheduler.get(null) != null) {
			Field pool = BackgroundTasks.class.getDeclaredField("_backgroundWorker");
			pool.setAccessible(true);
			ExecutorService workers = (ExecutorService) pool.get(scheduler.get(null));
			if (workers != null) {
				workers.shutdownNow();
				workers.awaitTermination(10, TimeUnit.SECONDS);
			}
		}
		BackgroundTasks.stopTaskScheduler();
		Field model = DataModel.class.getDeclaredField("theDataModel");
		model.setAccessible(true);
		model.set(null, null);
	}

	/** Lets the main looper draw a frame, so that dialogs lay out their lists. */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper until the condition holds, as results come back from the workers. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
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
