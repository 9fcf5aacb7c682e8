/*
 * Draws one full-screen textured quad through a shader program, with six background images loaded
 * up front and one of them bound per frame according to the back_* flags. Each drawBackground call
 * uploads the shader inputs: a touch point in world space, a time value that advances per frame, a
 * decay that falls toward zero, the surface size from OnoroRenderer's static fields and a period
 * from SeekBarPreferencePeriod's static value. A touch sets the point through setWorldCoords and
 * raises the decay through setDecay, and setReset restarts the time. updateTime and updateDecay
 * then wind these down frame by frame.
 */
package com.obsarex.nature;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Background 
{
	private final Context mActivityContext;

	/**
	 * Uniform and attribute locations are looked up again on every drawBackground call, so these
	 * fields only hold the latest lookup.
	 */
	private int mWidthUniformHandle;
	private int mWidth;
	private int mHeightUniformHandle;
	private int mHeight;
	private int mXposUniformHandle; 
	private int mYposUniformHandle;
	
	private int mDecayUniformHandle;
	
	private int mTimeUniformHandle;
	private int mPeriodUniformHandle;

	private int mMVPMatrixHandle;
	private int mMVMatrixHandle;
	private int mPositionHandle;
	private int mTextureUniformHandle;
	private int mTextureCoordinateHandle;
	
	/**
	 * Exactly one of these flags is expected true; drawBackground binds each true one in turn, so
	 * the last true flag wins. OnoroRenderer applies the stored choice once this is built.
	 */
	private boolean back_one = false;
	private boolean back_two = false;
	private boolean back_three = false;
	private boolean back_four = true;
	private boolean back_five = false;
	private boolean back_six = false;

	private int mProgramHandle;
	private int mTextureDataHandle_back_one;
	private int mTextureDataHandle_back_two;
	private int mTextureDataHandle_back_three;
	private int mTextureDataHandle_back_four;
	private int mTextureDataHandle_back_five;
	private int mTextureDataHandle_back_six;
	private final int mBytesPerFloat = 4;	
	private final int mPositionDataSize = 2;							
	private final int mTextureCoordinateDataSize = 2;	

	/**
	 * Touch position in world space, written by setWorldCoords and uploaded as u_Xpos and u_Ypos
	 * on every frame.
	 */
	private float worldX = 0.0f;
	private float worldY = 0.0f;
	/**
	 * Set to 1.0 on a touch and lowered by 0.001 per frame until bound() pins it at 0.
	 */
	private float decay = 0.0f;
	private float mTotalTime = 0.0f;
	/**
	 * Advances by 0.2 per frame and is the value u_Time receives, through mTotalTime.
	 */
	private float mteta = 0.0f;
	private float mPeriod;
	/**
	 * When set, updateTime restarts mteta from 0 after the current frame's upload.
	 */
	private boolean mReset = false;
	
	/**
	 * Two floats per vertex, corners of the -1..1 square in triangle-strip order (top-left,
	 * bottom-left, top-right, bottom-right), so four vertices give two triangles covering it.
	 */
	final float[] cubePositionData =
	{
			-1.0f,  1.0f, 
			-1.0f, -1.0f, 
			1.0f, 1.0f, 
			1.0f, -1.0f, 
	};
	
	/**
	 * One (s, t) pair per vertex in the same order as the positions; t is 0 on the top vertices
	 * and 1 on the bottom ones.
	 */
	final float[] cubeTextureCoordinateData =
	{
			0.0f, 0.0f, 
			0.0f, 1.0f, 
			1.0f, 0.0f, 
			1.0f, 1.0f, 
	};
	
	private final FloatBuffer mCubePositions;
	private final FloatBuffer mCubeTextureCoordinates;	
	
	public Background(final Context activityContext)
	{	
		mActivityContext = activityContext;

		// GL reads vertex arrays from native memory, so these are direct buffers in native byte
		// order, 8 floats × 4 bytes = 32 bytes each; position(0) rewinds after put so reads start
		// at the first float.
		mCubePositions = ByteBuffer.allocateDirect(cubePositionData.length * mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCubePositions.put(cubePositionData).position(0);
		
		mCubeTextureCoordinates = ByteBuffer.allocateDirect(cubeTextureCoordinateData.length * mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCubeTextureCoordinates.put(cubeTextureCoordinateData).position(0);

		// Compiling shaders and loading textures are GL calls, so this constructor must run on a
		// thread with a current GL context, as OnoroRenderer.onSurfaceCreated does.
		final String vertexShader = RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.terrain_vertex_shader);
		final String fragmentShader = RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.terrain_fragment_shader);
		
		final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);	
		mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, 
				new String[] {"a_Position",  "a_TexCoordinate"});		

		// All six textures are loaded here, so switching backgrounds later only changes which
		// handle is bound.
		mTextureDataHandle_back_one = TextureHelper.loadTexture(mActivityContext, R.drawable.background_one);
		mTextureDataHandle_back_two = TextureHelper.loadTexture(mActivityContext, R.drawable.background_two);
		mTextureDataHandle_back_three = TextureHelper.loadTexture(mActivityContext, R.drawable.background_three);
		mTextureDataHandle_back_four = TextureHelper.loadTexture(mActivityContext, R.drawable.background_four);
		mTextureDataHandle_back_five = TextureHelper.loadTexture(mActivityContext, R.drawable.background_five);
		mTextureDataHandle_back_six = TextureHelper.loadTexture(mActivityContext, R.drawable.background_six);
	}	

	public void drawBackground(final float[] mvpMatrix)
	{				
		// glUniform calls apply to the program in use, so it is made current before any uniform
		// below is set.
		GLES20.glUseProgram(mProgramHandle);

		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
		mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
		mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");

		mXposUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Xpos");
		GLES20.glUniform1f(mXposUniformHandle, worldX);
		mYposUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Ypos");
		GLES20.glUniform1f(mYposUniformHandle, worldY);
		mTimeUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Time");
		// updateTime runs before updateDecay, so when decay reaches 0 in this frame, the time
		// restart shows up in the next frame's upload.
		updateTime();
		mDecayUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Decay");
		
		updateDecay();
		
		mWidthUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Width");
		mHeightUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Height");
		updateResolution();
		mPeriodUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Period");
		setPeriod();
		
		// The texture is bound on unit 0, and glUniform1i(mTextureUniformHandle, 0) below points
		// the sampler at that same unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Bind the texture to this unit.
		if(back_one)
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_one);
		}
		if(back_two) 
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_two);
		}
		if(back_three)		
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_three);		
		}			
		if(back_four)
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_four);			
		}			
		if(back_five)
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_five);			
		}
		if(back_six)
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle_back_six);				
		}

		GLES20.glUniform1i(mTextureUniformHandle, 0);

		// Rewinds the buffer before handing it to GL, which starts reading from the buffer's
		// current position. Stride 0 means tightly packed pairs of floats.
		mCubePositions.position(0);		
		GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 
				0, mCubePositions);
		GLES20.glEnableVertexAttribArray(mPositionHandle);        

		mCubeTextureCoordinates.position(0);		
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
				0, mCubeTextureCoordinates);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);    
		
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);	
		
		// Depth writes are off while the quad draws, so it leaves the depth buffer untouched for
		// anything drawn after it. They are turned back on afterwards.
		GLES20.glDepthMask(false);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDepthMask(true);
	}	

	public void setBackOne(boolean value)
	{
		back_one = value;
	}

	public void setBackTwo(boolean value)
	{
		back_two = value;
	}

	public void setBackThree(boolean value)
	{
		back_three = value;
	}

	public void setBackFour(boolean value)
	{
		back_four = value;
	}

	public void setBackFive(boolean value)
	{
		back_five = value;
	}

	public void setBackSix(boolean value)
	{
		back_six = value;
	}

	/**
	 * Unprojects a touch onto the near plane. With width 1080, a raw x of 270 becomes 810, then
	 * normalizes to 810/1080·2−1 = 0.5. y is not flipped, so the top edge maps to −1.
	 */
	public void setWorldCoords(float touchX, float touchY, final float scrWidth, final float scrHeight, final float[] currentProjection, final float[] currentModelView)
	{
		float[] invertedMatrix = new float[16];
		float[] transformMatrix = new float[16];
		float[] normalizedInPoint = new float[4];
		float[] outPoint = new float[4];

		// Truncates the touch to whole pixels.
		touchY = (int) touchY;
		// X is mirrored against the screen width
		touchX = (int) (scrWidth - touchX);

		normalizedInPoint[0] = (touchX/scrWidth)*2.0f -1.0f;
		normalizedInPoint[1] = (touchY/scrHeight)*2.0f -1.0f;
		// NDC z = −1 is the near plane, and w = 1 makes it a homogeneous point.
		normalizedInPoint[2] = - 1.0f;
		normalizedInPoint[3] = 1.0f;

		// Inverting projection × modelview maps normalized coordinates back into the space the
		// quad is drawn in.
		Matrix.multiplyMM(transformMatrix,0,currentProjection,0,currentModelView,0);		
		Matrix.invertM(invertedMatrix,0,transformMatrix,0) ;

		Matrix.multiplyMV(outPoint,0,invertedMatrix,0,normalizedInPoint,0);

		// Perspective divide by w: with w = 2, x = 0.8 gives 0.4. It is skipped when w is 0 to
		// avoid dividing by zero.
		if (outPoint[3] == 0.0)
		{
			worldX = outPoint[0];
			worldY = outPoint[1];
		}
		else
		{
			worldX = outPoint[0]/outPoint[3];
			worldY = outPoint[1]/outPoint[3];
		}
	}	

	private void updateResolution()
	{
		// Surface size comes from OnoroRenderer's static fields, which onSurfaceChanged sets.
		mWidth = OnoroRenderer.mWidth;
		mHeight = OnoroRenderer.mHeight;
		GLES20.glUniform1f(mWidthUniformHandle, mWidth);
		GLES20.glUniform1f(mHeightUniformHandle, mHeight);
	}

	private void updateTime()
	{
		// Per-frame time: 0.2, 0.4, 0.6 … after a restart. While mReset stays set, every frame
		// uploads 0.2 and then drops back to 0.
		mteta = mteta + 0.2f; 
		mTotalTime = mteta ;
		GLES20.glUniform1f(mTimeUniformHandle, mTotalTime);
		
		if(mReset)
		{
			mteta = 0.0f;
			mReset = false;
		}
	}

	private void updateDecay()
	{
		// From 1.0, the decay reaches 0 after about 1000 frames. Once it is idle, each frame goes
		// to −0.001, and bound() clamps it back to 0 and sets mReset, so time stays pinned.
		decay = decay - 0.001f ;
        bound();
		GLES20.glUniform1f(mDecayUniformHandle, decay);
	}
	
	private void bound()
	{
        if (decay <= 0.0f) 
        {
        	decay = 0.0f ;
            mReset = true ;
        }
	}	
	
	/**
	 * No range check here. The value is only clamped once it goes to 0 or below in the next
	 * updateDecay.
	 */
	public void setDecay(float value)
	{
		decay = value;
	}
	
	private void setPeriod()
	{
		// A stored period of 0, also the static's value before it is ever set, is replaced by 20.
		mPeriod = SeekBarPreferencePeriod.mCurrentValue;
		
		if(mPeriod == 0)
		{
			mPeriod = 20;
		}
		
		GLES20.glUniform1f(mPeriodUniformHandle, mPeriod);
	}
	
	public void setReset(boolean value)
	{
		mReset = value;
	}
}
