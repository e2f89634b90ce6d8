package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;

/**
 * A resource that is loaded from the class path relative to a context class (see {@link Class#getResource(String)}).
 * Text content is read as UTF-8.
 */
public class Resource {

	/** The class relative to which the resource is loaded. */
	private final Class<?> contextClass;

	/** The path of the resource relative to the context class. */
	private final String path;

	/** The URL of the resource. */
	private final URL url;

	private Resource(Class<?> contextClass, String path, URL url) {
		this.contextClass = contextClass;
		this.path = path;
		this.url = url;
	}

	/**
	 * Returns the resource at the given path relative to the given class.
	 *
	 * @throws ResourceException if there is no such resource
	 */
	public static Resource of(Class<?> contextClass, String path) {
		return asOptional(contextClass, path).orElseThrow(() -> new ResourceException(
				"Resource " + path + " not found relative to " + contextClass.getName()));
	}

	/** Returns the resource at the given path relative to the given class, or nothing if there is none. */
	public static Optional<Resource> asOptional(Class<?> contextClass, String path) {
		URL url = contextClass.getResource(path);
		if (url == null) {
			return Optional.empty();
		}
		return Optional.of(new Resource(contextClass, path, url));
	}

	/** Returns the file name of the resource, i.e. the last segment of its path. */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Returns whether the name of the resource has one of the given extensions (without dot, ignoring case). */
	public boolean hasExtension(String... extensions) {
		String name = getName().toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** Returns the URL of the resource. */
	public URL getUrl() {
		return url;
	}

	/** Opens a stream to the content of the resource. */
	public InputStream getAsStream() throws IOException {
		return url.openStream();
	}

	/**
	 * Returns the content of the resource.
	 *
	 * @throws ResourceException if the resource can not be read
	 */
	public byte[] getAsByteArray() {
		try (InputStream stream = getAsStream()) {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new ResourceException("Could not read resource " + this, e);
		}
	}

	/**
	 * Returns the text content of the resource as it is.
	 *
	 * @throws ResourceException if the resource can not be read
	 */
	public String getContentAsRawString() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the text content of the resource with all line breaks normalized to "\n".
	 *
	 * @throws ResourceException if the resource can not be read
	 */
	public String getContent() {
		return getContentAsRawString().replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Copies the resource to a temporary file, which keeps the resource's name as suffix and is deleted on exit, and
	 * returns this file.
	 */
	public File getAsTmpFile() throws IOException {
		File file = File.createTempFile("resource", "-" + getName());
		file.deleteOnExit();
		try (InputStream stream = getAsStream()) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Returns the path of the resource and its context class. */
	@Override
	public String toString() {
		return path + " (relative to " + contextClass.getName() + ")";
	}
}
