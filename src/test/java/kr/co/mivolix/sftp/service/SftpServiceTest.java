/*
 * Runs SftpService against an Apache MINA SSHD server started once for the class on localhost,
 * whose SFTP file system is the temporary "root" folder, while the sibling "local" folder plays
 * the client's disk. The server accepts the fixed user and password or the generated ECDSA key,
 * and user.home is pointed at the temp folder so that its .ssh/known_hosts lists the server's host
 * key. Dynamic properties pass the server port and credentials to the Spring context, each test
 * connects through init and disconnects afterwards, and the helpers seed remote files and compare
 * folder contents as sorted name sets.
 */
package kr.co.mivolix.sftp.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.co.mivolix.sftp.vo.FileInfo;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * SftpService against a real SFTP server (Apache MINA SSHD) on a loopback port.
 */
@SpringBootTest
class SftpServiceTest {

	/**
	 * The only credentials the password authenticator accepts; sftpSettings passes the same values
	 * to the service.
	 */
	private static final String USER = "tester";
	private static final String PASS = "secret";

	/**
	 * Static, so one folder serves the whole class and holds root, local, the key files, the host
	 * key and .ssh.
	 */
	@TempDir
	static Path tmp;
	static Path root;
	static Path local;
	static Path knownHosts;
	/**
	 * Kept so that a test which blanks known_hosts can restore the entry for the tests after it.
	 */
	static String hostLine;
	static SshServer sshd;

	@Autowired
	SftpService sftpService;

	@BeforeAll
	static void startServer() throws Exception {
		root = Files.createDirectories(tmp.resolve("root"));
		local = Files.createDirectories(tmp.resolve("local"));
		// The client key pair goes to tmp/id and tmp/id.pub, and id.pub also serves as the
		// server's authorized keys file, so key login works with the private key at tmp/id.
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		key.writePrivateKey(tmp.resolve("id").toString());
		key.writePublicKey(tmp.resolve("id.pub").toString(), "tester");
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey"));
		hostKey.setAlgorithm("EC");

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((user, pass, session) -> USER.equals(user) && PASS.equals(pass));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(tmp.resolve("id.pub")));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Every session is rooted at root, so the SFTP path "/ext/a.csv" is the local file
		// root/ext/a.csv that the tests inspect directly.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();

