package com.renmezo.ltm.testing;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		resolveHosts();
		if (EXTERNAL) {
			return;
		}
		server = new StandInServer();
		server.start();
	}

	/**
	 * Looks up every name of the hosts file before the code runs; -Dsun.net.inetaddr.ttl=-1 keeps
	 * the answers. The JDK reads that file through an interruptible channel, so a lookup on a
	 * thread that AsyncTask.cancel(true) interrupts would fail, and with it every lookup of that
	 * name for the next 10 s; a device's lookup does not fail that way.
	 */
	private static void resolveHosts() throws IOException {
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(hosts))) {
			String[] names = line.trim().split("\\s+");
			for (int i = 1; i < names.length; i++) {
				InetAddress.getAllByName(names[i]);
			}
		}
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
