/*
 * GLSurfaceView that keeps a reference to the OnoroRenderer it is given before passing it on.
 */
package com.obsarex.nature;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class OnoroView extends GLSurfaceView{

	private OnoroRenderer mRenderer;

	public OnoroView(Context context) {

		super(context);

	}

	public void setRenderer(OnoroRenderer renderer) {

		mRenderer = renderer;

		super.setRenderer(renderer);

	}	

}
