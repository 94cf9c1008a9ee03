// Replacement for the app's backend, which can't be had: one program serving the app's HTTP API
// (http on port 80 for the staging host, https on 443 for the live host) and the SFTP server the
// videos are uploaded to, with its state in memory. This file: start/stop, the state, and the
// calls that stand for the backend's operators.
package replacement.backend;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement backend. {@link #start()} opens it on the ports of the system properties
 * backend.http.port (80) and backend.https.port (443), {@link #stop()} closes it. All state is in
 * memory; the catalogue comes from the file of backend.catalogue (stubs/server/catalogue.tsv).
 * Starting it sets javax.net.ssl.trustStore/-Password/-Type to a trust store that holds the
 * https certificate it made, so https clients of the same JVM trust it.
 */
public class Backend {

	public static class User {
		public int id;
		public String email;
		public String passwordHash;
		public String firstName = "", lastName = "", street = "", zipcode = "", city = "";
		public String country = "", paypalEmail = "", language = "", referrer = "", c2dmToken = "";
		public boolean acceptedTerms, newsletter, confirmed;
		/** Level 0..4. */
		public int state;
		/** In cents. */
		public int earnings;
		/** Stable token the app renews its session with. */
		public String authToken;
		/** Facebook account id, null when not connected. */
		public String facebookId;
		public String facebookEmail = "";
		/** The uploaded picture, null until one is uploaded. */
		public byte[] avatar;
		public int avatarVersion;
	}

	/** A claim of a topic (the app's video_topic_item). */
	public static class Item {
		public int id;
		public int userId;
		public int topicId;
		/** The video of its upload, null before the upload starts. */
		public Integer videoId;
		/** taken, submitted, postproned or expired. */
		public String workflowState = "taken";
		public long takenAt, deadlineAt;
		public Long submittedAt, postponedAt;
	}

	public static class Video {
		public int id;
		public int userId;
		public int itemId;
		public String title, category, language;
		/** null until the upload is done, then new, rejected, offered, accepted, declined or published. */
		public String workflowState;
		/** In cents, null until offered. */
		public Integer offer;
		public String youtubeUrl;
		/** 0..10, null until rated. */
		public Integer score;
		public String ratings = "";
		/** uploading, done or failure. */
		public String sftpState = "uploading";
		public String sftpUser, sftpPassword, fileLocation, fileName;
		/** The SFTP user's home; the app's files land in home/fileLocation. */
		public Path home;
		/** Time and text of each step, for the history page. */
		public final List<String[]> history = new ArrayList<>();
	}

	public static class Message {
		public int id;
		public int userId;
		public long createdAt;
		public String title, text;
		/** new, read or deleted. */
		public String workflowState = "new";
	}

	public static class Suggestion {
		public int userId;
		public String name, description, tags;
		public int categoryId;
	}

	public static class Invite {
		public int userId;
		public String friends;
	}

	final Catalogue catalogue;
	final Map<Integer, User> users = new LinkedHashMap<>();
	/** Session cookie value to user id. */
	final Map<String, Integer> sessions = new LinkedHashMap<>();
	final Map<Integer, Item> items = new LinkedHashMap<>();
	final Map<Integer, Video> videos = new LinkedHashMap<>();
	final Map<Integer, Message> messages = new LinkedHashMap<>();
	final List<Suggestion> suggestions = new ArrayList<>();
	final List<Invite> invites = new ArrayList<>();
	final List<String> passwordResets = new ArrayList<>();
	final long startedAt = System.currentTimeMillis();
	private int nextId = 1;

	private final ExecutorService executor;
	private final HttpServer http;
	private final HttpsServer https;
	final Sftp sftp;

	/** Session cookie name. */
	static final String SESSION_COOKIE = "_videoservice_session";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String TLS_PASSWORD = "backend";
	/** Key and certificate of the https server (and the SFTP host key), made once per JVM. */
	private static KeyStore serverKeys;

	private static Backend shared;

	/** One instance for the whole JVM (whose tests run in several sandboxes), started at the first call. */
	public static synchronized Backend shared() throws IOException {
		if (shared == null) {
			shared = start();
		}
		return shared;
	}

	/** Starts it on the ports of backend.http.port (80) and backend.https.port (443). */
	public static Backend start() throws IOException {
		return start(Integer.getInteger("backend.http.port", 80), Integer.getInteger("backend.https.port", 443));
	}

	/** Starts it on the given ports of 127.0.0.1 (0 = any free port); SFTP takes any free port. */
	public static Backend start(int httpPort, int httpsPort) throws IOException {
		Path file = Paths.get(System.getProperty("backend.catalogue", "stubs/server/catalogue.tsv"));
		// SSHD loads its parts through the context class loader; a Robolectric test's is the sandbox's
		Thread thread = Thread.currentThread();
		ClassLoader caller = thread.getContextClassLoader();
		thread.setContextClassLoader(Backend.class.getClassLoader());
		try {
			return new Backend(Catalogue.read(file), httpPort, httpsPort);
		} finally {
			thread.setContextClassLoader(caller);
		}
	}

	private Backend(Catalogue catalogue, int httpPort, int httpsPort) throws IOException {
		this.catalogue = catalogue;
		KeyStore keys = serverKeys();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		try {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		} catch (IOException e) {
			// an HttpServer that never ran keeps its port after stop()
			http.start();
			http.stop(0);
			throw e;
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		http.createContext("/", new Api(this, "http"));
		http.setExecutor(executor);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keys)));
		https.createContext("/", new Api(this, "https"));
		https.setExecutor(executor);
		sftp = new Sftp(Files.createTempDirectory("backend-sftp"), keyPair(keys));
		sftp.start();
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
		sftp.stop();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public int sftpPort() {
		return sftp.port();
	}

	/** Standalone: runs until the process ends. */
	public static void main(String[] args) throws Exception {
		Backend backend = start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
		System.out.println("Replacement backend: http on 127.0.0.1:" + backend.httpPort() + ", https on 127.0.0.1:"
				+ backend.httpsPort() + ", sftp on 127.0.0.1:" + backend.sftpPort());
		System.out.println("A client JVM trusts its https with -Djavax.net.ssl.trustStore="
				+ System.getProperty("javax.net.ssl.trustStore") + " -Djavax.net.ssl.trustStorePassword=" + TLS_PASSWORD
				+ " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}

	// ---- what the operators do ----

	/**
	 * A video of this user for this topic as a finished upload leaves it: the topic claimed, the
	 * claim submitted and its video new, waiting for review (no files are kept).
	 */
	public synchronized Video submitted(String email, int topicId) {
		Catalogue.Topic t = catalogue.topics.get(topicId);
		Item i = new Item();
		i.id = nextId();
		i.userId = findUser(email).id;
		i.topicId = topicId;
		i.takenAt = System.currentTimeMillis();
		i.deadlineAt = i.takenAt + t.durationHours * 3_600_000L;
		i.submittedAt = i.takenAt;
		i.workflowState = "submitted";
		Video v = new Video();
		v.id = nextId();
		v.userId = i.userId;
		v.itemId = i.id;
		v.title = t.name;
		v.category = catalogue.categories.get(t.categoryId).name;
		v.workflowState = "new";
		v.sftpState = "done";
		i.videoId = v.id;
		items.put(i.id, i);
		videos.put(v.id, v);
		history(v, "Upload started");
		history(v, "Uploaded, waiting for review");
		return v;
	}

	/** Review result: rejected, with the ratings text the ratings page shows. */
	public synchronized void reject(int videoId, String ratings) {
		Video v = reviewed(videoId);
		v.workflowState = "rejected";
		v.ratings = ratings;
		history(v, "Rejected");
	}

	/** Review result: an offer for the video, in cents. */
	public synchronized void offer(int videoId, int cents) {
		Video v = reviewed(videoId);
		v.workflowState = "offered";
		v.offer = cents;
		history(v, "Offered " + Api.euros(cents));
	}

	/** Review result: published at the YouTube address; raises the user's level. */
	public synchronized void publish(int videoId, String youtubeUrl) {
		Video v = reviewed(videoId);
		v.workflowState = "published";
		v.youtubeUrl = youtubeUrl;
		history(v, "Published");
		User u = users.get(v.userId);
		long published = videos.values().stream()
				.filter(x -> x.userId == u.id && "published".equals(x.workflowState)).count();
		u.state = (int) Math.max(u.state, Math.min(4, published));
	}

	/** Rates the video 0..10; the user's avg_video_rating is the mean of his rated videos. */
	public synchronized void rate(int videoId, int score) {
		reviewed(videoId).score = score;
	}

	/** Posts a message to the user with this e-mail. */
	public synchronized Message postMessage(String email, String title, String text) {
		Message m = new Message();
		m.id = nextId();
		m.userId = findUser(email).id;
		m.createdAt = System.currentTimeMillis();
		m.title = title;
		m.text = text;
		messages.put(m.id, m);
		return m;
	}

	// ---- looking at the state ----

	/** The user with this e-mail, or null. */
	public synchronized User findUser(String email) {
		return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	/** The claims of the user with this e-mail. */
	public synchronized List<Item> claims(String email) {
		int id = findUser(email).id;
		return items.values().stream().filter(i -> i.userId == id).toList();
	}

	/** The videos (uploads included) of the user with this e-mail. */
	public synchronized List<Video> videos(String email) {
		int id = findUser(email).id;
		return videos.values().stream().filter(v -> v.userId == id).toList();
	}

	public synchronized Video video(int id) {
		return videos.get(id);
	}

	/** The folder the app's files of this video's upload land in. */
	public synchronized Path uploadFolder(int videoId) {
		Video v = videos.get(videoId);
		return v.home.resolve(v.fileLocation);
	}

	public synchronized List<Message> messages(String email) {
		int id = findUser(email).id;
		return messages.values().stream().filter(m -> m.userId == id).toList();
	}

	public synchronized List<Suggestion> suggestions() {
		return new ArrayList<>(suggestions);
	}

	public synchronized List<Invite> invites() {
		return new ArrayList<>(invites);
	}

	/** E-mails that asked for a new password, in order. */
	public synchronized List<String> passwordResets() {
		return new ArrayList<>(passwordResets);
	}

	public Catalogue catalogue() {
		return catalogue;
	}

	// ---- helpers of the handlers ----

	int nextId() {
		return nextId++;
	}

	private Video reviewed(int videoId) {
		Video v = videos.get(videoId);
		if (v == null || v.workflowState == null) {
			throw new IllegalStateException("video " + videoId + " has not been uploaded");
		}
		return v;
	}

	void history(Video v, String text) {
		v.history.add(new String[] { Api.timestamp(System.currentTimeMillis()), text });
	}

	/** Marks a claim whose deadline has passed as expired. */
	Item refresh(Item i) {
		if (i.workflowState.equals("taken") && System.currentTimeMillis() > i.deadlineAt) {
			i.workflowState = "expired";
		}
		return i;
	}

	/** Claims of a topic that hold one of its items. */
	int taken(Catalogue.Topic t) {
		return (int) items.values().stream().map(this::refresh)
				.filter(i -> i.topicId == t.id && (i.workflowState.equals("taken") || i.workflowState.equals("submitted")))
				.count();
	}

	static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String hash(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte x : d) {
				s.append(String.format("%02x", x));
			}
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- TLS: key and certificate made once per JVM with the JDK's keytool; https clients of this JVM trust it ----

	private static synchronized KeyStore serverKeys() throws IOException {
		if (serverKeys == null) {
			try {
				Path dir = Files.createTempDirectory("backend-tls");
				Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
				Path store = dir.resolve("server.p12");
				Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=app.videoservice.example", "-ext", "SAN=dns:app.videoservice.example,dns:staging.videoservice.example,dns:www.app-maker.example",
						"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
						.redirectErrorStream(true).start();
				String out = new String(p.getInputStream().readAllBytes());
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed: " + out);
				}
				KeyStore keys = load("PKCS12", store.toString(), TLS_PASSWORD);
				// trust store = the one in effect so far plus this certificate
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(null, null);
				try {
					KeyStore old = load(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
							System.getProperty("javax.net.ssl.trustStore",
									Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString()),
							System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
					for (String alias : Collections.list(old.aliases())) {
						if (old.isCertificateEntry(alias)) {
							trust.setCertificateEntry(alias, old.getCertificate(alias));
						}
					}
				} catch (IOException e) {
					// none readable so far: only this certificate is trusted
				}
				trust.setCertificateEntry("replacement-backend", keys.getCertificate("backend"));
				Path trustFile = dir.resolve("truststore.p12");
				try (OutputStream o = Files.newOutputStream(trustFile)) {
					trust.store(o, TLS_PASSWORD.toCharArray());
				}
				System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
				System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
				System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
				serverKeys = keys;
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return serverKeys;
	}

	private static KeyStore load(String type, String file, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = Files.newInputStream(Paths.get(file))) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	private static KeyPair keyPair(KeyStore ks) throws IOException {
		try {
			return new KeyPair(ks.getCertificate("backend").getPublicKey(), (PrivateKey) ks.getKey("backend", TLS_PASSWORD.toCharArray()));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static SSLContext serverContext(KeyStore ks) throws IOException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, TLS_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			// The JDK's TLS sets up its EC groups once per JVM, with the first provider that has EC
			// parameters; Conscrypt (which Robolectric puts first) has no binary curves and that set-up
			// would fail, leaving TLS broken for the whole JVM. So it happens here, without Conscrypt.
			List<Provider> providers = Arrays.asList(Security.getProviders());
			List<Provider> conscrypt = providers.stream().filter(x -> x.getClass().getName().startsWith("org.conscrypt.")).toList();
			conscrypt.forEach(x -> Security.removeProvider(x.getName()));
			try {
				ctx.createSSLEngine();
			} finally {
				conscrypt.forEach(x -> Security.insertProviderAt(x, providers.indexOf(x) + 1));
			}
			return ctx;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static void delete(Path dir) {
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// already gone
		}
	}
}
