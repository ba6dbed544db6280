package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server: one small local server in place of every server the code calls. Plain HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 share the same handlers; a hosts file
 * (-Djdk.net.hosts.file) sends the code's own host names here and a trust store holds the
 * certificate (target/net/server.p12, made by src/test/scripts/make-test-net.sh). It answers the
 * booking backend (every api.*.example host, under /resources/), Google's geocoding and distance
 * matrix, the Graph feed post, and the TfL feeds, from the data files in stubs/server/data and the
 * state it keeps in memory (per instance).
 *
 * Run alone: java -cp <test classes and gson> standin.StandInServer [dataDir [keystore]]
 */
public class StandInServer {

	private final File dataDir;
	private final File keyStore;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private Backend backend;
	private Google google;
	private Tfl tfl;

	/** Data from stubs/server/data and the certificate from target/net/server.p12, relative to the working directory. */
	public StandInServer() {
		this(new File("stubs/server/data"), new File("target/net/server.p12"));
	}

	public StandInServer(File dataDir, File keyStore) {
		this.dataDir = dataDir;
		this.keyStore = keyStore;
	}

	/** Reads the data files, starts with a fresh state and binds both ports. */
	public void start() throws Exception {
		Data data = new Data(dataDir);
		backend = new Backend(data);
		google = new Google(data);
		tfl = new Tfl(data);
		pool = Executors.newCachedThreadPool();

		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.setExecutor(pool);

		http.start();
		https.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
		http = null;
		https = null;
		pool = null;
	}

	/** The booking backend and its state (customers, bookings, push tokens, calls ...). */
	public Backend backend() {
		return backend;
	}

	private void handle(HttpExchange ex) throws IOException {
		Req.Resp resp;
		try {
			Req r = new Req(ex);
			resp = route(r);
			System.out.println("stand-in: " + r.method + " " + r.host + ex.getRequestURI() + " -> " + resp.status);
		} catch (Exception e) {
			e.printStackTrace();
			resp = Req.text(500, "stand-in server error: " + e);
		}
		if (resp.type != null) {
			ex.getResponseHeaders().set("Content-Type", resp.type);
		}
		boolean empty = resp.bytes.length == 0;
		ex.sendResponseHeaders(resp.status, empty ? -1 : resp.bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!empty) {
				os.write(resp.bytes);
			}
		}
	}

	private Req.Resp route(Req r) throws Exception {
		if (r.host.equals("maps.googleapis.com")) {
			return google.handle(r);
		}
		if (r.host.endsWith("tfl.gov.uk")) {
			return tfl.handle(r);
		}
		synchronized (backend) {
			return backend.handle(r);
		}
	}

	/** Serves until the process is killed. */
	public static void main(String[] args) throws Exception {
		StandInServer s = args.length > 0
				? new StandInServer(new File(args[0]), new File(args.length > 1 ? args[1] : "target/net/server.p12"))
				: new StandInServer();
		s.start();
		System.out.println("stand-in server on 127.0.0.1:80 and :443, data from " + s.dataDir + "; serving until killed");
	}
}
