package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x GraphicsOverlay (not the real SDK): draws nothing, keeps
 * the graphics it is given.
 */
public class GraphicsOverlay extends Overlay {
	private final List<Graphic> mGraphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	public void setData(Graphic graphic) {
		mGraphics.add(graphic);
	}

	public void removeAll() {
		mGraphics.clear();
	}

	public List<Graphic> getAllGraphics() {
		return mGraphics;
	}
}
