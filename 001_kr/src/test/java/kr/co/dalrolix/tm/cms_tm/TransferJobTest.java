/*
 * Runs whole transfer jobs end to end against a local RabbitMQ broker and an embedded Apache
 * FtpServer, then checks the result code, the bytes that arrived and the progress messages. start
 * builds the FTP server, the broker channel and two source files once, and purge empties the
 * result queue before each test. job and file build the job JSON that SJFileTransferManager or the
 * application's main consumes, run returns the job's result code, and assertProgress reads back
 * what the job published. The assertions show that job type "1" uploads to the FTP home, "2"
 * copies local files and "3" downloads from it.
 */
package kr.co.dalrolix.tm.cms_tm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kr.co.dalrolix.tm.cms_tm.manager.SJFileTransferManager;
import kr.co.dalrolix.tm.cms_tm.util.JSONUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * Each job on a real RabbitMQ (localhost:5672, guest/guest) and an Apache FtpServer on a free local port.
 */
public class TransferJobTest {
	
	/**
	 * A class rule gives one temporary folder for all tests, so the FTP home and both source files
	 * are made once and deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Shared by every test; set in start and closed in stop.
	 */
	static Channel channel;
	static FtpServer ftpServer;
	static int ftpPort;
	static File ftpHome;
	static File big;
	static File small;
	
	@BeforeClass
	public static void start() throws Exception {
		channel = broker();
		
		ftpHome = tmp.newFolder("ftp");
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getAbsolutePath());
		// Write permission lets upload jobs store files and make folders such as /up under
		// ftpHome.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.getUserManager().save(user);
		// the MLST entry line as RFC 3659 writes it, with its leading space, which commons-net requires
		File messages = tmp.newFolder("messages");
		Files.write(new File(messages, "FtpStatus.gen").toPath(), "250.MLST=\\n {output.msg}\\nEnd".getBytes());
		MessageResourceFactory messageFactory = new MessageResourceFactory();
		messageFactory.setCustomMessageDirectory(messages);
		serverFactory.setMessageResource(messageFactory.createMessageResource());
		ListenerFactory listener = new ListenerFactory();
		// A free port rather than a fixed one keeps the server from clashing with anything already
		// listening on this machine.
		ftpPort = freePort();
		listener.setPort(ftpPort);
		serverFactory.addListener("default", listener.createListener());
		ftpServer = serverFactory.createServer();
		ftpServer.start();
		
