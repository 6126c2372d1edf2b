/*
 * Drives MainActivity under Robolectric through its light switch, strobe controls, menus and
 * camera failures. RecordingCamera stands in for the camera class: it records every flash mode set
 * into a static list shared with the tests, and it can be made to fail on open. reset clears both
 * before each test. Each test creates the activity through start, acts through sliders, check
 * boxes and menu items, then checks views directly or, for the strobe loop that runs off the test
 * thread, polls the recorded modes with awaitModes. Tests end with pause, which turns the flash
 * off and releases the camera, as one test checks.
 */
package oops.nightlight2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingCamera.class)
public class MainActivityTest {

	/**
	 * Robolectric's camera, recording each flash mode the app sets, or failing to open; like a phone's
	 * camera, it refuses parameters once released.
	 */
	@Implements(Camera.class)
	public static class RecordingCamera extends ShadowCamera {
		/**
		 * A copy-on-write list, because the activity's loop thread appends through setParameters
		 * while the test thread reads. It is static, so it outlives each test and is cleared in
		 * reset.
		 */
		static final List<String> modes = new CopyOnWriteArrayList<>();
		/**
		 * Read on every open; tests set it after a start, so only later opens fail.
		 */
		static boolean failOpen;

		@Implementation
		protected static Camera open() {
			// Throws instead of returning a camera, so the activity's handling of an unavailable
			// camera can be driven.
			if (failOpen) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// Any parameter change made after release fails the current call loudly instead of
			// being recorded.
			if (isReleased()) throw new RuntimeException("Method called after release()");
			// String.valueOf turns a missing flash mode into the text "null", so the list can
			// always be joined.
			modes.add(String.valueOf(params.getFlashMode()));
			super.setParameters(params);
		}
	}

	@Before
	public void reset() {
		RecordingCamera.modes.clear();
		RecordingCamera.failOpen = false;
	}

