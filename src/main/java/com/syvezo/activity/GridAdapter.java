/*
 * Builds each home-grid cell in code from a GridItem; the id passed in names the label inside the
 * cell, while the icon is always found as R.id.icon.
 */
package com.syvezo.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvezo.xiangtan.R;

import java.util.ArrayList;

/**
 * 首页九宫格的适配器：每个格子是一个HomePageGridItemView，按GridItem设置大小、图标、文字和背景色
 */
public class GridAdapter extends ArrayAdapter<GridItem> {
	private int mTextViewResourceId;

	public GridAdapter(Context context, int textViewResourceId, ArrayList<GridItem> items) {
		// Resource 0 is never inflated, since getView always builds or reuses the cell itself.
		super(context, 0, items);
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView only when it is already a HomePageGridItemView; every property is set
		// again, so a reused cell keeps nothing from its previous item.
		HomePageGridItemView view = convertView instanceof HomePageGridItemView
				? (HomePageGridItemView) convertView : new HomePageGridItemView(getContext());
		GridItem item = getItem(position);
		view.setGridType(item.type);
		view.setBackgroundColor(item.backgroundColor);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(item.iconId);
		((TextView) view.findViewById(mTextViewResourceId)).setText(item.textId);
		return view;
	}
}
