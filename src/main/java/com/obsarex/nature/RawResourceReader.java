/*
 * Opens a raw resource by id, decodes it as UTF-8 line by line and returns the whole text, or null
 * if reading throws an IOException.
 */
package com.obsarex.nature;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a text file from res/raw, such as a shader's source.
 */
public class RawResourceReader
{
	public static String readTextFileFromRawResource(final Context context, final int resourceId)
	{
		final StringBuilder body = new StringBuilder();

		try (InputStream inputStream = context.getResources().openRawResource(resourceId);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")))
		{
			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				// readLine strips line endings, so each line gets '\n' back, including the last
				// one.
				body.append(nextLine).append('\n');
			}
		}
		catch (IOException e)
		{
			return null;
		}

		return body.toString();
	}
}
