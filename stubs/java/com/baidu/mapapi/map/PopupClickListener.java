package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x PopupClickListener (not the real SDK): told when the shown
 * popup is clicked.
 */
public interface PopupClickListener {
	void onClickedPopup(int index);
}
