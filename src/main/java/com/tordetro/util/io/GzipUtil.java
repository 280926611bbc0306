package com.tordetro.util.io;

import com.tordetro.logger.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(GzipUtil.class);

	private GzipUtil() {
	}

	/** Writes the gzip of the source file to gzPath. A failure is logged, not thrown. */
	public static void convertJsonToGz(String sourcePath, String gzPath) {
		try (InputStream in = new FileInputStream(sourcePath);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(gzPath))) {
			in.transferTo(out);
		} catch (IOException e) {
			logger.error("Error compressing " + sourcePath + " to " + gzPath, e);
		}
	}

	/** True when the bytes start with the gzip magic number. */
	public static boolean isGzipContent(byte[] bytes) {
		return bytes != null && bytes.length >= 2 && bytes[0] == (byte) 0x1F && bytes[1] == (byte) 0x8B;
	}

	/** Gunzips the bytes and reads them as UTF-8 text. */
	public static String decompressRawGzipContent(byte[] gzipContent) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipContent))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
