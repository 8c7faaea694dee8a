/*
 * Groups static file helpers for recursive deletion, moving, copying and whole-file reading and
 * writing of strings or bytes, plus an instance filter that accepts names by mode and patterns and
 * orders files by name. The move helpers try a rename first and fall back to copying and then
 * deleting. Most helpers rethrow an IOException unchecked through sneakyThrow, so callers can get
 * checked exceptions that their signatures don't declare.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

public class FileUtils implements FilenameFilter, KeyComparator {
	private final int mode;
	private final String[] patterns;

	/**
	 * A directory that can't be written is left as it is, with no error. Symbolic links are
	 * deleted rather than followed, and subdirectories are removed after the recursion into them.
	 * With overwrite set, each file is first filled over its current length by writing one buffer
	 * of random bytes again and again. Failed deletes are not reported.
	 */
	public static void secureDelete(final File dir, final boolean overwrite, final boolean deleteDir) {
		if (!dir.canWrite())
			return;
		for (final File file : dir.listFiles()) {
			if (FileOps.isSymbolicLink(file))
				file.delete();
			else if (file.isDirectory())
				secureDelete(file, overwrite, true);
			else {
				if (overwrite) {
					final RandomSource src = new RandomSource();
					final byte[] buffer = new byte[src.randomInt(1024, 2048)];
					src.nextBytes(buffer);
					try (final FileOutputStream out = new FileOutputStream(file, false)) {
						// Example: a 5000-byte file with a 2000-byte buffer is written as 2000,
						// 2000 and then 1000 bytes.
						for (long amt, left = file.length(); left > 0; left -= amt)
							out.write(buffer, 0, (int)(amt = Math.min(left, buffer.length)));
					}
					catch (IOException e) {
						throw sneakyThrow(e);
					}
				}
				file.delete();
			}
		}
		if (deleteDir)
			dir.delete();
	}

	private static void copyChildren(final File dirFrom, final File dirTo, final byte[] buffer) {
		for (final File file1 : dirFrom.listFiles()) {
			final File file2 = new File(dirTo, file1.getName());
			if (file1.isDirectory()) {
				file2.mkdir();
				copyChildren(file1, file2, buffer);
			}
			else
				moveFile(file1, file2, buffer);
		}
	}
	/**
	 * If the rename fails and the target is an existing file, this throws. Otherwise each child is
	 * moved one by one and the source tree is then deleted without overwriting.
	 */
	public static void moveTree(final File from, final File to, final byte[] buffer) throws IOException {
		if (from.renameTo(to))
			return;
		if (to.isFile())
			throw new IOException(to.getAbsolutePath());
		to.mkdirs();
		copyChildren(from, to, buffer);
		secureDelete(from, false, true);
	}
	public static void copyFile(final File from, final File to, byte[] buffer) {
		try (final FileInputStream in = new FileInputStream(from)) {
			try (final FileOutputStream out = new FileOutputStream(to, false)) {
				if (buffer == null)
					buffer = new byte[4096];
				if (from.isFile()) {
					final FileChannel inChannel = in.getChannel(), outChannel = out.getChannel();
					// transferTo may move fewer bytes than asked, so the loop advances pos and
					// shrinks size until nothing is left or a call transfers nothing.
					for (long transfered, pos = 0, size = from.length(); size > 0 && (transfered = inChannel.transferTo(pos, size, outChannel)) > 0; pos += transfered, size -= transfered);
				}
				else
					StreamUtils.copy(in, out, buffer);
			}
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	public static void moveFile(final File from, final File to, final byte[] buffer) {
		if (from.renameTo(to))
			return;
		copyFile(from, to, buffer);
		from.delete();
	}

	/**
	 * Returns null for a file that can't be read. Encoding detection reads through a replay buffer
	 * so the bytes it inspects are still copied into the result, and an empty charset triggers
	 * detection with UTF-8 passed as the default.
	 */
	public static String readString(File file, String charset, boolean trim) {
		if (!file.canRead())
			return null;
		try (final FileInputStream in = new FileInputStream(file)) {
			final ReplayBufferInputStream in2 = new ReplayBufferInputStream(new InputStreamAdapter(in, true));
			if (TextScanner.isEmpty(charset))
				charset = FileOps.detectEncoding(in2, "UTF-8");
			final ByteArrayBuilder buffer = new ByteArrayBuilder();
			StreamUtils.copy(in2, buffer, new byte[1024]);
			final String val = new String(buffer.bytes, 0, buffer.count, charset);
			return trim ? val.trim() : val;
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	public static String readString(String s, String c) {
		return readString(new File(s), c, false);
	}
	private static File writeBytes(File file, byte[] bytes, int len) {
		try (final FileOutputStream out = new FileOutputStream(file, false)) {
			out.write(bytes, 0, len);
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
		return file;
	}
	public static File writeBytes(File file, byte[] bytes) {
		return writeBytes(file, bytes, bytes.length);
	}
	public static File writeString(File file, String str, String charset) throws IOException {
		// A null charset means UTF-8. The stream is closed even if write throws.
		try (final OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), charset == null ? "UTF-8" : charset)) {
			out.write(str);
		}
		return file;
	}
	public static File writeString(File file, String str) throws IOException {
		return writeString(file, str, null);
	}

	/**
	 * Mode 5 is not a listed case, so this filter matches exact names, and with no patterns it
	 * accepts nothing.
	 */
	public FileUtils() {
		this(5);
	}
	public FileUtils(int mode, String... patterns) {
		super();
		this.mode = mode;
		this.patterns = patterns;
	}

	// 0/1: exclude/include on contains, 2: include on prefix, 3/4: include/exclude on suffix,
	// 6: exclude on exact name, any other mode: include on exact name
	@Override
	public boolean accept(final File dir, final String name) {
		switch (mode) {
			default: {
				for (final String s : patterns)
					if (name.equals(s))
						return true;
				return false;
			}
			case 6: {
				for (final String s : patterns)
					if (name.equals(s))
						return false;
				return true;
			}
			case 1: {
				for (final String s : patterns)
					if (name.contains(s))
						return true;
				return false;
			}
			case 0: {
				for (final String s : patterns)
					if (name.contains(s))
						return false;
				return true;
			}
			case 3: {
				for (final String s : patterns)
					if (name.endsWith(s))
						return true;
				return false;
			}
			case 4: {
				for (final String s : patterns)
					if (name.endsWith(s))
						return false;
				return true;
			}
			case 2: {
				for (final String s : patterns)
					if (name.startsWith(s))
						return true;
				return false;
			}
		}
	}
	@Override
	public final int compare(final Object fileX, final Object fileY) {
		return ((File)fileX).getName().compareTo(((File)fileY).getName());
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
