/*
 * Renderer that owns one Background and feeds it a model-view-projection matrix each frame.
 * onSurfaceCreated builds the Background on the GL thread and applies the stored background
 * choice. onSurfaceChanged records the surface size in static fields that Background and touch
 * mapping read, and it builds an orthographic and a perspective projection. onDrawFrame uses the
 * orthographic one in landscape and the perspective one in portrait. setPreferences and
 * onTouchEvent come in from other threads and are synchronized on this object with
 * onSurfaceCreated and onDrawFrame.
 */
package com.obsarex.nature;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OnoroRenderer implements GLSurfaceView.Renderer 
{	
	private Background mBackground;
	Lock lock  = new ReentrantLock();
	private final Context mActivityContext;
	/**
	 * Static, so Background and onTouchEvent read the last surface size set by onSurfaceChanged.
	 */
	public static int mWidth;
	public static int mHeight;
	private float xAxis = 0.0f;
	private float[] mModelMatrix = new float[16];
	private float[] mViewMatrix = new float[16];
	private float[] mOrthoProjectionMatrix = new float[16];
	private float[] mPersProjectionMatrix = new float[16];   
	private float[] mMVPMatrix = new float[16];
	private float[] currentMVMatrix = new float[16];
	private float[] currentProjMatrix = new float[16];
	public float[] test;


	public OnoroRenderer(final Context activityContext) 
	{
		mActivityContext = activityContext;
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 glUnused, EGLConfig config) {   	

		mBackground = new Background(mActivityContext);
		setPreferences(PreferenceManager.getDefaultSharedPreferences(mActivityContext));

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);	
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Eye at z = −0.5 looking toward −z, with y up.
		Matrix.setLookAtM(mViewMatrix, 0, 0.0f, 0.0f, -0.5f, 0.0f, 0.0f, -5.0f, 0.0f, 1.0f, 0.0f);
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) 
	{		
		GLES20.glViewport(0, 0, width, height);  
		mWidth = width;
		mHeight = height;
		final float ratio = (float) width / height;
		// The orthographic box spans −1..1 on both axes, so the −1..1 quad fills the viewport
		// whatever its aspect. The frustum spans ±ratio on x and ±1 on y at the near plane, 1.
		Matrix.orthoM(mOrthoProjectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1000.0f); 
		Matrix.frustumM(mPersProjectionMatrix, 0, -ratio, ratio, -1.0f, 1.0f, 1.0f, 1000.0f); 
	}

	@Override
	public synchronized void onDrawFrame(GL10 glUnused) 
	{								
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	

		Matrix.setIdentityM(mModelMatrix, 0);

		// Landscape: the quad is pushed to z = −1000, 999.5 units from the eye, just inside the
		// orthographic far plane of 1000.
		if(mWidth > mHeight)
		{
			Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, -1000.0f);
			Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
			currentMVMatrix = mModelMatrix;
			currentProjMatrix = mOrthoProjectionMatrix;
			Matrix.multiplyMM(mMVPMatrix, 0, mOrthoProjectionMatrix, 0, mMVPMatrix, 0);
		}
		else
		{ 
			// Portrait: z = −1.5 is 1 unit from the eye, the frustum's near distance, where it
			// shows y in −1..1. With 1080×1920 (ratio 0.5625), only x in −0.5625..0.5625 of the
			// quad is visible.
			Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, -1.5f);        
			Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mPersProjectionMatrix, 0, mMVPMatrix, 0);
			currentMVMatrix = mModelMatrix;
			currentProjMatrix = mOrthoProjectionMatrix;
		} 

		mBackground.drawBackground(mMVPMatrix);
	}	

	public synchronized void setPreferences(SharedPreferences prefs)
	{		
		// Before onSurfaceCreated there is no background; it applies the stored choice itself.
		if(mBackground == null)
		{
			return;
		}
		// A value outside 1..6 matches no branch and leaves the flags unchanged, and a non-numeric
		// string makes Integer.valueOf throw NumberFormatException. Each matching branch sets
		// exactly one flag true.
		final String background = prefs.getString("background", "1");

		//Back Wallpapers
		if(Integer.valueOf(background) == 1)
		{
			mBackground.setBackOne(true);
			mBackground.setBackTwo(false);
			mBackground.setBackThree(false);
			mBackground.setBackFour(false);
			mBackground.setBackFive(false);
			mBackground.setBackSix(false);
		}
		if(Integer.valueOf(background) == 2)
		{
			mBackground.setBackOne(false);
			mBackground.setBackTwo(true);
			mBackground.setBackThree(false);
			mBackground.setBackFour(false);
			mBackground.setBackFive(false);
			mBackground.setBackSix(false);
		}
		if(Integer.valueOf(background) == 3)
		{
			mBackground.setBackOne(false);
			mBackground.setBackTwo(false);
			mBackground.setBackThree(true);
			mBackground.setBackFour(false);
			mBackground.setBackFive(false);
			mBackground.setBackSix(false);
		}
		if(Integer.valueOf(background) == 4)
		{
			mBackground.setBackOne(false);
			mBackground.setBackTwo(false);
			mBackground.setBackThree(false);
			mBackground.setBackFour(true);
			mBackground.setBackFive(false);
			mBackground.setBackSix(false);
		}
		if(Integer.valueOf(background) == 5)
		{
			mBackground.setBackOne(false);
			mBackground.setBackTwo(false);
			mBackground.setBackThree(false);
			mBackground.setBackFour(false);
			mBackground.setBackFive(true);
			mBackground.setBackSix(false);
		}
		if(Integer.valueOf(background) == 6)
		{
			mBackground.setBackOne(false);
			mBackground.setBackTwo(false);
			mBackground.setBackThree(false);
			mBackground.setBackFour(false);
			mBackground.setBackFive(false);
			mBackground.setBackSix(true);
		}
	}

	private float getXAxis() 
	{
		// Clamps to −0.2..0.2; for example, 0.35 becomes 0.2.
		if (xAxis >= 0.2f)
		{
			xAxis = 0.2f;
		}
		if (xAxis <= -0.2f) 
		{
			xAxis = -0.2f;
		}   
		return xAxis;
	}

	public synchronized void onTouchEvent(MotionEvent me)
	{
		// A touch before onSurfaceCreated has no background to ripple.
		if(mBackground == null)
		{
			return;
		}
		// A press sets the point, resets decay to 1.0 and restarts time. A drag only moves the
		// point and refreshes the decay, so time keeps running. Raw screen coordinates are mapped
		// with the surface size.
		if(me.getAction() == MotionEvent.ACTION_DOWN)
		{
			mBackground.setWorldCoords(me.getRawX(),me.getRawY(),mWidth,mHeight,currentProjMatrix,currentMVMatrix);
			mBackground.setDecay(1.0f);
			mBackground.setReset(true);
		}		
		if(me.getAction() == MotionEvent.ACTION_MOVE)
		{
			mBackground.setWorldCoords(me.getRawX(),me.getRawY(),mWidth,mHeight,currentProjMatrix,currentMVMatrix);
			mBackground.setDecay(1.0f);
		}
	}	
}
