/*
 * Side menu fragment that shows the logged-in user's name and portrait and sends its buttons to
 * the host activity. Views are wired in onActivityCreated, once the view exists. Each click casts
 * the host to MainActivity, so the fragment works only inside that activity. The portrait is
 * loaded through the image loader with a stub image and memory and disk caching. It is loaded
 * again on every resume, so a changed portrait shows when the menu comes back.
 */
package com.syvezo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvezo.user.utils.UserManager;
import com.syvezo.xiangtan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomePageSlidingMenu extends Fragment {
	private ImageView mUserImageView;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDispOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_menu_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UserManager userMan = UserManager.getInstance();
		// The ids come from two different R classes; both must be present in the inflated layout,
		// or findViewById returns null and the following call fails.
		TextView userNameView = (TextView) getView().findViewById(
				com.syvezo.bus.R.id.username);
		userNameView.setText(userMan.getLoginUser().getUserName());
		mImageLoader = ImageLoader.getInstance();
		mUserImageView = (ImageView) getView().findViewById(com.syvezo.bus.R.id.user_img);
		mDispOptions = new DisplayImageOptions.Builder()
		.showStubImage(com.syvezo.bus.R.drawable.userimage).cacheInMemory()
		.cacheOnDisc().build();
		mImageLoader.displayImage(
				userMan.getPortraitUrl(), mUserImageView,
				mDispOptions);
		mUserImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toUserPage();
			}
		});
		getView().findViewById(R.id.feedback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).toFeedbackPage();
					}
				});
		getView().findViewById(com.syvezo.bus.R.id.qrcode).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		getView().findViewById(R.id.about).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).toAboutPage();
					}
				});
		getView().findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).shareApp();
					}
				});
		// Closing hands off to the activity's back handling rather than removing the fragment
		// here.
		getView().findViewById(R.id.menu_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).onBackPressed();
					}
				});
	}

	@Override
	public void onResume() {
		// Uses mImageLoader and mDispOptions set in onActivityCreated, which the fragment
		// lifecycle calls before onResume.
		mImageLoader.displayImage(
				UserManager.getInstance().getPortraitUrl(), mUserImageView,
				mDispOptions);
		super.onResume();
	}
}
