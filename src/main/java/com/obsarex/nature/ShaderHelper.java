/*
 * Turns GLSL source into a compiled shader handle, and two shader handles into a linked program,
 * using the GL context current on the calling thread. Each step asks the driver for its status,
 * and on failure logs the info log and deletes the object. Both methods then throw a
 * RuntimeException instead of returning 0, so a caller gets back only a handle that compiled or
 * linked.
 */
package com.obsarex.nature;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links them into a program.
 */
public class ShaderHelper
{
	private static final String TAG = "ShaderHelper";

	public static int compileShader(final int shaderType, final String shaderSource)
	{
		int shaderHandle = GLES20.glCreateShader(shaderType);

		if (shaderHandle != 0)
		{
			GLES20.glShaderSource(shaderHandle, shaderSource);
			GLES20.glCompileShader(shaderHandle);

			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			if (compileStatus[0] == 0)
			{
				Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
				// Deleting before zeroing the handle keeps a failed shader from lingering in the
				// context.
				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}
		}

		// Reached with 0 both when glCreateShader itself fails and after a failed compile, so both
		// cases end in the same exception.
		if (shaderHandle == 0)
		{
			throw new RuntimeException("Error creating shader.");
		}

		return shaderHandle;
	}

	/**
	 * Binds each attribute name to its index before linking, so attributes[i] sits at location i.
	 */
	public static int createAndLinkProgram(final int vertexShaderHandle, final int fragmentShaderHandle, final String[] attributes)
	{
		int programHandle = GLES20.glCreateProgram();

		if (programHandle != 0)
		{
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);

			// With null attributes the linker picks each attribute's location itself.
			if (attributes != null)
			{
				for (int i = 0; i < attributes.length; i++)
				{
					GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
				}
			}

			GLES20.glLinkProgram(programHandle);

			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

			if (linkStatus[0] == 0)
			{
				Log.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
				GLES20.glDeleteProgram(programHandle);
				// As with shaders, the failed program is deleted and the zero handle falls through
				// to the exception below.
				programHandle = 0;
			}
		}

		if (programHandle == 0)
		{
			throw new RuntimeException("Error creating program.");
		}

		return programHandle;
	}
}