		big = tmp.newFile("big.bin");
		byte[] bytes = new byte[1500000];
		// A fixed seed gives the same 1,500,000 bytes on every run.
		new Random(1).nextBytes(bytes);
		Files.write(big.toPath(), bytes);
		small = tmp.newFile("small.txt");
		Files.write(small.toPath(), "small file".getBytes());
	}
	
	@AfterClass
	public static void stop() throws Exception {
		ftpServer.stop();
		channel.getConnection().close();
	}
	
	// the code binds its queue to the exchange but does not declare it
	static Channel broker() throws Exception {
		Channel channel = new ConnectionFactory().newConnection().createChannel();
		channel.exchangeDeclare("enm.component.job", "direct", true);
		// Durable, not exclusive and not auto-deleted, so the queue exists before any job
		// publishes and keeps its messages for assertProgress.
		channel.queueDeclare("enm.transfer.result", true, false, false, null);
		return channel;
	}
	
	static int freePort() throws Exception {
		// Port 0 asks the system for an unused port; the socket closes when the try ends, so the
		// port is free but nothing listens on it, which closedPortGivesF425 relies on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	@Before
	public void purge() throws Exception {
		// Without this, messages left over from an earlier test would add names to assertProgress
		// and break its count.
		channel.queuePurge("enm.transfer.result");
	}
	
	// the program's test job, pointed at this machine
	static JSONObject job(String jobType, JSONObject... files) throws Exception {
		// Starts from the program's own test job, then replaces the connection fields and the file
		// list.
		JSONObject data = JSONUtil.getJsonForString(JSONUtil.createTestString());
		data.put("jobType", jobType);
		data.put("ftpUsername", "ftpuser");
		data.put("ftpPassword", "secret");
		data.put("ftpPort", String.valueOf(ftpPort));
		data.put("mqAddr", "localhost:5672");
		data.put("mqUsername", "guest");
		data.put("mqPassword", "guest");
		JSONArray list = new JSONArray();
		Collections.addAll(list, files);
		data.put("files", list);
		return data;
	}
	
	static JSONObject file(String filePath, String remoteFile, String destDir) {
		JSONObject file = new JSONObject();
		file.put("filePath", filePath);
		file.put("remoteFile", remoteFile);
		file.put("destDir", destDir);
		return file;
	}
	
	static String run(JSONObject job) throws Exception {
		// run returns a JSON string, and only its "code" is compared.
		return JSONUtil.getJsonForString(new SJFileTransferManager(job.toJSONString()).run()).get("code").toString();
	}
	
	// the last progress message of each file must report the whole file
	static void assertProgress(String... names) throws Exception {
		Map<String, JSONObject> last = new HashMap<String, JSONObject>();
		GetResponse response;
		// Each message is acknowledged as it is taken, and basicGet returns null once the queue is
		// empty; a later message for the same file replaces the earlier one in the map, so only
		// the last remains.
		while ((response = channel.basicGet("enm.transfer.result", true)) != null) {
			// The body is decoded with the content encoding the publisher set on the message.
			JSONObject message = JSONUtil.getJsonForString(new String(response.getBody(), response.getProps().getContentEncoding()));
			last.put(message.get("file").toString(), message);
		}
		// The size check makes sure no file outside names reported progress.
		assertEquals(names.length, last.size());
		for (String name : names) {
			assertEquals(last.get(name).get("totalByte"), last.get(name).get("transfferedByte"));
		}
	}
	
	static void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}
	
	@Test
	public void copyJobThroughMain() throws Exception {
		File dest = new File(tmp.getRoot(), "copy/sub");
		JSONObject job = job("2", file(big.getPath(), "big.bin", dest.getPath()), file(small.getPath(), "small.txt", dest.getPath()));
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// main prints its result JSON to standard output, so that output is captured here, and
		// finally restores the real stream even if main throws.
		System.setOut(new PrintStream(out));
		try {
			SJTransferManagerApplication.main(new String[] { job.toJSONString() });
		} finally {
			System.setOut(stdout);
		}
		
		assertEquals("S000", JSONUtil.getJsonForString(out.toString()).get("code"));
		assertSameBytes(big, new File(dest, "big.bin"));
		assertSameBytes(small, new File(dest, "small.txt"));
		assertProgress(big.getPath(), small.getPath());
	}
	
	@Test
	public void uploadJob() throws Exception {
		// The small file has no destDir, yet it is expected in /up, after the big file that named
		// that folder.
		assertEquals("S000", run(job("1", file(big.getPath(), "big.bin", "/up"), file(small.getPath(), "small.txt", null))));
		assertSameBytes(big, new File(ftpHome, "up/big.bin"));
		assertSameBytes(small, new File(ftpHome, "up/small.txt"));
		assertProgress(big.getPath(), small.getPath());
		// a folder that can't be made: nothing goes to the login folder
		assertEquals("550", run(job("1", file(small.getPath(), "nested.txt", "/no/such"))));
		assertFalse(new File(ftpHome, "nested.txt").exists());
	}
	
	@Test
	public void downloadJob() throws Exception {
		Files.copy(big.toPath(), new File(ftpHome, "big.bin").toPath());
		Files.copy(small.toPath(), new File(ftpHome, "small.txt").toPath());
		File dest = tmp.newFolder("down");
		assertEquals("S000", run(job("3", file("/big.bin", "big.bin", dest.getPath()), file("/small.txt", "small.txt", dest.getPath()))));
		assertSameBytes(big, new File(dest, "big.bin"));
		assertSameBytes(small, new File(dest, "small.txt"));
		// Download progress is keyed by the remote file name, while upload and copy use the local
		// path.
		assertProgress("big.bin", "small.txt");
		// a missing remote file leaves the local one as it is
		assertEquals("501", run(job("3", file("/none.bin", "small.txt", dest.getPath()))));
		assertSameBytes(small, new File(dest, "small.txt"));
	}
	
	@Test
	public void missingSourceFileGivesF001() throws Exception {
		String none = new File(tmp.getRoot(), "none.bin").getPath();
		assertEquals("F001", run(job("2", file(none, "none.bin", tmp.getRoot().getPath()))));
		assertEquals("F001", run(job("1", file(none, "none.bin", "/up"))));
	}
	
	@Test
	public void missingFilesGivesF005() throws Exception {
		JSONObject job = job("2");
		// job("2") alone would send an empty array; removing the key tests a job with no "files"
		// at all.
		job.remove("files");
		assertEquals("F005", run(job));
	}
	
	@Test
	public void unreadableValuesGiveF009AndF555() throws Exception {
		// Unparseable input yields exactly this string, with no other fields.
		assertEquals("{\"code\":\"F009\"}", new SJFileTransferManager("not json").run());
		JSONObject job = job("1", file(small.getPath(), "small.txt", "/up"));
		// A port that is not a number gives F555 rather than a connection failure.
		job.put("ftpPort", "x");
		assertEquals("F555", run(job));
	}
	
	@Test
	public void closedPortGivesF425() throws Exception {
		JSONObject job = job("1", file(small.getPath(), "small.txt", "/up"));
		// Nothing listens on this port, so the connection is refused.
		job.put("ftpPort", String.valueOf(freePort()));
		assertEquals("F425", run(job));
		// no broker: the job does not run
		File dest = new File(tmp.getRoot(), "nobroker");
		job = job("2", file(small.getPath(), "small.txt", dest.getPath()));
		job.put("mqAddr", "localhost:" + freePort());
		assertEquals("F425", run(job));
		// The copy target was never made, which shows the broker connection is checked before any
		// file work.
		assertFalse(dest.exists());
	}
}
