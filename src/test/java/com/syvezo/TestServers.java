/*
 * Creates each stub server on port 0 and copies its address or URL into a waybook.* system
 * property, so the app's settings point at the local stubs. The servers are created inside the
 * method, so opening a port can throw IOException, which is rethrown unchecked. The rest field is
 * assigned first and doubles as the "already started" flag, so a repeat call returns at once. The
 * rest and taxi fields keep their servers reachable, so tests can read what the servers recorded.
 */
package com.syvezo;

import java.io.IOException;

import stubserver.RestServer;
import stubserver.TaxiServer;

/**
 * Starts the replacement servers once per class loader (each Robolectric sandbox has its own) on free 127.0.0.1
 * ports and points the app's settings at them. Call it before AppConfig loads.
 */
public class TestServers {

	public static RestServer rest;
	public static TaxiServer taxi;

	public static synchronized void start() {
		if (rest != null) {
			return;
		}
		try {
			// Port 0 lets the system choose any free port, so separate sandboxes starting their
			// own servers do not collide.
			rest = new RestServer(0);
			System.setProperty("waybook.taxi_base_url", (taxi = new TaxiServer(0)).getBaseUrl());
			System.setProperty("waybook.place_search_url", new stubserver.PlaceSearchServer(0).getUrl());
			new stubserver.NfcServer(0).settings().forEach(System::setProperty);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("waybook.city_server", rest.getAddress());
		System.setProperty("waybook.advert_base_url", "https://" + rest.getAddress() + RestServer.ADVERT);
		System.setProperty("waybook.train_base_url", new stubserver.TrainServer(0).getBaseUrl());
		System.setProperty("waybook.flight_url", new stubserver.FlightServer(0).getUrl());
	}
}
