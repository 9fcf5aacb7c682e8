/*
 * Keeps all recorded GL state in static fields, so callers clear sources and uniforms between
 * runs. The first lookup of a uniform name gives it a location equal to its index in locations.
 * glUniform1f maps the location back to the name and stores the value under it.
 */
package com.obsarex.nature;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stands in for the GPU: finds uniforms only where the compiled shader sources declare them, and
 * records the values uploaded to them and the bound texture.
 */
@Implements(GLES20.class)
public class ShadowRecordingGLES20 extends ShadowGLES20 {

	static final List<String> sources = new ArrayList<>();
	static final List<String> locations = new ArrayList<>();
	static final Map<String, Float> uniforms = new HashMap<>();
	static int boundTexture;

	@Implementation
	protected static void glShaderSource(int shader, String source) {
		sources.add(source);
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		for (String source : sources) {
			// Matches a declaration such as "uniform float u_Time;" in any recorded source; a name
			// found in none gets -1, as a real driver returns for an unknown uniform.
			if (Pattern.compile("uniform\\s+\\w+\\s+" + name + "\\s*;").matcher(source).find()) {
				if (!locations.contains(name)) {
					locations.add(name);
				}
				return locations.indexOf(name);
			}
		}
		return -1;
	}

	@Implementation
	protected static void glUniform1f(int location, float x) {
		// Uploads to -1 are dropped, as GL ignores them.
		if (location >= 0) {
			uniforms.put(locations.get(location), x);
		}
	}

	@Implementation
	protected static void glBindTexture(int target, int texture) {
		boundTexture = texture;
	}
}
