/*
 * Live-wallpaper service whose engine runs OnoroRenderer through a GLSurfaceView subclass that
 * draws into the wallpaper's own surface holder. The engine builds the renderer, registers for
 * preference changes and forwards them to setPreferences, sets up GLES 2 continuous rendering, and
 * starts the GL thread paused. Visibility changes resume it, touches go to the renderer, and
 * onDestroy unregisters the listener and stops the view.
 */
package com.obsarex.nature;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class FlagService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		// Writes the default values from R.xml.prefs into shared preferences; the true flag makes
		// them apply again on every engine creation.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		return new WallpaperEngine();
	}

	private final class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private SharedPreferences prefs;
		private WallpaperGLSurfaceView mWallpaperGLSurfaceView;
		private SensorManager mSensorManager;
		private OnoroRenderer mRenderer;

		private WallpaperEngine() {
			super();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			mRenderer = new OnoroRenderer(FlagService.this);
			prefs = PreferenceManager.getDefaultSharedPreferences(FlagService.this);
			prefs.registerOnSharedPreferenceChangeListener(this);

			mWallpaperGLSurfaceView = new WallpaperGLSurfaceView(FlagService.this);
			// The client version has to be set before setRenderer, which starts the GL thread.
			mWallpaperGLSurfaceView.setEGLContextClientVersion(2);
			mWallpaperGLSurfaceView.setRenderer(mRenderer);
			mWallpaperGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// Starts paused; onVisibilityChanged resumes rendering once the wallpaper is visible.
			mWallpaperGLSurfaceView.onPause();	

			setTouchEventsEnabled(true);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			mRenderer.setPreferences(pref);
		}

		@Override
		public final void onDestroy() {
			super.onDestroy();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			prefs = null;
			mWallpaperGLSurfaceView.onDestroy();	
			mWallpaperGLSurfaceView = null;
			mRenderer = null; 

		}

		@Override
		public void onTouchEvent(MotionEvent me)
		{
			mRenderer.onTouchEvent(me); 
		}

		@Override
		public final void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if(visible) {
				mWallpaperGLSurfaceView.onResume();
				mWallpaperGLSurfaceView.requestRender();
			}
		}

		private final class WallpaperGLSurfaceView extends GLSurfaceView {

			public WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public final SurfaceHolder getHolder() {
				// GLSurfaceView builds its EGL surface from getHolder(), so returning the engine's
				// holder makes it draw on the wallpaper.
				return WallpaperEngine.this.getSurfaceHolder();
			}

			public final void onDestroy() {
				// Detaching from the window is how GLSurfaceView stops its GL thread.
				super.onDetachedFromWindow();
			}

			@Override
			public final void onResume() {
				super.onResume();
			}

		}
	}
}
