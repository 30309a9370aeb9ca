// Replacement servers for tests and runs: starts every replacement server on 127.0.0.1 and prints the
// system properties that point the app at them and make its JVM trust their certificate (the REST and NFC servers
// speak HTTPS). Usage: Servers [restPort]  (0 or none = a free port)
package stubserver;

/**
 * Starts every replacement server, the REST one on the given port or a free one, and prints the
 * JVM options that point the app at them.
 */
public class Servers {

	public static void main(String[] args) throws Exception {
		RestServer rest = new RestServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("REST server: https://" + rest.getAddress() + RestServer.APP + " (advert: " + RestServer.ADVERT + ")");
		System.out.println("-Djavax.net.ssl.trustStore=stubs/data/tls.p12 -Djavax.net.ssl.trustStorePassword=stubtls -Djavax.net.ssl.trustStoreType=PKCS12");
		System.out.println("-Dwaybook.city_server=" + rest.getAddress());
		System.out.println("-Dwaybook.advert_base_url=https://" + rest.getAddress() + RestServer.ADVERT);
		System.out.println("-Dwaybook.taxi_base_url=" + new TaxiServer(0).getBaseUrl());
		System.out.println("-Dwaybook.train_base_url=" + new TrainServer(0).getBaseUrl());
		System.out.println("-Dwaybook.flight_url=" + new FlightServer(0).getUrl());
		System.out.println("-Dwaybook.place_search_url=" + new PlaceSearchServer(0).getUrl());
		new NfcServer(0).settings().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
	}
}
