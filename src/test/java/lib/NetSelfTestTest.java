package lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetSelfTestTest {

	/**
	 * Each check must return true; either one returning false fails the test.
	 */
	@Test
	void fileSystemAndJvmChecksPass() throws Exception {
		assertTrue(SelfTest.testFileSystem());
		assertTrue(SelfTest.testJvm());
	}
}
