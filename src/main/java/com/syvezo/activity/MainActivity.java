/*
 * Builds the app's home screen and routes the user from it to each transport module. onCreate
 * configures the Umeng update, feedback and share services, shows the selected city, fills an
 * advert pager and a staggered grid of module tiles, and attaches a left sliding menu holding a
 * HomePageSlidingMenu fragment. A tile tap goes through listener, which looks up the tile's name
 * in mGridData by position and starts the matching activity; bus first asks CityManager whether
 * the city supports it, and taxi goes through an auth check. For the taxi auth flow,
 * checkTaxiAuthStatus starts VerifyActivity for a result, and onActivityResult then passes the
 * returned phone to authTaxiUser. onResume starts advert auto-play and onPause stops it, and the
 * two share the mAutoPlay flag and mAutoPlayHandler.
 */
package com.syvezo.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.syvezo.advert.AdvertPagerAdapter;
import com.syvezo.advert.AdvertViewPager;
import com.syvezo.bus.activity.BusActivity;
import com.syvezo.bus.activity.BusBulletinActivity;
import com.syvezo.bus.activity.BusProposalActivity;
import com.syvezo.busrecharge.BusRechargeActivity;
import com.syvezo.coach.CoachQueryActivity;
import com.syvezo.common.WaybookApp;
import com.syvezo.common.activity.AboutUsActivity;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.CitySelectDialog;
import com.syvezo.flight.FlightActivity;
import com.syvezo.poi.DrivingNaviActivity;
import com.syvezo.poi.PoiNearbyActivity;
import com.syvezo.taxi.passenger.activity.TaxiActivity;
import com.syvezo.traffic.TrafficSpillActivity;
import com.syvezo.train.TrainActivity;
import com.syvezo.user.activity.LoginActivity;
import com.syvezo.user.activity.UserActivity;
import com.syvezo.user.activity.VerifyActivity;
import com.syvezo.user.utils.UserManager;
import com.syvezo.xiangtan.R;
import com.syvezo.zxing.CaptureActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    /**
     * Key passed to UMServiceFactory to get the social service used for every share call here; it
     * is public so other classes can ask for the same service.
     */
    public static final String DESCRIPTOR = "android_waybook";
    /**
     * Request codes tell apart the results handled in onActivityResult; every code is also handed
     * on to the SSO handler lookup there.
     */
    private static final int CODE_ACTIVITY_TAXI_AUTH = 1;
    private static final int CODE_ACTIVITY_USER = 0;

    /**
     * Module names are shared by generateGridData and the click listener, so a tile only opens its
     * screen while both sides use the same string (compared ignoring case).
     */
    private static final String APP_MODULE_PROPOSAL = "bus_proposal";
    private static final String APP_MODULE_PAYMENT = "bus_payment";
    private static final String APP_MODULE_BULLETIN = "bus_bulletin";

    /**
     * Tile list in display order; the listener reads it by click position, so its order must match
     * the adapter's. generateGridData only appends, so a second call would duplicate every tile.
     */
    public ArrayList<GridItem> mGridData = new ArrayList<GridItem>();

    private GridAdapter mAdapter;

    private SlidingMenu mSlidingMenu;

    private TextView mCityText;

    private CityManager mCityMan;

    private UserManager mUserMan;

    private ProgressDialog mProgressDialog;

    private UMSocialService mSocialMan;

    /**
     * Milliseconds between advert page flips; it is also the delay before the first flip after
     * resume.
     */
    private static final long AUTO_PLAY_INTERVAL = 3000L;
    
    private AdvertViewPager mAdvertPager;
    
    /**
     * Checked by each queued auto-play tick; false ends the repost chain even if a tick is already
     * due.
     */
    private boolean mAutoPlay;

    /**
     * Created with the no-argument constructor during field init, so it posts to the thread that
     * builds the activity, the same one that touches the pager views.
     */
    private Handler mAutoPlayHandler = new Handler();
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Init Umeng SDK
        UmengUpdateAgent.setDeltaUpdate(false);
        // Asks the update agent to check for a new version: full packages (no delta), on any
        // network.
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        FeedbackAgent agent = new FeedbackAgent(this);
        // Syncs the feedback conversation with the server when the screen is created.
        agent.sync();
        mSocialMan = UMServiceFactory.getUMSocialService(DESCRIPTOR,
                RequestType.SOCIAL);
        SocializeConfig config = mSocialMan.getConfig();
        // Registers an SSO handler; onActivityResult later finds it by request code and forwards
        // the login result to it.
        config.setSinaSsoHandler(new SinaSsoHandler());
        String contentUrl = "http://www.transit-portal.example";
        // The same content site is set for two share targets so shared posts link back to it.
        mSocialMan.setAppWebSite(SHARE_MEDIA.RENREN, contentUrl);
        mSocialMan.setAppWebSite(SHARE_MEDIA.QZONE, contentUrl);
        String appId = "YOUR_WECHAT_APP_ID";
		// Both chat share platforms use the same app id and site and get the same title.
		config.supportWXPlatform(this, appId, contentUrl).setWXTitle("湘潭交通很不错");
		config.supportWXCirclePlatform(this, appId, contentUrl).setCircleTitle("湘潭交通很不错");

        // Init city and manager
        mUserMan = UserManager.getInstance();
        mCityMan = CityManager.getInstance();

        mCityText = (TextView) findViewById(R.id.main_page_city);
        // Shows the city stored in CityManager; switchCity updates it through setCityText after a
        // new city is saved.
        mCityText.setText(mCityMan.getSelectedCity());
        
        // Advert images are given as drawable ids, and the page count passed to the adapter is
        // taken from this array's length.
        int[] images = new int[]{R.drawable.nsdk_drawable_rg_demogps_play_night, R.drawable.nsdk_drawable_rg_enlargeroadmap_progressbar, R.drawable.nsdk_drawable_rg_fullview_prj_right_selector};
        AdvertPagerAdapter adapter = new AdvertPagerAdapter(this, "level-20", images.length, images);
        mAdvertPager = (AdvertViewPager) findViewById(R.id.main_page_advert_pager);
        mAdvertPager.setAdapter(adapter);
        
        // Init grid view data
        generateGridData();
        mAdapter = new GridAdapter(MainActivity.this, R.id.label, mGridData);
        StaggeredGridView grid = (StaggeredGridView) findViewById(R.id.main_page_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(listener);

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // TOUCHMODE_MARGIN lets the menu be dragged open only from the screen edge, leaving swipes
        // in the grid and pager to those views.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.nsdk_drawable_rg_ic_turn_left_side_main_s);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT slides only the content area and leaves the window's title area in
        // place.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.home_menu);
        // This must follow setMenu, because home_menu_content is inside the home_menu layout and
        // does not exist before it is inflated.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_menu_content, new HomePageSlidingMenu()).commit();

    }

    /**
     * Appends 13 tiles. Each holds a module name used for routing, a label string, an icon, a view
     * id and a size; bus, taxi and traffic are large and the rest small.
     */
    public void generateGridData() {
        mGridData.add(new GridItem("bus", R.string.bus,
                R.drawable.nsdk_drawable_rg_btn_zoom_in_normal_night,
                R.id.bnav_rg_next_road_name, HomePageGridItemView.HOME_PAGE_GRID_ITEM_LARGE));
        mGridData.add(new GridItem(APP_MODULE_BULLETIN,
                R.string.bus_bulletin,
                R.drawable.nsdk_drawable_rg_ic_more,
                R.id.bnav_rg_remain_dist, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem(APP_MODULE_PROPOSAL,
        		R.string.bus_proposal,
                R.drawable.nsdk_drawable_rg_gps_progress_bar,
                R.id.bnav_rg_remain_info_panel, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("flight", R.string.plane,
                R.drawable.nsdk_drawable_rg_btn_zoom_in_disabled,
                R.id.bnav_rg_rem_dist_icon, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("taxi", R.string.taxi,
                R.drawable.nsdk_drawable_rg_gps_progressbar_style,
                R.id.bnav_rg_gps, HomePageGridItemView.HOME_PAGE_GRID_ITEM_LARGE));
        mGridData.add(new GridItem("train", R.string.train,
                R.drawable.nsdk_drawable_rg_hud_card_enter,
                R.id.bnav_rg_remain_total_dist, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("traffic", R.string.traffic_info,
                R.drawable.nsdk_drawable_rg_btn_zoom_out_normal_night,
                R.id.bnav_rg_ic_satelite_num, HomePageGridItemView.HOME_PAGE_GRID_ITEM_LARGE));
        mGridData.add(new GridItem("coach", R.string.coach,
                R.drawable.nsdk_drawable_rg_btn_zoom_out_disabled_night,
                R.id.bnav_rg_remain_time, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("ruralBus", R.string.rural_bus,
                R.drawable.nsdk_drawable_rg_fullview_prj_right_selector_night,
                R.id.bnav_rg_ic_satelite_num_text, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem(APP_MODULE_PAYMENT,
        		R.string.bus_payment, R.drawable.nsdk_drawable_rg_btn_zoom_out_disabled,
        		R.id.bnav_rg_zoom_and_fullview_panel, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("navigation", R.string.navigation,
                R.drawable.nsdk_drawable_rg_demogps_pause_night,
                R.id.bnav_rg_btn_quit, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("barcode", R.string.barcode,
                R.drawable.nsdk_drawable_rg_btn_zoom_in_disabled_night,
                R.id.bnav_rg_rem_time_icon, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
        mGridData.add(new GridItem("nearby", R.string.nearby,
                R.drawable.nsdk_drawable_rg_demogps_play,
                R.id.bnav_rg_remain_total_time, HomePageGridItemView.HOME_PAGE_GRID_ITEM_SMALL));
    }

    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                int position, long id) {
            // The tile's name decides the target screen; the comparisons below ignore case.
            String module = mGridData.get(position).name;
            if (module.equalsIgnoreCase("bus")) {
            	// checkFunction asks CityManager whether the module is offered in the selected
            	// city; if not, a message box is shown and nothing is started.
            	if (!mCityMan.checkFunction(module)) {
                    showNotSupportedDialog();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, BusActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("bike")) {
                if (!mCityMan.checkFunction(module)) {
                    showNotSupportedDialog();
                    return;
                }
            } else if (module.equalsIgnoreCase("taxi")) {
                // Taxi has no direct intent; where it leads depends on the logged-in user's auth
                // state.
                checkTaxiAuthStatus();
            } else if (module.equalsIgnoreCase("subway")) {
                if (!mCityMan.checkFunction(module)) {
                    showNotSupportedDialog();
                    return;
                }
            } else if (module.equalsIgnoreCase("coach")) {
                Intent intent = new Intent(MainActivity.this,
                        CoachQueryActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("ruralBus")) {
                // Written with its full name because the coach package's CoachQueryActivity,
                // imported above, has the same simple name.
                Intent intent = new Intent(MainActivity.this,
                        com.syvezo.ruralbus.CoachQueryActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("train")) {
                Intent intent = new Intent(MainActivity.this, TrainActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("flight")) {
            	Intent intent = new Intent(MainActivity.this,
            			FlightActivity.class);
            	startActivity(intent);
            } else if (module.equalsIgnoreCase("traffic")) {
                Intent intent = new Intent(MainActivity.this,
                        TrafficSpillActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("navigation")) {
                Intent intent = new Intent(MainActivity.this,
                        DrivingNaviActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("nearby")) {
                Intent intent = new Intent(MainActivity.this,
                        PoiNearbyActivity.class);
                startActivity(intent);
            } else if (module.equalsIgnoreCase("barcode")) {
            	Intent intent = new Intent(MainActivity.this,
                        CaptureActivity.class);
            	startActivity(intent);
            } else if (module.equalsIgnoreCase(APP_MODULE_BULLETIN)) {
            	Intent intent = new Intent(MainActivity.this, BusBulletinActivity.class);
            	startActivity(intent);
            } else if (module.equalsIgnoreCase(APP_MODULE_PROPOSAL)) {
            	Intent intent = new Intent(MainActivity.this, BusProposalActivity.class);
            	startActivity(intent);
            } else if (module.equalsIgnoreCase(APP_MODULE_PAYMENT)) {
            	Intent intent = new Intent(MainActivity.this,
            			BusRechargeActivity.class);
                startActivity(intent);
            }
        }
    };
    
    /**
     * Takes the tapped view, which also anchors the city popup at the bottom. The label changes
     * only after CityManager reports success; on failure the server message is toasted and the old
     * city stays shown.
     */
    public void switchCity(View view) {
    	CitySelectDialog dialog = new CitySelectDialog(this);
    	dialog.setOnCitySelectedListener(new CitySelectDialog.OnCitySelectedListener() {
			@Override
			public void onCitySelected(String province, final String city) {
				mCityMan.setSelectedCity(province, city, new AsyncCallbackHandler() {
					@Override
					public void onSuccess(int requestCode, Object result) {
						setCityText(city);
					}

					@Override
					public void onFailure(int code, String message) {
						Utils.showShort(message);
					}
				});
			}
		});
    	dialog.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Opens the sliding menu with animation; the menu's fragment calls back into the public
     * to*Page methods.
     */
    public void openMenu(View view) {
    	mSlidingMenu.showMenu(true);
    }
    
    public void setCityText(String city) {
    	mCityText.setText(city);
    }
    
    @Override
	protected void onResume() {
		// Analytics resume is paired with onPause below, and auto-play restarts each time the
		// screen becomes visible.
		MobclickAgent.onResume(this);
		autoPlay();
		super.onResume();
	}
    
    @Override
    protected void onPause() {
    	// Stopping auto-play here keeps ticks from changing pages while the screen is hidden.
    	MobclickAgent.onPause(this);
    	stopPlay();
    	super.onPause();
    }
    
    /**
     * Time in ms of the last exit hint; 0 until the first back press.
     */
    private long firstTime;

    @Override
    public void onBackPressed() {
    	// Back closes an open menu first and never counts toward the exit presses.
    	if (mSlidingMenu.isMenuShowing()) {
    		mSlidingMenu.showContent();
    	} else {
	    	// Exit only when back is pressed twice within 3 seconds
	    	long secondTime = System.currentTimeMillis();
			// firstTime starts at 0, so the first press always shows the hint. A second press
			// within 3000 ms of the hint exits. A slower press shows the hint again and restarts
			// the window.
			if (secondTime - firstTime > 3000) {
				// Example: hint at 10000 ms; a press at 12000 gives 2000 ≤ 3000 and exits, a press
				// at 14000 gives 4000 and shows the hint again.
				Utils.showLong(R.string.app_exit);
				firstTime = System.currentTimeMillis();
			} else {
		        // The app object is told to terminate before the activity finishes through the
		        // normal back handling.
		        WaybookApp.getInstance().onTerminate();
		        super.onBackPressed();
		    }
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When the user page returns OK, this screen is replaced by LoginActivity and
            // finished.
            case CODE_ACTIVITY_USER:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case CODE_ACTIVITY_TAXI_AUTH:
                if (resultCode == RESULT_OK) {
                    // The phone number comes back as the "phone" extra from VerifyActivity and is
                    // sent on for taxi auth.
                    String phone = data.getStringExtra("phone");
                    authTaxiUser(phone);
                }
                break;
            default:
                break;
        }
        // Runs after the switch for every request code; getSsoHandler gives null when no handler
        // owns the code, and then nothing is forwarded.
        UMSsoHandler ssoHandler = mSocialMan.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null)
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    /**
     * True only when the device has an NFC adapter and that adapter is enabled.
     */
    @SuppressLint("NewApi")
	private boolean checkNfcEnable() {
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    private void checkTaxiAuthStatus() {
        // Auth code 1 sends the user to verification (for a result), 2 opens the taxi screen, 3
        // shows a revoked-account message, and any other value toasts an unknown-state message.
        switch (mUserMan.getLoginUser().getAuth()) {
            case 1:
                // Authentication if necessary
                Intent intent = new Intent(this, VerifyActivity.class);
                startActivityForResult(intent, CODE_ACTIVITY_TAXI_AUTH);
                break;
            case 2:
                Intent intent2 = new Intent(this, TaxiActivity.class);
                startActivity(intent2);
                break;
            case 3:
                // Alert if auth is revoked
                Utils.showMessageBox(this, R.string.alert_taxi_account_dropped);
                break;
            default:
                Utils.showShort(R.string.toast_user_auth_unknown);
                break;
        }
    }

    private void authTaxiUser(String phone) {
        // The dialog is modal and can't be cancelled, so the user waits until one of the callbacks
        // dismisses it; success only dismisses it.
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.progress_authing_taxi_user), false, false);
        mUserMan.authTaxiUser(phone, new AsyncCallbackHandler() {
            @Override
            public void onSuccess(int requestCode, Object data) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onFailure(int code, String message) {
                Utils.showShort(message);
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Started for a result so onActivityResult can react with CODE_ACTIVITY_USER; the menu is
     * closed so the home content shows on return.
     */
    public void toUserPage() {
        Intent intent = new Intent(this, UserActivity.class);
        startActivityForResult(intent, CODE_ACTIVITY_USER);
        mSlidingMenu.showContent();
    }

    public void toAboutPage() {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
        mSlidingMenu.showContent();
    }

    public void toFeedbackPage() {
        // A new FeedbackAgent is built for each open; the menu is closed afterwards like the other
        // menu actions.
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.startFeedbackActivity();
        mSlidingMenu.showContent();
    }

    public void shareApp() {
        // Share text and image are set again before each open so the panel always shows the app's
        // own content.
        mSocialMan.setShareContent(getString(R.string.app_share_content));
        mSocialMan.setShareMedia(new UMImage(this, R.drawable.nsdk_drawable_rg_hud_turn_dest));
        mSocialMan.openShare(this, false);
    }

    private void showNotSupportedDialog() {
        Utils.showMessageBox(this, R.string.not_supported);
    }
    
    /**
     * Posts a tick after 3000 ms that advances one page and reposts itself while mAutoPlay is
     * true. With 3 pages it cycles 0, 1, 2, 0 through the modulo. Setting the flag after posting
     * still works because the tick runs later on the same thread.
     */
    private void autoPlay() {
    	mAutoPlayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAutoPlay) {
					mAdvertPager.setCurrentPage((mAdvertPager.getCurrentPage() + 1) %
							mAdvertPager.getPageCount());
					mAutoPlayHandler.postDelayed(this, AUTO_PLAY_INTERVAL);
				}
			}
		}, AUTO_PLAY_INTERVAL);
    	
    	mAutoPlay = true;
    }
    
    /**
     * Clearing the flag stops a tick that is already running from reposting, and removing all
     * callbacks drops the one still queued, so a later autoPlay never runs two chains at once.
     */
    private void stopPlay() {
    	mAutoPlay = false;
    	mAutoPlayHandler.removeCallbacksAndMessages(null);
    }
}
