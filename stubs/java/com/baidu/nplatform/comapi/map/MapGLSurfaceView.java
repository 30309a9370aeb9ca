package com.baidu.nplatform.comapi.map;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Baidu Navi SDK's MapGLSurfaceView (not the real SDK): the navi map's renderer
 * is not rebuilt; this is a plain view that draws nothing.
 */
public class MapGLSurfaceView extends View {

	public MapGLSurfaceView(Context context) {
		super(context);
	}
}
