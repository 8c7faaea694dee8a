package lib;

import java.io.IOException;

/**
 * Facts about the host system, and a shell runner. The OS code keeps the operating system in its
 * low byte: 1 Linux (and other Unix), 3 macOS, 4 Windows.
 */
public final class OsInfo {
	private static final int CODE;

	static {
		String n = System.getProperty("os.name", "").toLowerCase();
		// Windows is tested first; anything else not starting with "mac", including an unset
		// os.name, counts as 1.
		CODE = n.startsWith("windows") ? 4 : n.startsWith("mac") ? 3 : 1;
	}

	private OsInfo() {
	}

	public static int osCode() {
		return CODE;
	}

	public static String arch() {
		return System.getProperty("os.arch");
	}

	public static int processorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Runs cmd through the system shell (so redirections work) and waits for it.
	 *
	 * @return the exit code
	 */
	public static int run(String cmd) throws IOException, InterruptedException {
		// Only the low byte holds the OS, so it is masked before the test.
		ProcessBuilder pb = (CODE & 255) == 4 ? new ProcessBuilder("cmd.exe", "/c", cmd)
				: new ProcessBuilder("/bin/sh", "-c", cmd);
		// inheritIO sends the child's output to this process's console; waitFor blocks until it
		// exits and may be interrupted.
		return pb.inheritIO().start().waitFor();
	}
}
