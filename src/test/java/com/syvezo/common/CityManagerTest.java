/*
 * Tests CityManager: the city list it loads on first getInstance, the default selected city, the
 * region lookup against the test REST server, and how DatabaseHelper's own instance and
 * OpenHelperManager's holders share one database when closing. reset clears the static CityManager
 * and helper first, so each test triggers the load again in its fresh data directory.
 */
package com.syvezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syvezo.TestServers;
import com.syvezo.common.model.Region;
import com.syvezo.common.utils.CityManager;
import com.syvezo.common.utils.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityManagerTest {

	@Before
	public void setUp() {
		CommonTests.reset();
	}

	@Test
	public void cityListLoadsFromRegionXmlAndDefaultCityIsSelected() {
		CityManager cities = CityManager.getInstance();

		assertEquals("湘潭市", cities.getSelectedCity());
		assertEquals(Integer.valueOf(430300), cities.getSelectedCityCode());
		// Provinces are compared as a set because their order is not asserted. The separate size
		// check catches duplicates, which a set comparison would hide.
		assertEquals(new HashSet<String>(Arrays.asList("湖南省", "湖北省")), new HashSet<String>(cities.getAllProvinces()));
		assertEquals(2, cities.getAllProvinces().size());
		// Cities within a province are compared as a list, so their order is part of the
		// expectation.
		assertEquals(Arrays.asList("长沙市", "株洲市", "湘潭市", "衡阳市", "岳阳市"), cities.getCitiesInProvince("湖南省"));
		assertEquals(Integer.valueOf(420500), cities.getAreaCodeFromCity("湖北省", "宜昌市"));
	}

	@Test
	public void regionalServerIsLookedUp() throws Exception {
		CityManager cities = CityManager.getInstance();
		assertTrue(CommonTests.lookUpRegionServer() instanceof Region);

		// After the lookup, every server query, with or without a function name, resolves to the
		// REST test server's address.
		String address = TestServers.rest.getAddress();
		assertEquals(address, cities.getServer());
		assertEquals(address, cities.getServer("bus", 0));
		assertTrue(cities.checkFunction("bike"));
		assertFalse(cities.checkFunction("subway"));
		// optString returns the bus module's transfertype as text, which here is 1.
		assertEquals("1", cities.getFunctionModule("bus").optString("transfertype"));
		assertTrue(cities.isUseToken());
	}

	@Test
	public void closingTheSharedHelperKeepsTheDatabaseForItsOtherHolders() throws Exception {
		CityManager.getInstance(); // fills the city table
		// A second holder obtained through OpenHelperManager, which counts getHelper and
		// releaseHelper calls. The row count taken now must still hold after DatabaseHelper's own
		// instance is closed.
		DatabaseHelper other = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		long regions = other.getDao(Region.class).countOf();
		DatabaseHelper.getInstance().close();
		assertEquals(regions, other.getDao(Region.class).countOf());
		// Releasing this holder leaves DatabaseHelper's instance as the only one left.
		OpenHelperManager.releaseHelper();
		// the last holder's close closes it, and the next getInstance opens it again
		DatabaseHelper.getInstance().close();
		// The rows written earlier are still on disk, so reopening through getInstance gives the
		// same count.
		assertEquals(regions, DatabaseHelper.getInstance().getDao(Region.class).countOf());
	}
}
