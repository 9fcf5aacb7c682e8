/*
 * Runs FlagService under Robolectric with GLES20 routed to ShadowRecordingGLES20, creating engines
 * as the host would and calling the renderer's surface and frame callbacks directly. Each test
 * reads back what a frame uploaded, meaning uniform values by name and the last bound texture. The
 * checks cover the wallpaper's defaults, touches, preference changes and the settings screen. The
 * recorded GL state and the period slider's value are static, so setUp clears them before each
 * test.
 */
package com.obsarex.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper as the host does and plays GLSurfaceView's thread on the engine's renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingGLES20.class)
public class FlagServiceTest {

	private FlagService service;
	private SharedPreferences prefs;
	// Held as the host holds its engines: preferences keep their listeners only weakly.
	private final List<WallpaperService.Engine> engines = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowRecordingGLES20.sources.clear();
		ShadowRecordingGLES20.uniforms.clear();
		// Zeroed so no value set through the period slider in one test carries into the next; the
		// settings test does the same before starting a fresh engine.
		SeekBarPreferencePeriod.mCurrentValue = 0;
		service = Robolectric.setupService(FlagService.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
	}

	/**
	 * Follows the host's order: create the engine, give it its surface holder, then make it
	 * visible. The list keeps the engine reachable while later preference edits are committed.
	 */
	private WallpaperService.Engine startEngine() {
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		engines.add(engine);
		return engine;
	}

	/**
	 * Sends the callbacks the GL thread would send first, with a 1000 by 2000 surface; these sizes
	 * are the 1000 and 2000 that frames later upload as u_Width and u_Height.
	 */
	private static OnoroRenderer surface(WallpaperService.Engine engine) {
		OnoroRenderer renderer = ReflectionHelpers.getField(engine, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1000, 2000);
		return renderer;
	}

	/**
	 * Returns the latest value uploaded to the named uniform by this frame or any earlier one. If
	 * the uniform was never set, unboxing the null map value throws NullPointerException.
	 */
	private static float frame(OnoroRenderer renderer, String uniform) {
		renderer.onDrawFrame(null);
		return ShadowRecordingGLES20.uniforms.get(uniform);
	}

