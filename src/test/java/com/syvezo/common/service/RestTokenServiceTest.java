/*
 * Starts the token service and checks that, once it holds a valid token, the next REST call from
 * the app carries that token to the test server.
 */
package com.syvezo.common.service;

import static com.syvezo.user.ServerTestBase.await;
import static org.junit.Assert.assertTrue;

import com.syvezo.TestServers;
import com.syvezo.common.CommonTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTokenServiceTest {

	@Before
	public void setUp() {
		CommonTests.reset();
	}

	@Test
	public void getsTokenAndRestClientSendsIt() throws Exception {
		CommonTests.lookUpRegionServer();
		RestTokenService service = Robolectric.buildService(RestTokenService.class).create().startCommand(0, 1).get();
		await(service::isTokenValid);

		// A second lookup makes the request whose token is checked. lastRequest returns that call.
		CommonTests.lookUpRegionServer();
		assertTrue(TestServers.rest.hasValidToken(TestServers.rest.lastRequest()));
	}
}
