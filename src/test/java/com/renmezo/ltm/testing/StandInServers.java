package com.renmezo.ltm.testing;

import org.junit.rules.ExternalResource;

import standin.Backend;
import standin.StandInServer;

/**
 * Per-test JUnit @Rule (NOT @ClassRule/@BeforeClass) that starts a fresh stand-in server
 * (stubs/server) before each test and stops it after: plain HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443 with the certificate target/net/server.p12 (made by
 * src/test/scripts/make-test-net.sh). The code's own host names reach it through
 * -Djdk.net.hosts.file; binding 80/443 needs root. It must start inside the test, after
 * Robolectric has put Conscrypt first among the JCA providers: a server built earlier gets
 * SunJSSE and its TLS handshakes with the Conscrypt client are reset. With
 * -Dstandin.external=true a separately started server (standin.StandInServer's main) is used and
 * nothing is bound here.
 */
public class StandInServers extends ExternalResource {

	static final boolean EXTERNAL = Boolean.getBoolean("standin.external");

	private StandInServer server;

	@Override
	protected void before() throws Exception {
		if (EXTERNAL) {
			return;
		}
		server = new StandInServer();
		server.start();
	}

	@Override
	protected void after() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The running server (null with -Dstandin.external=true). */
	public StandInServer server() {
		return server;
	}

	/** The server's booking backend and its state: customers, bookings, push tokens and messages, calls ... */
	public Backend backend() {
		return server.backend();
	}
}
