package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x Graphic (not the real SDK): a geometry with its symbol.
 */
public class Graphic {
	private final Geometry mGeometry;
	private final Symbol mSymbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		mGeometry = geometry;
		mSymbol = symbol;
	}

	public Geometry getGeometry() {
		return mGeometry;
	}
}
