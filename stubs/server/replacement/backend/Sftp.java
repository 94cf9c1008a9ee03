// Replacement for the app's backend, which can't be had: the SFTP server the app uploads its
// videos to (Apache MINA SSHD, with the legacy settings the app's ganymed-ssh2 client needs), and
// the check of an upload against its manifest.
package replacement.backend;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SFTP on a free port of 127.0.0.1, one password login per upload, each with its own home folder
 * under one root.
 */
class Sftp {

	private final Path root;
	private final SshServer sshd;
	private final VirtualFileSystemFactory files;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	Sftp(Path root, KeyPair hostKey) {
		this.root = root;
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// ganymed knows only ssh-rsa / ssh-dss host keys (SSHD's default generated key is EC): the
		// RSA key of the https certificate serves
		sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		sshd.setPasswordAuthenticator((user, password, session) -> password.equals(passwords.get(user)));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		files = new VirtualFileSystemFactory(root);
		sshd.setFileSystemFactory(files);
		// ganymed offers only diffie-hellman-group-exchange-sha1 / group14-sha1 / group1-sha1
		List<KeyExchangeFactory> kex = new ArrayList<>(sshd.getKeyExchangeFactories());
		kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
		sshd.setKeyExchangeFactories(kex);
	}

	void start() throws IOException {
		sshd.start();
	}

	void stop() {
		try {
			sshd.stop(true);
		} catch (IOException e) {
			// closing anyway
		}
		Backend.delete(root);
	}

	int port() {
		return sshd.getPort();
	}

	/** Opens a login; returns its home folder (kept, with its files, if it exists already). */
	Path open(String user, String password) throws IOException {
		Path home = Files.createDirectories(root.resolve(user));
		files.setUserHomeDir(user, home);
		passwords.put(user, password);
		return home;
	}

	/** Ends the login; the files stay. */
	void close(String user) {
		passwords.remove(user);
	}

	/**
	 * Checks the files of folder against the manifest the app wrote (opencsv, ';', row 1 the
	 * scene file names, row 2 the lowercase hex MD5 of each). Returns null when all are there and
	 * match, else what is wrong.
	 */
	static String check(Path folder, String manifest) {
		Path csv = folder.resolve(manifest);
		if (!Files.isRegularFile(csv)) {
			return "manifest " + manifest + " missing";
		}
		String[] names, sums;
		try (Reader r = Files.newBufferedReader(csv, StandardCharsets.UTF_8); CSVReader reader = new CSVReader(r, ';')) {
			names = reader.readNext();
			sums = reader.readNext();
		} catch (IOException e) {
			return "manifest unreadable: " + e.getMessage();
		}
		if (names == null || sums == null || names.length != sums.length || names[0].isEmpty()) {
			return "manifest malformed";
		}
		for (int i = 0; i < names.length; i++) {
			Path scene = folder.resolve(names[i]).normalize();
			if (!scene.getParent().equals(folder.normalize()) || !Files.isRegularFile(scene)) {
				return "scene " + names[i] + " missing";
			}
			if (!md5(scene).equals(sums[i])) {
				return "scene " + names[i] + " damaged";
			}
		}
		return null;
	}

	private static String md5(Path file) {
		try (InputStream in = Files.newInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder s = new StringBuilder();
			for (byte b : md.digest()) {
				s.append(String.format("%02x", b));
			}
			return s.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
