/*
 * Opens the app's SQLite database through OrmLite and creates or rebuilds its tables. The shared
 * helper is obtained from OpenHelperManager on the first getInstance call and cached until close
 * releases it. Classes from other modules are named by string and loaded with Class.forName, and
 * which taxi tables exist depends on substrings of the running package name. When the version
 * changes, the tables are dropped and onCreate runs again, which also reloads the region list from
 * XML, so other stored rows do not survive an upgrade.
 */
package com.syvezo.common.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvezo.common.WaybookApp;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.model.Region;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库操作
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "waybook.db";

	/**
	 * Opening an existing database that has a different version triggers onUpgrade, which drops
	 * and recreates the tables.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * Set in the constructor, which always runs before onCreate and onUpgrade read this value.
	 */
	private static String APP_PACKAGE_NAME;

	private static DatabaseHelper databaseHelper;

	private static final String PACKAGE_NAME_MODEL_BUS = "com.syvezo.bus.model";

	private static final String PACKAGE_NAME_MODEL_TAXI = "com.syvezo.taxi.model";

	private static final String PACKAGE_NAME_MODEL_BICYCLE = "com.syvezo.bicycle.model";

	private static final String PACKAGE_NAME_MODEL_TAXI_PASSENGER = "com.syvezo.taxi.passenger.domain";

	private static final String PACKAGE_NAME_MODEL_ADVERT = "com.syvezo.advert.model";

	// 公交
	private static final String CLASS_NAME_BUS_LINE = "com.syvezo.bus.model.BusLine";

	/**
	 * Resolved with Class.forName when tables are created or dropped, so an absent class surfaces
	 * as ClassNotFoundException, which is rethrown as RuntimeException.
	 */
	private static final String CLASS_NAME_BUS_LINE_RECORD = "com.syvezo.bus.model.BusLineRecord";

	private static final String CLASS_NAME_BUS_STATION = "com.syvezo.bus.model.BusStation";

	private static final String CLASS_NAME_BUS_FAVORITE = "com.syvezo.bus.model.BusFavorite";

	// 出租车
	private static final String CLASS_NAME_TAXI_USER = "com.syvezo.taxi.model.TaxiUserInfo";

	private static final String CLASS_NAME_TAXI_ORDER = "com.syvezo.taxi.model.TaxiOrderRecord";

	// 自行车
	private static final String CLASS_NAME_BICYCLE_STATION = "com.syvezo.bicycle.model.BicycleStation";

	private static final String CLASS_NAME_BICYCLE_FAVORITE = "com.syvezo.bicycle.model.BicycleFavorite";

	// 出租车乘客
	private static final String CLASS_NAME_TAXI_HISTORY = "com.syvezo.taxi.passenger.domain.TaxiHistoryRecord";

	// 广告
	private static final String CLASS_NAME_ADVERT_INFO = "com.syvezo.advert.model.AdvertInfo";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		APP_PACKAGE_NAME = context.getPackageName();
	}

	public static DatabaseHelper getInstance() {
		if (databaseHelper == null) {
			// OpenHelperManager returns a shared helper, built with the application instance as
			// its context.
			databaseHelper = OpenHelperManager.getHelper(WaybookApp.getInstance(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");

			// 区域
			TableUtils.createTableIfNotExists(connectionSource, Region.class);
			// 公交
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BUS_LINE));
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BUS_LINE_RECORD));
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BUS_STATION));
			// POI信息
			TableUtils.createTableIfNotExists(connectionSource, PoiInfo.class);
			// 公交收藏
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BUS_FAVORITE));

			// 公共自行车
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BICYCLE_STATION));
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_BICYCLE_FAVORITE));

			// A package name containing either of the first two substrings gets the user and order
			// tables, and one containing the third gets only the history table. Any other package
			// name gets no taxi table. The first branch wins when a name matches both.
			if (APP_PACKAGE_NAME.contains("jiyuan") || APP_PACKAGE_NAME.contains("hangzhou")) {
				// 出租车用户信息
				TableUtils.createTableIfNotExists(connectionSource,
						Class.forName(CLASS_NAME_TAXI_USER));

				// 出租车预定记录
				TableUtils.createTableIfNotExists(connectionSource,
						Class.forName(CLASS_NAME_TAXI_ORDER));
			}else if (APP_PACKAGE_NAME.contains("xiangtan")) {
				// 出租车历史记录
				TableUtils.createTableIfNotExists(connectionSource,
						Class.forName(CLASS_NAME_TAXI_HISTORY));
			}

			// 广告信息
			TableUtils.createTableIfNotExists(connectionSource,
					Class.forName(CLASS_NAME_ADVERT_INFO));

			// 加载城市列表
			CityManager.getInstance().loadCitiesToDB();
		} catch (ClassNotFoundException e) {
			// Both kinds of failure are logged and rethrown unchecked, so the database open that
			// triggered creation fails too.
			Log.e(DatabaseHelper.class.getName(), e.getMessage(), e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");

			// The third argument makes dropTable ignore errors, so a table that was never created
			// does not abort the upgrade.
			TableUtils.dropTable(connectionSource, Region.class, true);

			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BUS_LINE), true);
			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BUS_LINE_RECORD), true);
			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BUS_STATION), true);

			TableUtils.dropTable(connectionSource, PoiInfo.class, true);
			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BUS_FAVORITE), true);

			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BICYCLE_STATION), true);
			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_BICYCLE_FAVORITE), true);

			// Uses the same package-name branches as onCreate, so the tables dropped are the ones
			// that were created for this package.
			if (APP_PACKAGE_NAME.contains("jiyuan") || APP_PACKAGE_NAME.contains("hangzhou")) {
				TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_TAXI_USER), true);
				TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_TAXI_ORDER), true);
			}
			else if (APP_PACKAGE_NAME.contains("xiangtan")) {
				TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_TAXI_HISTORY), true);
			}

			TableUtils.dropTable(connectionSource, Class.forName(CLASS_NAME_ADVERT_INFO), true);

			// Recreation reloads region rows from XML without the server address and function data
			// fetched earlier; updateLocalServer restores that data.
			onCreate(db, connectionSource);
		} catch (ClassNotFoundException e) {
			Log.e(DatabaseHelper.class.getName(), e.getMessage(), e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// Releases the shared reference and clears the cache, so the next getInstance fetches a
		// helper again. The manager closes the database when its last holder releases it, by
		// calling close once more.
		if (databaseHelper != null) {
			databaseHelper = null;
			OpenHelperManager.releaseHelper();
		} else {
			super.close();
		}
	}
}