	/**
	 * Reads by field name the texture the renderer's background holds for one background, to
	 * compare with the last texture bound.
	 */
	private static int texture(OnoroRenderer renderer, String background) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mBackground"), "mTextureDataHandle_back_" + background);
	}

	@Test
	public void wallpaperStartsAndStops() {
		WallpaperService.Engine engine = startEngine();
		// A fresh start already has "4" stored as the background, before any surface exists.
		assertEquals("4", prefs.getString("background", null));
		GLSurfaceView view = ReflectionHelpers.getField(engine, "mWallpaperGLSurfaceView");
		OnoroRenderer renderer = surface(engine);
		assertSame(engine.getSurfaceHolder(), view.getHolder());
		// The view must ask for an OpenGL ES 2 context, which the GLES20 calls need.
		assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
		assertSame(renderer, ReflectionHelpers.getField(view, "mRenderer"));

		// After onDestroy a change of background no longer reaches the renderer: the next frame
		// still binds the texture for "four".
		engine.onDestroy();
		prefs.edit().putString("background", "2").commit();
		frame(renderer, "u_Time");
		assertEquals(texture(renderer, "four"), ShadowRecordingGLES20.boundTexture);
	}

	@Test
	public void framesUploadSizeTimePeriodAndTexture() {
		OnoroRenderer renderer = surface(startEngine());
		assertEquals(1000f, frame(renderer, "u_Width"), 0f);
		assertEquals(2000f, ShadowRecordingGLES20.uniforms.get("u_Height"), 0f);
		// With no touch the fade is 0; the period is 20 when nothing has been set.
		assertEquals(0f, ShadowRecordingGLES20.uniforms.get("u_Decay"), 0f);
		assertEquals(20f, ShadowRecordingGLES20.uniforms.get("u_Period"), 0f);
		assertEquals(texture(renderer, "four"), ShadowRecordingGLES20.boundTexture);
		// u_Time grows by 0.2 each frame: 0.2 after the first, 0.4 after the second.
		assertEquals(0.2f, ShadowRecordingGLES20.uniforms.get("u_Time"), 1e-6f);
		assertEquals(0.4f, frame(renderer, "u_Time"), 1e-6f);
	}

	@Test
	public void touchUnprojectsAndStartsAFadingRipple() {
		WallpaperService.Engine engine = startEngine();
		// This press arrives before the surface exists; the checks start from the second press.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 500, 0));
		OnoroRenderer renderer = surface(engine);
		frame(renderer, "u_Time");
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 500, 0));
		assertEquals(0.999f, frame(renderer, "u_Decay"), 1e-6f);
		// The press at (250, 500) is a quarter across and a quarter down the 1000 by 2000 surface
		// and comes out as (0.5, -0.5).
		assertEquals(0.5f, ShadowRecordingGLES20.uniforms.get("u_Xpos"), 1e-6f);
		assertEquals(-0.5f, ShadowRecordingGLES20.uniforms.get("u_Ypos"), 1e-6f);
		// The frame right after the press still advanced the time; this one restarts it at 0.2.
		assertEquals(0.2f, frame(renderer, "u_Time"), 1e-6f);
		assertEquals(0.4f, frame(renderer, "u_Time"), 1e-6f);

		// A move follows the finger and keeps the time; a new press restarts it after one frame.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 750, 1500, 0));
		// The move to (750, 1500), three quarters across and down, comes out as (-0.5, 0.5).
		assertEquals(-0.5f, frame(renderer, "u_Xpos"), 1e-6f);
		assertEquals(0.5f, ShadowRecordingGLES20.uniforms.get("u_Ypos"), 1e-6f);
		assertEquals(0.6f, ShadowRecordingGLES20.uniforms.get("u_Time"), 1e-6f);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 750, 1500, 0));
		assertEquals(0.8f, frame(renderer, "u_Time"), 1e-6f);
		assertEquals(0.2f, frame(renderer, "u_Time"), 1e-6f);

		// The fade reaches 0 after about 1000 frames, stays there, and asks for the time to restart.
		int frames = 2;
		do {
			frames++;
		} while (frame(renderer, "u_Decay") > 0f && frames < 2000);
		// Starting from 0.999, the fade is expected to reach 0 about 1000 frames after the press,
		// within one frame either way.
		assertEquals(1000, frames, 1);
		frame(renderer, "u_Time");
		assertEquals(0f, frame(renderer, "u_Decay"), 0f);
		assertEquals(0.2f, ShadowRecordingGLES20.uniforms.get("u_Time"), 1e-6f);
	}

	@Test
	public void chosenBackgroundIsBoundAndKeptByANewEngine() {
		OnoroRenderer renderer = surface(startEngine());
		// This second engine has no surface yet, so it has no renderer callbacks run.
		WallpaperService.Engine waiting = startEngine();
		// The waiting engine hears this before its surface exists.
		prefs.edit().putString("background", "2").commit();
		frame(renderer, "u_Time");
		// The running renderer binds "two" on its next frame.
		assertEquals(texture(renderer, "two"), ShadowRecordingGLES20.boundTexture);

		// The waiting engine's renderer gets its surface after the change and still binds "two"; a
		// stored "7" afterwards leaves it there.
		OnoroRenderer next = surface(waiting);
		prefs.edit().putString("background", "7").commit();
		frame(next, "u_Time");
		assertEquals(texture(next, "two"), ShadowRecordingGLES20.boundTexture);
	}

	@Test
	public void settingsScreenSetsBackgroundAndSliders() throws Exception {
		OnoroRenderer renderer = surface(startEngine());
		// Finds the settings activity as the host does, through the service's metadata and
		// WallpaperInfo, so the class named there must load and start.
		ResolveInfo wallpaper = service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		String name = new WallpaperInfo(service, wallpaper).getSettingsActivity();
		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class)).setup().get();
		ListAdapter rows = settings.getListView().getAdapter();
		// Rows are the background list at 0, the period slider at 1 and the fluid slider at 2.
		assertEquals(3, rows.getCount());

		View period = rows.getView(1, null, settings.getListView());
		assertEquals("Low", ((TextView) period.findViewById(R.id.min_value)).getText().toString());
		assertEquals("High", ((TextView) period.findViewById(R.id.max_value)).getText().toString());
		SeekBar periodBar = period.findViewById(R.id.seek_bar);
		assertEquals(30, periodBar.getMax());
		// The checks fit a period of bar position plus 10: the default 20 shows as 10, and
		// position 5 gives 15.
		assertEquals(10, periodBar.getProgress());
		periodBar.setProgress(5);
		assertEquals(15f, frame(renderer, "u_Period"), 0f);
		// A new start reads the saved value back.
		SeekBarPreferencePeriod.mCurrentValue = 0;
		assertEquals(15f, frame(surface(startEngine()), "u_Period"), 0f);

		View fluid = rows.getView(2, null, settings.getListView());
		assertEquals("Weak", ((TextView) fluid.findViewById(R.id.min_value)).getText().toString());
		assertEquals("Strong", ((TextView) fluid.findViewById(R.id.max_value)).getText().toString());
		SeekBar fluidBar = fluid.findViewById(R.id.seek_bar);
		assertEquals(4, fluidBar.getMax());
		// Setting position 2 gives a fluid value of 3.
		assertEquals(3, fluidBar.getProgress());
		fluidBar.setProgress(2);
		assertEquals(3f, SeekBarPreferenceFluid.mCurrentValue, 0f);

		((ListPreference) rows.getItem(0)).setValue("2");
		assertEquals("2", prefs.getString("background", null));
		frame(renderer, "u_Time");
		assertEquals(texture(renderer, "two"), ShadowRecordingGLES20.boundTexture);
	}
}
