package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Subclasses supply a resource path and its expected digest. A URL is returned only after the MD5
 * of the resource content followed by SALT matches that digest; a mismatch raises error 9820.
 */
public abstract class ChecksummedResource {
	// --------------------------------------------------------------------------------
	// constants
	// --------------------------------------------------------------------------------

	/**
	 * Salt appended to internal resources when forming the checksum.
	 */
	private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

	// --------------------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------------------

	/**
	 * Resolves the resource URL and verifies its checksum.
	 */
	public URL getVerifiedUrl() {
		return resolveUrl(getResourcePath(), getChecksum());
	}

	/**
	 * @return the relative resource URL.
	 */
	protected abstract String getResourcePath();

	/**
	 * @return the expected checksum of the resource.
	 */
	protected abstract byte[] getChecksum();

	protected URL resolveUrl(String path, byte[] checksum) {
		URL codeUrl = getCodeLocation();
		// The path must be non-empty, because charAt(0) is read before any check.
		if (path.charAt(0) != '/') {
			// ensure a leading slash
			path = '/' + path;
		}
		URL resourceUrl = null;
		try {
			// Inside a jar the result looks like "jar:file:/lib/x.jar!/res/a.xml". Otherwise the
			// path is appended to the code location URL.
			if (codeUrl.getFile().endsWith(".jar")) {
				resourceUrl = new URL("jar:" + codeUrl.toString() + '!' + path);
			} else {
				resourceUrl = new URL(codeUrl.toString() + path);
			}
		} catch (MalformedURLException x) {
			throw ErrorFactory.wrap(x);
		}

		// verify the resource checksum
		verifyChecksum(resourceUrl, checksum);
		return resourceUrl;
	}

	/**
	 * Returns resolved local codeSource URL.
	 */
	protected URL getCodeLocation() {
		return getClass().getProtectionDomain().getCodeSource().getLocation();
	}

	private final void verifyChecksum(URL resourceUrl, byte[] resourceHash) {
		try (InputStream stream = resourceUrl.openStream()) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] temp = new byte[32768];
			int length;
			do {
				length = stream.read(temp);
				if (length != -1) {
					md5.update(temp, 0, length);
				}
			} while (length != -1);

			// update with the SALT
			md5.update(SALT);

			// the hash value is OK?
			byte[] digest = md5.digest();
			if (!Arrays.equals(digest, resourceHash)) {
				throw ErrorFactory.create(9820);
			}
		} catch (NoSuchAlgorithmException x) {
			// A runtime without MD5 is reported as error 9936.
			throw ErrorFactory.wrapWithCode(null, x, 9936);
		} catch (IOException x) {
			throw ErrorFactory.wrap(x);
		}
	}
}
