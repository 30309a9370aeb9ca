/*
 * Plain holder for one home grid entry: name, text id, icon id, background colour and type.
 */
package com.syvezo.activity;

class GridItem {
	public GridItem(String name, int textId, int iconId, int backgroundColor,
			int type) {
		super();
		this.name = name;
		this.textId = textId;
		this.iconId = iconId;
		this.backgroundColor = backgroundColor;
		this.type = type;
	}

	String name;
	int textId;
	int iconId;
	int backgroundColor;
	int type;
}
