package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x Overlay (not the real SDK): the type of the layers kept in
 * MapView.getOverlays(). Nothing is drawn.
 */
public abstract class Overlay {
}