		System.setProperty("user.home", tmp.toString());
		knownHosts = Files.createDirectories(tmp.resolve(".ssh")).resolve("known_hosts");
		// The bracketed "[localhost]:port" form is how known_hosts names a host on a non-default
		// port, and loadKeys(null) reads back the host key generated at start.
		hostLine = "[localhost]:" + sshd.getPort() + " "
				+ PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic()) + "\n";
		Files.writeString(knownHosts, hostLine);
	}

	@AfterAll
	static void stopServer() throws Exception {
		sshd.stop();
	}

	@DynamicPropertySource
	static void sftpSettings(DynamicPropertyRegistry registry) {
		// The suppliers are lambdas, so sshd.getPort() is read only when the property is resolved,
		// not when it is registered.
		registry.add("sftp.port", () -> sshd.getPort());
		registry.add("sftp.user_name", () -> USER);
		registry.add("sftp.user_pass", () -> PASS);
	}

	@BeforeEach
	void connect() {
		sftpService.init();
	}

	@AfterEach
	void disconnect() {
		sftpService.disconnection();
	}

	/**
	 * Writes content to a file under the server root and creates any missing parent folders first.
	 */
	private static Path put(String path, String content) throws Exception {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	/**
	 * Lists only one level of the folder and sorts the names, so comparisons do not depend on
	 * listing order.
	 */
	private static Set<String> names(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	/**
	 * Joins dir and fileName directly, so the paths look like "/ext/a.csv" only while the
	 * service's dir values end with "/".
	 */
	private static Set<String> paths(Vector<FileInfo> infos) {
		return infos.stream().map(f -> f.getDir() + f.getFileName()).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void initLogsInWithPasswordOrKeyAndOnlyToKnownHosts() throws Exception {
		assertFalse(sftpService.ls("/", new Vector<>()).isEmpty());
		sftpService.disconnection();
		// After disconnection, ls returns an empty result instead of throwing.
		assertTrue(sftpService.ls("/", new Vector<>()).isEmpty());

		// With known_hosts emptied, init must fail with IllegalStateException, which shows that
		// the host key is checked; the entry is written back right after.
		Files.writeString(knownHosts, "");
		assertThrows(IllegalStateException.class, () -> sftpService.init());
		Files.writeString(knownHosts, hostLine);

		// Logs in by key alone: the password is null and the last argument is the private key
		// written in startServer.
		sftpService.init("localhost", USER, null, sshd.getPort(), tmp.resolve("id").toString());
		assertFalse(sftpService.ls("/", new Vector<>()).isEmpty());
	}

	@Test
	void eachThreadKeepsItsOwnConnection() throws Exception {
		// Another thread's init and disconnection must leave this thread's connection usable,
		// which relies on the "thread" scope registered in SftpApplication.
		Thread other = new Thread(() -> {
			sftpService.init();
			sftpService.disconnection();
		});
		other.start();
		other.join();
		assertFalse(sftpService.ls("/", new Vector<>()).isEmpty());
	}

	@Test
	void ping() throws Exception {
		assertTrue(sftpService.ping("localhost", sshd.getPort()));
		int closed;
		// Closing the socket releases a port that then has no listener, so ping must report false.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFalse(sftpService.ping("localhost", closed));
	}

	@Test
	void mkdir() {
		sftpService.mkdir("/", "made");
		assertTrue(Files.isDirectory(root.resolve("made")));
	}

	@Test
	void lsWithExtensionFindsFilesInSubFolders() throws Exception {
		put("ext/a.csv", "a");
		put("ext/b.txt", "b");
		put("ext/sub/c.csv", "c");
		// The extension filter descends into sub and drops b.txt, giving exactly the two csv
		// paths.
		assertEquals(Set.of("/ext/a.csv", "/ext/sub/c.csv"), paths(sftpService.ls("/ext/", new Vector<>(), "csv")));
	}

	@Test
	void lsListsOneFolder() throws Exception {
		put("one/a.txt", "a");
		put("one/sub/b.txt", "b");
		Set<String> found = paths(sftpService.ls("/one/", new Vector<>()));
		// A plain ls stays at one level: the sub entry is listed, but b.txt inside it is not.
		assertTrue(found.containsAll(Set.of("/one/a.txt", "/one/sub")));
		assertFalse(found.contains("/one/sub/b.txt"));
	}

	@Test
	void listFindsEveryFileWithItsSize() throws Exception {
		put("all/a.txt", "abc");
		put("all/sub/b.txt", "hello");
		Set<String> found = sftpService.list("/all/", new Vector<>()).stream()
				.map(f -> f.getDir() + f.getFileName() + "=" + f.getSize()).collect(Collectors.toSet());
		// list recurses and reports files only, with sizes equal to the content lengths: "abc" is
		// 3 and "hello" is 5.
		assertEquals(Set.of("/all/a.txt=3", "/all/sub/b.txt=5"), found);
	}

	@Test
	void modifyFileNameAndRename() throws Exception {
		put("ren/a.txt", "a");
		FileInfo entry = new FileInfo();
		entry.setDir("/ren/");
		entry.setFileName("a.txt");
		// The suffix is appended after a dot, so a.txt becomes a.txt.ok.
		assertTrue(sftpService.modifyFileName(entry, "ok"));
		assertEquals(Set.of("a.txt.ok"), names(root.resolve("ren")));
		assertTrue(sftpService.rename("/ren/a.txt.ok", "/ren/b.txt"));
		assertEquals(Set.of("b.txt"), names(root.resolve("ren")));
		// a.txt no longer exists, so both calls report false instead of throwing.
		assertFalse(sftpService.modifyFileName(entry, "ok"));
		assertFalse(sftpService.rename("/ren/a.txt", "/ren/c.txt"));
	}

	@Test
	void moveFileArchivesOkFileWithTimeStamp() throws Exception {
		// The stamp has minute precision, and taking it before and after the call keeps the check
		// valid when a minute boundary falls between them.
		DateTimeFormatter minute = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
		put("send/sub/a.txt.ok", "a");
		FileInfo entry = new FileInfo();
		entry.setDir("/send/sub/");
		entry.setFileName("a.txt");
		String before = LocalDateTime.now().format(minute);
		// The entry's folder /send/sub/ maps to /done/sub/, which the service creates, and the
		// file a.txt.ok arrives as a.txt.<yyyyMMddHHmm>.
		sftpService.moveFile("/send/", "/done/", entry);
		String after = LocalDateTime.now().format(minute);

		String moved = names(root.resolve("done/sub")).iterator().next();
		String stamp = moved.substring("a.txt.".length());
		assertTrue(moved.startsWith("a.txt.") && stamp.compareTo(before) >= 0 && stamp.compareTo(after) <= 0, moved);
		assertTrue(names(root.resolve("send/sub")).isEmpty());
		assertFalse(sftpService.moveFile("/send/", "/done/", entry));
	}

	@Test
	void moveFileByPath() throws Exception {
		put("mv/in/a.txt", "a");
		Files.createDirectories(root.resolve("mv/out"));
		// The three-argument form moves /mv/in/a.txt into /mv/out/, and the two-argument form
		// moves from full path to full path.
		assertTrue(sftpService.moveFile("/mv/in/", "/mv/out/", "/mv/in/a.txt"));
		assertEquals(Set.of("a.txt"), names(root.resolve("mv/out")));
		assertTrue(sftpService.moveFile("/mv/out/a.txt", "/mv/b.txt"));
		assertTrue(Files.exists(root.resolve("mv/b.txt")));
		assertFalse(sftpService.moveFile("/mv/in/", "/mv/out/", "/mv/in/a.txt"));
		// The target folder /mv/none does not exist, so the move fails with false rather than
		// creating it.
		assertFalse(sftpService.moveFile("/mv/b.txt", "/mv/none/b.txt"));
	}

	@Test
	void removeFileDeletesStampedFilesOldEnough() throws Exception {
		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
		// Files aged 7 and 30 days qualify because compareDate also accepts a date exactly the
		// given number of days back; the file aged 6 days is kept.
		put("old/a.txt." + LocalDate.now().minusDays(7).format(day) + "2359", "a");
		put("old/sub/b.txt." + LocalDate.now().minusDays(30).format(day) + "0000", "b");
		put("old/c.txt." + LocalDate.now().minusDays(6).format(day) + "0000", "c");
		assertTrue(sftpService.removeFile("/old/", 7));
		// The file in sub is removed, but the sub folder itself remains.
		assertEquals(Set.of("c.txt." + LocalDate.now().minusDays(6).format(day) + "0000", "sub"), names(root.resolve("old")));
		assertTrue(names(root.resolve("old/sub")).isEmpty());

		put("nodate/a.txt", "a");
		// A name with no date stamp makes parsing fail, and the ParseException reaches the caller;
		// the one-path overload still deletes the file.
		assertThrows(ParseException.class, () -> sftpService.removeFile("/nodate/", 7));
		sftpService.removeFile("/nodate/a.txt");
		assertTrue(names(root.resolve("nodate")).isEmpty());
	}

	@Test
	void uploads() throws Exception {
		Files.createDirectories(root.resolve("up"));
		Path a = Files.writeString(local.resolve("a.txt"), "a");
		Path b = Files.writeString(local.resolve("b.txt"), "b");
		sftpService.upload("/up", a.toFile());
		sftpService.uploadOnServer("/up", b.toString());
		assertTrue(sftpService.upload("/up", "c.txt", new ByteArrayInputStream("c".getBytes(StandardCharsets.UTF_8))));
		assertEquals("abc", Files.readString(root.resolve("up/a.txt")) + Files.readString(root.resolve("up/b.txt"))
				+ Files.readString(root.resolve("up/c.txt")));
		// Stream uploads leave the file with rwxrwxrwx permissions.
		assertEquals(PosixFilePermissions.fromString("rwxrwxrwx"), Files.getPosixFilePermissions(root.resolve("up/c.txt")));
		// Uploading into a missing folder returns false.
		assertFalse(sftpService.upload("/none", "d.txt", new ByteArrayInputStream(new byte[0])));
	}

	@Test
	void uploadAllSendsIngFilesRenamed() throws Exception {
		Path dir = Files.createDirectories(local.resolve("ua"));
		Files.writeString(dir.resolve("a.ing"), "a");
		Files.writeString(dir.resolve("b.txt"), "b");
		Files.createDirectories(root.resolve("ua"));
		// Only ".ing" files are sent, with that ending replaced: a.ing arrives as a.ok, and b.txt
		// is skipped.
		sftpService.uploadAll(dir.toString(), "/ua", ".ok");
		assertEquals(Set.of("a.ok"), names(root.resolve("ua")));
		assertEquals("a", Files.readString(root.resolve("ua/a.ok")));
	}

	@Test
	void downloads() throws Exception {
		put("dn/a.txt", "hello");
		Path path = local.resolve("dn-a.txt");
		sftpService.download("/dn/", "a.txt", path.toString());
		assertEquals("hello", Files.readString(path));

		File file = sftpService.downloadFile("/dn/", "a.txt", local.resolve("dn-b.txt").toString());
		assertEquals("hello", Files.readString(file.toPath()));
		// downloadFile returns null for a missing remote file.
		assertNull(sftpService.downloadFile("/dn/", "missing.txt", local.resolve("dn-c.txt").toString()));

		try (InputStream in = sftpService.downloadInputStream("/dn/", "a.txt")) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void downloadBrowserStreamsAttachment() throws Exception {
		put("br/a.txt", "hello");
		MockHttpServletResponse response = new MockHttpServletResponse();
		sftpService.downloadBrowser("/br", "a.txt", response);
		// The header gives the file name in quotes and ends with a semicolon.
		assertEquals("attachment;filename=\"a.txt\";", response.getHeader("Content-Disposition"));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), response.getContentAsByteArray());

		MockHttpServletResponse missing = new MockHttpServletResponse();
		assertThrows(SftpException.class, () -> sftpService.downloadBrowser("/br", "missing.txt", missing));
		// A missing file throws before any header is set.
		assertNull(missing.getHeader("Content-Disposition"));
	}

	@Test
	void downloadAllFetchesAndMarksOk() throws Exception {
		put("da/a.txt.end", "a");
		put("da/b.txt", "b");
		Path dir = Files.createDirectories(local.resolve("da"));
		// The local folder is passed with a trailing separator, since it is used as a prefix. Only
		// a.txt.end is fetched, under its own name; on the server it is then renamed to a.txt.ok,
		// and b.txt is left alone.
		sftpService.downloadAll("/da", dir + File.separator, ".end");
		assertEquals("a", Files.readString(dir.resolve("a.txt.end")));
		assertEquals(Set.of("a.txt.ok", "b.txt"), names(root.resolve("da")));
	}

	@Test
	void listFilesAndRenameBackLocally() throws Exception {
		Path dir = Files.createDirectories(local.resolve("lf"));
		Files.writeString(dir.resolve("a.txt.ing"), "a");
		Files.writeString(dir.resolve("b.txt"), "b");
		// Only a.txt.ing matches the suffix, and renameBack strips ".ing" from it locally.
		File[] files = sftpService.listFiles(dir.toString(), ".ing");
		assertEquals(1, files.length);
		sftpService.renameBack(files[0], ".ing");
		assertEquals(Set.of("a.txt", "b.txt"), names(dir));
	}
}
