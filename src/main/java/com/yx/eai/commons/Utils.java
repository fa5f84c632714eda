package com.yx.eai.commons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.vfs2.provider.UriParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static final String UTF_8 = "UTF-8";

	/**
	 * Method with GZip from String to byte array The dual method in JS:
	 * pako.ungzip(zippedResponse, { to : "string" });
	 * 
	 * @param stringToCompress
	 * @return
	 */
	public static byte[] compress(final String stringToCompress) {
		// Null or empty input gives null, not an empty gzip stream.
		if (stringToCompress != null && stringToCompress.length() != 0) {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzipOutput = new GZIPOutputStream(baos)) {
				gzipOutput.write(stringToCompress.getBytes(UTF_8));
				// finish writes the gzip trailer now. The streams close only after the return
				// value is taken, so without this the bytes would be truncated.
				gzipOutput.finish();
				return baos.toByteArray();
			} catch (final IOException e) {
				throw new UncheckedIOException("Error while compression!", e);
			}
		}

		return null;
	}

	/**
	 * Method with GZip from byte array to String
	 *
	 * @param compressed
	 * @return
	 */
	public static String decompress(final byte[] compressed) {
		if (compressed != null && compressed.length != 0) {
			try (GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(compressed));
					StringWriter stringWriter = new StringWriter();) {
				IOUtils.copy(gzipInput, stringWriter, UTF_8);
				return stringWriter.toString();
			} catch (final IOException e) {
				throw new UncheckedIOException("Error while decompression!", e);
			}
		}
		return null;
	}

	/**
	 * Always closes os, even when writing fails, so the caller must not reuse it.
	 */
	public static void copyBytesArrayByStream(byte[] data, OutputStream os) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try {
			int len;
			byte[] buffer = new byte[32 * 1024];
			// With 32 KiB blocks, a flush happens every 320 KiB.
			int cptFlux = 10;
			while ((len = in.read(buffer)) > 0) {
				os.write(buffer, 0, len);
				// flush tous les 10 blocs
				--cptFlux;
				if (cptFlux == 0) {
					cptFlux = 10;
					os.flush();
				}
			}

		} finally {
			try {
				os.close();
			} finally {
				in.close();
			}
		}
	}

	public static void doSerialiseStream(String file, String ressource) throws IOException {
		Logger logger = LoggerFactory.getLogger(Utils.class);
		try (InputStream inputStream = ClassLoader.getSystemResourceAsStream(ressource);
				OutputStream outputStream = new FileOutputStream(new File(file))) {

			IOUtils.copy(inputStream, outputStream);
			outputStream.flush();
			logger.debug("Serialisation fichier create.sql dans " + file);
		} catch (final IOException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e);
		}

	}

	/**
	 * A user name or password put in the user info of a URL: the characters that would end it are
	 * percent-encoded, and the file system manager decodes them back.
	 */
	public static String encodeUserInfo(String value) {
		return UriParser.encode(value, new char[] { ':', '@', '/', '?' });
	}

	/**
	 * Gere le digest SHA-256 d'une chaine
	 *
	 * @param value
	 * @return digest en hexa de la chaine
	 * @throws IOException
	 */
	public static String digestString(String value) throws IOException {
		Logger logger = LoggerFactory.getLogger(Utils.class);
		String strDigest = "";
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
			// Encodes with the platform default charset, whereas compress uses UTF-8.
			messageDigest.update(value.getBytes());
			byte[] digest = messageDigest.digest();
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero.
				// For example, byte 0x0a gives "10a", then "0a". The 32 bytes give 64 characters.
				strDigest += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e);
		}
		return strDigest;
	}

}
