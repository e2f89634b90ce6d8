package org.solmerio.lib.commons.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Static helper methods for files, directories and streams.
 */
public final class FileSystemUtils {

	/** Name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

	/** Characters that may not appear in a file name on any common platform. */
	private static final Pattern INVALID_FILE_NAME_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

	/** A data size such as "10", "512 KB" or "1.5GiB". */
	private static final Pattern DATA_SIZE_PATTERN = Pattern
			.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(b|k|kb|kib|m|mb|mib|g|gb|gib|t|tb|tib)?\\s*", Pattern.CASE_INSENSITIVE);

	private FileSystemUtils() {
		// static helpers only
	}

	/** Returns the temporary directory of the JVM. */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Returns the home directory of the user. */
	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Returns the working directory of the JVM, or the temporary directory in dev mode (where the working
	 * directory is the source checkout).
	 */
	public static File getJvmWorkingDirOrTempForDevMode() {
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return getTmpDir();
		}
		return new File(System.getProperty("user.dir"));
	}

	/** Creates the directory and its parents if they do not exist. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Deletes the file. */
	public static void deleteFile(File file) throws IOException {
		Files.delete(file.toPath());
	}

	/** Deletes the directory with all its content, as far as possible. Missing files are ignored. */
	public static void deleteRecursively(File directory) {
		if (directory == null || !directory.exists()) {
			return;
		}
		File[] children = directory.listFiles();
		if (children != null && !Files.isSymbolicLink(directory.toPath())) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		directory.delete();
	}

	/**
	 * Returns the size of all files below the directory. Files whose size cannot be read (e.g. because they were
	 * moved meanwhile) are skipped and handed to the consumer, if there are any.
	 */
	public static long calculateDirectorySize(Path directory, Consumer<List<Path>> failedFilesConsumer)
			throws IOException {
		List<Path> failedFiles = new ArrayList<>();
		long[] size = new long[1];
		Files.walkFileTree(directory, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
				size[0] += attributes.size();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				failedFiles.add(file);
				return FileVisitResult.CONTINUE;
			}
		});
		if (!failedFiles.isEmpty()) {
			failedFilesConsumer.accept(failedFiles);
		}
		return size[0];
	}

	/** Copies the input stream to its end into the output stream. Returns the number of bytes copied. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return input.transferTo(output);
	}

	/** Closes the closeable, ignoring null and exceptions. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored, as documented
		}
	}

	/**
	 * Reads from the stream until the buffer is full or the stream ends. Returns the number of bytes read.
	 */
	public static int safeRead(InputStream input, byte[] buffer) throws IOException {
		return input.readNBytes(buffer, 0, buffer.length);
	}

	/** Reads the stream to its end. */
	public static byte[] readStreamBinary(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}

	/** Reads the stream to its end as UTF-8. */
	public static String readStreamUTF8(InputStream input) throws IOException {
		return new String(readStreamBinary(input), StandardCharsets.UTF_8);
	}

	/** Reads the file as UTF-8. */
	public static String readFile(File file) throws IOException {
		return readFileUTF8(file);
	}

	/** Reads the file in the given encoding. */
	public static String readFile(File file, Charset encoding) throws IOException {
		return Files.readString(file.toPath(), encoding);
	}

	/** Reads the file as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return readFile(file, StandardCharsets.UTF_8);
	}

	/** Writes the content as UTF-8 to the file, creating its parent directories if needed. */
	public static void writeFile(File file, String content) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Returns the extension of the file name (without the dot) or null if it has none. */
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** Returns the extension of the last segment of the path (without the dot) or null if it has none. */
	public static String getFileExtension(String path) {
		String name = getLastPathSegment(path);
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return name.substring(index + 1);
	}

	/** Returns the file name without its extension. */
	public static String getFilenameWithoutExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return name;
		}
		return name.substring(0, index);
	}

	/** Returns the part of the path after the last slash or backslash. */
	public static String getLastPathSegment(String path) {
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(index + 1);
	}

	/** Joins the paths with the separator of the platform. */
	public static String concatenatePaths(String first, String second) {
		return new File(first, second).getPath();
	}

	/** Replaces the separator of the platform with a slash. */
	public static String normalizeSeparators(String path) {
		return path.replace(File.separatorChar, '/');
	}

	/** Replaces all backslashes with slashes, whatever the platform. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Returns whether the path is valid on this platform: it must parse as a path and must not contain the
	 * separator of the other platform family ('\' on Unix, '/' on Windows).
	 */
	public static boolean isValidPath(String path) {
		char otherSeparator = File.separatorChar == '/' ? '\\' : '/';
		if (path.indexOf(otherSeparator) >= 0) {
			return false;
		}
		try {
			Paths.get(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/** Returns whether the path, or else its nearest existing parent, may be written. */
	public static boolean isPathWriteable(File path) {
		File current = path.getAbsoluteFile();
		while (current != null && !current.exists()) {
			current = current.getParentFile();
		}
		return current != null && Files.isWritable(current.toPath());
	}

	/** Replaces all characters that are invalid in file names with an underscore. */
	public static String toValidFileName(String name) {
		return INVALID_FILE_NAME_CHARACTERS.matcher(name).replaceAll("_");
	}

	/** Replaces all characters that are invalid in file names with an underscore. */
	public static String toSafeFilename(String name) {
		return toValidFileName(name);
	}

	/**
	 * Parses a data size such as "100", "512KB", "10 MB" or "1.5GiB" (units are binary, case is ignored) into
	 * bytes.
	 */
	public static long parseDataSize(String dataSize) {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(dataSize);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid data size: " + dataSize);
		}
		double value = Double.parseDouble(matcher.group(1));
		String unit = matcher.group(2);
		ByteUnit byteUnit = ByteUnit.BYTES;
		if (unit != null) {
			byteUnit = switch (unit.toLowerCase(Locale.ROOT).charAt(0)) {
			case 'k' -> ByteUnit.KIBIBYTES;
			case 'm' -> ByteUnit.MEBIBYTES;
			case 'g' -> ByteUnit.GIBIBYTES;
			case 't' -> ByteUnit.TEBIBYTES;
			default -> ByteUnit.BYTES;
			};
		}
		return Math.round(value * byteUnit.toBytes(1));
	}
}