	/**
	 * Both features are given the same value, so false means neither camera nor flash. They are
	 * set before setup so they are in place while the activity is created, started and resumed.
	 */
	static ActivityController<MainActivity> start(boolean flash) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, flash);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static <T extends View> T view(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	/** Views laid over the layout by showWhiteScreen. */
	static int overlays(MainActivity activity) {
		// The content frame holds the inflated layout as its first child, so every further child
		// counts as an overlay, and a plain layout gives 0.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() - 1;
	}

	/** Slides as a finger does: a touch, a progress callback for each step, and the release. */
	static void slide(SeekBar bar, int... steps) {
		// Robolectric has no real touch, so the activity's own listener is taken from the shadow
		// and called around the progress steps, as a drag would call it.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		for (int step : steps) bar.setProgress(step);
		listener.onStopTrackingTouch(bar);
	}

	static String flashMode(MainActivity activity) {
		// Reads the activity's private field named camera, so this throws if that field is null.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		return camera.getParameters().getFlashMode();
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for at most 20 seconds. On timeout the failure message lists the modes
		// recorded so far.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what + " in " + RecordingCamera.modes, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Waits until the flash modes set since {@code from} hold {@code pattern} in a row. */
	static void awaitModes(int from, String... pattern) throws InterruptedException {
		String wanted = String.join(",", pattern);
		await(wanted, () -> {
			// A snapshot is taken because the loop thread may append during the join. Joining from
			// index from on drops modes recorded before that point. A substring match means the
			// pattern occurs consecutively: for example, auto,on,off,on holds on,off.
			List<String> modes = List.copyOf(RecordingCamera.modes);
			return String.join(",", modes.subList(from, modes.size())).contains(wanted);
		});
	}

	@Test
	public void startShowsControlsWithFirstRunDefaults() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		assertEquals(50, ((SeekBar) view(activity, R.id.frequency_slider)).getProgress());
		assertEquals(0, ((SeekBar) view(activity, R.id.seekBar1)).getProgress());
		assertFalse(((CheckBox) view(activity, R.id.strobeonoff)).isChecked());
		assertFalse(((CheckBox) view(activity, R.id.strobex1x2)).isChecked());
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(0, overlays(activity));
		controller.pause();
	}

	@Test
	public void slideSwitchTurnsTheFlashOnAndOff() {
		// Declares off and torch as the supported modes on a camera opened and released before
		// start. The test then expects torch, not on, once the switch reaches the end.
		Camera shared = Camera.open();
		shadowOf(shared.getParameters()).setSupportedFlashModes(
				Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		shared.release();
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		SeekBar bar = view(activity, R.id.seekBar1);
		// Small steps ending at 75 are enough: on release the bar snaps to 100. The later downward
		// slide ending at 20 snaps to 0.
		slide(bar, 10, 25, 40, 55, 65, 75);
		assertEquals(100, bar.getProgress());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(activity));
		slide(bar, 90, 75, 60, 45, 30, 20);
		assertEquals(0, bar.getProgress());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
		controller.pause();
	}

	@Test
	public void slideSwitchRefusesATapAndAShortSlide() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		SeekBar bar = view(activity, R.id.seekBar1);
		// A first step straight to 80, like a tap, and a slide rising 20 per step both fall back
		// to 0, while the 15-or-less steps used elsewhere reach 100. The only mode recorded is
		// "auto", so neither attempt changed the flash.
		slide(bar, 80, 85, 90, 95, 98, 99);
		assertEquals(0, bar.getProgress());
		slide(bar, 20, 40, 60, 80, 90);
		assertEquals(0, bar.getProgress());
		assertEquals(List.of("auto"), RecordingCamera.modes);
		controller.pause();
	}

	@Test
	public void strobeBlinksTheFlashUntilUnchecked() throws InterruptedException {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		slide(view(activity, R.id.seekBar1), 10, 25, 40, 55, 65, 75);
		CheckBox strobe = view(activity, R.id.strobeonoff);
		strobe.setChecked(true);
		// The strobe alternates on and off. After unchecking, the flash rests on, and a 1.5 second
		// sleep with no new modes shows the loop has gone quiet.
		awaitModes(0, "on", "off", "on", "off", "on");
		strobe.setChecked(false);
		await("light", () -> flashMode(activity).equals(Camera.Parameters.FLASH_MODE_ON));
		int settled = RecordingCamera.modes.size();
		Thread.sleep(1500);
		assertEquals(settled, RecordingCamera.modes.size());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(activity));
		controller.pause();
	}

	@Test
	public void doubleFlashesTwiceBeforeEachPause() throws InterruptedException {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		((CheckBox) view(activity, R.id.strobex1x2)).setChecked(true);
		((CheckBox) view(activity, R.id.strobeonoff)).setChecked(true);
		slide(view(activity, R.id.seekBar1), 10, 25, 40, 55, 65, 75);
		// Each double pass records off,on,off,on,off. Two passes back to back join as
		// ...off,off..., so the pattern spans two passes.
		awaitModes(0, "off", "on", "off", "on", "off", "off", "on", "off", "on", "off");
		controller.pause();
	}

	@Test
	public void speedSliderSetsThePauseBetweenPasses() throws InterruptedException {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		((CheckBox) view(activity, R.id.strobeonoff)).setChecked(true);
		// The strobe is checked and the speed set to 0 before the light is switched on.
		slide(view(activity, R.id.frequency_slider), 40, 20, 0);
		slide(view(activity, R.id.seekBar1), 10, 25, 40, 55, 65, 75);
		String[] blinks = new String[40];
		// Even indexes give off and odd give on, so the pattern is off,on,off,on,... over 40
		// entries, which must appear with no other mode between them.
		for (int i = 0; i < blinks.length; i++) blinks[i] = i % 2 == 0 ? "off" : "on";
		awaitModes(0, blinks);
		controller.pause();
	}

	@Test
	public void withoutFlashOrCameraTheWhiteScreenLights() {
		// Read before start so the toast can be compared. Without camera or flash, a toast and one
		// opaque white overlay appear.
		String message = RuntimeEnvironment.getApplication().getString(R.string.nomodulemessage2);
		ActivityController<MainActivity> controller = start(false);
		MainActivity activity = controller.get();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(1, overlays(activity));
		View white = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals(0xFFFFFFFF, ((ColorDrawable) white.getBackground()).getColor());
		controller.pause();
		controller = start(true).pause();
		// A resume whose open throws must not crash. failOpen stays set, so the next start with
		// both features present falls back to the white screen too. The toast reset makes the
		// latest toast come from that start.
		RecordingCamera.failOpen = true;
		controller.resume().pause();
		ShadowToast.reset();
		controller = start(true);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(1, overlays(controller.get()));
		controller.pause();
	}

	@Test
	public void pauseTurnsTheFlashOffAndReleasesTheCamera() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		slide(view(activity, R.id.seekBar1), 10, 25, 40, 55, 65, 75);
		// Fetched before pause so the camera's mode and release can be checked afterwards.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		controller.pause();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void privacyPolicyRowOpensThePolicyPage() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		view(activity, R.id.threedotbutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Privacy Policy", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Clicking the single row starts a VIEW intent for the policy page and dismisses the
		// dialog.
		shadowOf(dialog).clickOnItem(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://docs.google.com/document/d/example-privacy-policy", intent.getDataString());
		assertFalse(dialog.isShowing());
		controller.pause();
	}

	@Test
	public void menuOpensTheStoreOrSaysThereIsNoLink() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals(activity.getString(R.string.rate), menu.getItem(0).getTitle().toString());
		assertEquals(activity.getString(R.string.recommend), menu.getItem(1).getTitle().toString());
		// Both items report handled. The first opens the store page for this package, the second a
		// publisher search.
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertEquals("market://details?id=oops.nightlight2",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
		assertEquals("market://search?q=pub:SampleDev",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// With activity checking on, a start whose intent nothing resolves throws. The activity
		// then shows the nolink toast and starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertEquals(activity.getString(R.string.nolink), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause();
	}

	@Test
	public void settingsAreKeptAcrossARestart() throws InterruptedException {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		((CheckBox) view(activity, R.id.strobeonoff)).setChecked(true);
		((CheckBox) view(activity, R.id.strobex1x2)).setChecked(true);
		slide(view(activity, R.id.frequency_slider), 40, 30);
		slide(view(activity, R.id.seekBar1), 10, 25, 40, 55, 65, 75);
		// Full teardown. The mode count taken next makes the later wait look only at modes
		// recorded after the restart.
		controller.pause().stop().destroy();
		int from = RecordingCamera.modes.size();
		controller = start(true);
		activity = controller.get();
		assertEquals(30, ((SeekBar) view(activity, R.id.frequency_slider)).getProgress());
		assertTrue(((CheckBox) view(activity, R.id.strobeonoff)).isChecked());
		assertTrue(((CheckBox) view(activity, R.id.strobex1x2)).isChecked());
		SeekBar bar = view(activity, R.id.seekBar1);
		// The switch comes back at 100 and the strobe resumes. A slide starting at 40 and going
		// down to 1 leaves it at 100.
		assertEquals(100, bar.getProgress());
		awaitModes(from, "on", "off", "on", "off");
		slide(bar, 40, 30, 20, 10, 5, 1);
		assertEquals(100, bar.getProgress());
		controller.pause();
	}

	@Test
	public void backKeyFinishesAndStopsTheLightLoop() throws Exception {
		ActivityController<MainActivity> controller = start(true);
		MainActivity activity = controller.get();
		// Back finishes the activity. The AsyncTask kept in the field named thread must then
		// complete with an empty string within 20 seconds, or get throws and the test fails.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		AsyncTask<?, ?, String> loop = ReflectionHelpers.getField(activity, "thread");
		assertEquals("", loop.get(20, TimeUnit.SECONDS));
	}
}
