package kr.co.dalrolix.tm.cms_tm;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A zero-byte source file: only 001_kr's copy checks it, so 002_cmstm leaves this class out.
 */
public class ZeroByteTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void zeroByteSourceGivesF002() throws Exception {
		TransferJobTest.broker().getConnection().close();
		File empty = tmp.newFile("empty.bin");
		assertEquals("F002", TransferJobTest.run(TransferJobTest.job("2", TransferJobTest.file(empty.getPath(), "empty.bin", tmp.getRoot().getPath()))));
	}
}
