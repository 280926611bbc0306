/*
 * Serves analysis result files over HTTP, admitting only callers whose x-api-key header matches
 * the configured key and only paths inside the result folders. The two JSON routes read the file,
 * unpack gzip when detected, run it through CryptographicUtil.decrypt and return gzipped JSON,
 * while the raw route streams the bytes unchanged. When a JSON route's file is missing locally, it
 * asks the registry which node wrote it and proxies the body from that peer, or else asks every
 * other peer in turn. Each failure is logged and becomes a 500 unless the response is already
 * committed.
 */
package com.tordetro.controller;

import com.tordetro.gateway.connector.ConnectorPeerResolver;
import com.tordetro.gateway.connector.CrossVmFileProxyClient;
import com.tordetro.gateway.connector.FileLocationRegistry;
import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.io.GzipUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AnalyticsController extends BaseController {

	private static final long serialVersionUID = 6040449534390095568L;
	private static final CustomLogger logger = CustomLogger.getLogger(AnalyticsController.class);
	/**
	 * fetchAndWrite appends this parameter to every peer request, and the JSON routes skip the
	 * peer fallback whenever it is present with any value. A file missing on the peer too
	 * therefore ends in that peer's 404 instead of another forwarding round.
	 */
	private static final String PEER_HOP_PARAM = "peerHop";
	/** The folders the gateway writes its result files into; the result routes serve no file outside them. */
	private static final String[] RESULT_FOLDERS = {"./dq_analysis", "./data_analysis", "./scan_output", "./proactive_analysis"};

	/**
	 * Supplies the configured API key for header checks and peer requests, and this node's name,
	 * used to exclude this node from peer lookups.
	 */
	@Autowired
	private TordeTroProperties tordeTroProperties;

	/**
	 * Cross-VM collaborators. All three are optional (`required = false`); when
	 * any of them is missing, the cross-VM fallback is skipped and a local miss
	 * simply results in a 404.
	 */
	@Autowired(required = false)
	private FileLocationRegistry fileLocationRegistry;

	@Autowired(required = false)
	private ConnectorPeerResolver connectorPeerResolver;

	@Autowired(required = false)
	private CrossVmFileProxyClient crossVmFileProxyClient;

	/**
	 * Order matters here: key check, then folder check, then local existence, then peer fallback,
	 * then read, decode and gzip the payload into the response.
	 */
	@ResponseBody
	@CrossOrigin
	@RequestMapping(value = "/webservice/queries/results", method = RequestMethod.GET)
	public void downloadJson(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("filePath") String filePath) {
		try {
			// The key is checked before the path, so a caller without a valid key gets 403
			// whatever path it sends.
			if (!validateApiKey(request, "queries-results")) {
				response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");
				return;
			}

			File file = new File(filePath);
			// The folder check runs before the existence check, so a path outside the result
			// folders gets 404 and never reaches the peer lookup.
			if (!isResultFile(file)) {
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}
			// Local miss: ask FileLocationRegistry where this file landed and, if
			// another Connector pod holds it, fetch + proxy the bytes back to the caller.
			if (!file.exists()) {
				// A request from another node carries peerHop, so it is answered only from local
				// disk.
				if (request.getParameter(PEER_HOP_PARAM) == null
						&& tryServeFromPeer(filePath, "/webservice/queries/results", response)) {
					return;
				}
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}
			logger.info("Reading data from file: " + filePath);
			String decryptedJsonData = loadPayload(file);
			response.setContentType("application/json");
			// The header must be set before the first byte is written. Closing the gzip stream in
			// the try block writes the gzip trailer, without which clients would see a truncated
			// body.
			response.setHeader("Content-Encoding", "gzip");
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(response.getOutputStream())) {
				gzipOutputStream.write(decryptedJsonData.getBytes(StandardCharsets.UTF_8));
			}

		} catch (Exception e) {
			// Exceptions thrown after the body has started are only logged, since sendServerError
			// does nothing on a committed response.
			logger.error("Exception:", e);;
			sendServerError(response);
		}

	}

	/**
	 * Unlike the JSON routes, there is no peer fallback and no decoding. The file is sent byte for
	 * byte as application/octet-stream.
	 */
	@ResponseBody
	@RequestMapping(value = "/internal/raw-file", method = RequestMethod.GET)
	public void downloadRawFile(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("filePath") String filePath) {
		try {
			if (!validateApiKey(request, "raw-file")) {
				response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");
				return;
			}

			File file = new File(filePath);
			// Out-of-folder, missing, directory and unreadable paths all give the same 404, so the
			// caller cannot tell them apart.
			if (!isResultFile(file) || !file.exists() || !file.isFile() || !file.canRead()) {
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}

			response.setContentType("application/octet-stream");
			// Files.copy streams the file straight to the client without loading it all into
			// memory.
			Files.copy(file.toPath(), response.getOutputStream());
		} catch (Exception e) {
			logger.error("Exception:", e);
			sendServerError(response);
		}
	}

	/**
	 * Follows the same flow as downloadJson, adding a per-request id to every log line and an
	 * isFile/canRead check before reading.
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/scan/sample-data", method = RequestMethod.GET)
	public void dowloadSampleData(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("filePath") String filePath) {
		// The id ties together the log lines of one request, including those written by
		// validateApiKey and loadPayload through their context strings.
		String requestId = UUID.randomUUID().toString();
		long startTime = System.currentTimeMillis();
		try {
			logger.debug("[sample-data:{}] Incoming request. method={}, uri={}, query={}, remoteAddr={}, origin={}, userAgent={}",
					requestId,
					request.getMethod(),
					request.getRequestURI(),
					request.getQueryString(),
					request.getRemoteAddr(),
					request.getHeader("Origin"),
					request.getHeader("User-Agent"));
			logger.debug("[sample-data:{}] Received filePath parameter: {}", requestId, filePath);

			if (!validateApiKey(request, "sample-data:" + requestId)) {
				logger.debug("[sample-data:{}] API key validation failed. Returning 403.", requestId);
				response.sendError(HttpStatus.FORBIDDEN.value(), "Invalid API key");

				return;
			}
			logger.debug("[sample-data:{}] API key validation passed.", requestId);

			File file = new File(filePath);
			String absolutePath = file.getAbsolutePath();
			// The canonical path is used only in log messages; the folder check works on the File
			// built from the raw parameter.
			String canonicalPath = resolveCanonicalPath(file);
			logger.debug("[sample-data:{}] File path resolution. user.dir={}, absolutePath={}, canonicalPath={}",
					requestId,
					System.getProperty("user.dir"),
					absolutePath,
					canonicalPath);

			if (!isResultFile(file)) {
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}
			if (!file.exists()) {
				logger.debug("[sample-data:{}] File does not exist locally. absolutePath={}, canonicalPath={}",
						requestId,
						absolutePath,
						canonicalPath);
				// Local miss: ask FileLocationRegistry where this file landed and, if
				// another Connector pod holds it, fetch + proxy the bytes back to the caller.
				if (request.getParameter(PEER_HOP_PARAM) == null
						&& tryServeFromPeer(filePath, "/scan/sample-data", response)) {
					logger.debug("[sample-data:{}] Served from a peer VM via FileLocationRegistry.", requestId);
					return;
				}
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}

			logger.debug("[sample-data:{}] File state. exists={}, isFile={}, canRead={}, length={}, lastModified={}",
					requestId,
					file.exists(),
					file.isFile(),
					file.canRead(),
					file.length(),
					file.lastModified());

			// Here a directory or unreadable file gives 404, whereas downloadJson would fail
			// inside Files.readAllBytes and answer 500.
			if (!file.isFile() || !file.canRead()) {
				logger.debug("[sample-data:{}] File is not readable or not a regular file. Returning 404. path={}",
						requestId, canonicalPath);
				response.sendError(HttpStatus.NOT_FOUND.value(), "File not found");
				return;
			}

			logger.debug("[sample-data:{}] Reading and processing sample data file.", requestId);
			String sampelDataJson = loadPayload(file, "sample-data:" + requestId);
			logger.debug("[sample-data:{}] Payload prepared. charLength={}", requestId, sampelDataJson.length());

			response.setContentType("application/json");
			response.setHeader("Content-Encoding", "gzip");
			logger.debug("[sample-data:{}] Response headers set. contentType=application/json, contentEncoding=gzip",
					requestId);
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(response.getOutputStream())) {
				byte[] payloadBytes = sampelDataJson.getBytes(java.nio.charset.StandardCharsets.UTF_8);
				gzipOutputStream.write(payloadBytes);
				logger.debug("[sample-data:{}] Response stream write completed. uncompressedBytes={}", requestId,
						payloadBytes.length);
			}
			logger.debug("[sample-data:{}] Request completed successfully in {} ms.", requestId,
					(System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			// This route logs the exception at debug level, while the response handling matches
			// the other routes.
			logger.debug("[sample-data:{}] Exception while processing filePath={}", requestId, filePath, e);
			sendServerError(response);
		}

	}

	/**
	 * Resolves the Connector pod that wrote {@code filePath}, fetches the bytes
	 * from that pod and writes them back to {@code response}. Returns
	 * {@code true} only when the body was proxied. In every other case (peer
	 * is this node, collaborators not available, no pod resolvable, peer
	 * returned nothing, errors) it returns {@code false} and the caller falls
	 * through to its 404.
	 */
	private boolean tryServeFromPeer(String filePath, String requestPath,
			HttpServletResponse response) {
		// All three collaborators are needed; if any is absent, the caller's 404 follows.
		if (fileLocationRegistry == null || connectorPeerResolver == null
				|| crossVmFileProxyClient == null) {
			return false;
		}
		try {
			// No registry entry: ask all other peers until one returns the file.
			Optional<String> writerNode = fileLocationRegistry.lookup(filePath);
			// An empty lookup means the registry has no record, so every other peer is asked
			// instead.
			if (writerNode.isEmpty()) {
				return tryServeFromAnyPeer(filePath, requestPath, response);
			}
			// Writer is this node; the caller already checked local existence.
			if (writerNode.get().equals(tordeTroProperties.getNodeNameFromEnv())) {
				return false;
			}
			Optional<String> peerBaseUrl = connectorPeerResolver
					.resolveBaseUrl(writerNode.get());
			if (peerBaseUrl.isEmpty()) {
				logger.warn("FileLocationRegistry points path={} at node={}, but no live Connector pod could be resolved there.",
						filePath, writerNode.get());
				return false;
			}
			// The result is true only when the peer's bytes were written to the response.
			return fetchAndWrite(filePath, requestPath, peerBaseUrl.get(), response);
		} catch (Exception e) {
			// Any failure, including one during the broadcast, turns into false and so into the
			// caller's 404.
			logger.warn("Cross-VM fetch failed for filePath=" + filePath, e);
			return false;
		}
	}

	/**
	 * Broadcast fallback for when FileLocationRegistry has no entry for
	 * {@code filePath}. Asks every other Connector pod for the file; the first
	 * one that returns it wins. If none does, the caller sends a 404.
	 */
	private boolean tryServeFromAnyPeer(String filePath, String requestPath,
			HttpServletResponse response) throws IOException {
		// Peers are asked one after another in the resolver's order, so a miss costs one request
		// per other node. An empty list returns false at once.
		List<String> peers = connectorPeerResolver.resolveAllOtherBaseUrls(
				tordeTroProperties.getNodeNameFromEnv());
		for (String peerBaseUrl : peers) {
			// The first peer that returns a body ends the loop; later peers are not asked.
			if (fetchAndWrite(filePath, requestPath, peerBaseUrl, response)) {
				logger.info("Cross-VM broadcast fallback found filePath={} via peer={} (not in FileLocationRegistry).",
						filePath, peerBaseUrl);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the peer query, asks {@link CrossVmFileProxyClient} for the bytes, and
	 * writes them back to {@code response}. Returns {@code true} only if the proxy
	 * client returned a body; otherwise {@code false} so the next peer / caller
	 * fallback can take over.
	 */
	private boolean fetchAndWrite(String filePath, String requestPath,
			String peerBaseUrl, HttpServletResponse response) throws IOException {
		// For example, "./scan_output/a b.json" becomes
		// "filePath=.%2Fscan_output%2Fa+b.json&peerHop=true", because URLEncoder encodes '/' as
		// %2F and a space as '+'.
		String queryString = "filePath="
				+ URLEncoder.encode(filePath, java.nio.charset.StandardCharsets.UTF_8)
				+ "&" + PEER_HOP_PARAM + "=true";
		// The configured API key of this node is handed to the client with the peer's base URL,
		// path and query.
		Optional<byte[]> body = crossVmFileProxyClient.fetchFromPeer(
				tordeTroProperties, peerBaseUrl, requestPath, queryString,
				tordeTroProperties.getApiKey());
		if (body.isEmpty()) {
			return false;
		}
		// Peer endpoints serve gzipped JSON; keep the same response format here.
		response.setContentType("application/json");
		response.setHeader("Content-Encoding", "gzip");
		// The peer's bytes are written unchanged, so the gzip header relies on the peer route
		// having sent them already compressed.
		response.getOutputStream().write(body.get());
		return true;
	}

	/**
	 * Accepts the key in two forms: the trimmed header equal to the configured key, or its Base64
	 * decoding equal to it. With key "abc", both "abc" and "YWJj" pass. A null configured key
	 * makes both comparisons false.
	 */
	private boolean validateApiKey(HttpServletRequest request, String context) {
		String apiKey = request.getHeader("x-api-key");
		if (apiKey == null || apiKey.trim().isEmpty()) {
			logger.debug("[api-key:{}] Missing or empty x-api-key header.", context);
			return false;
		}

		String storedApiKey = tordeTroProperties.getApiKey();
		logger.debug("[api-key:{}] Header key present. headerKeyMasked={}, headerLength={}, configuredKeyLength={}",
				context,
				maskApiKey(apiKey),
				apiKey.length(),
				storedApiKey == null ? 0 : storedApiKey.length());
		// Trimming comes after the log line, so headerLength counts any surrounding whitespace.
		apiKey = apiKey.trim();
		if (apiKey.equals(storedApiKey)) {
			logger.debug("[api-key:{}] Direct API key comparison succeeded.", context);
			return true;
		}

		logger.debug("[api-key:{}] Direct API key comparison failed. Attempting Base64 decode fallback.", context);
		// For a header that is not valid Base64, decrypt returns it unchanged, so this comparison
		// repeats the failed direct one.
		String decryptedApiKey = decrypt(apiKey);
		decryptedApiKey = decryptedApiKey.trim();
		boolean isValid = decryptedApiKey.equals(storedApiKey);
		logger.debug("[api-key:{}] Decoded API key comparison result={}. decodedKeyMasked={}, decodedLength={}",
				context,
				isValid,
				maskApiKey(decryptedApiKey),
				decryptedApiKey.length());
		return isValid;
	}

	/**
	 * Base64-decodes the input and builds the string with the platform default charset. On invalid
	 * Base64 (IllegalArgumentException), it returns the input as it is.
	 */
	public static String decrypt(String input) {
		try {
			byte[] decodedBytes = Base64.getDecoder().decode(input);
			String decodedString = new String(decodedBytes);
			return decodedString;
		} catch (IllegalArgumentException e) {
			return input;
		}

	}

	private String loadPayload(File file) throws Exception {
		return loadPayload(file, "default");
	}

	/**
	 * Reads the whole file into memory, unpacks gzip when either signal fires, then tries
	 * CryptographicUtil.decrypt. A null or empty decrypt result makes it return the unpacked text
	 * itself, so the route serves whichever form is non-empty.
	 */
	private String loadPayload(File file, String context) throws Exception {
		byte[] fileBytes = Files.readAllBytes(file.toPath());
		logger.debug("[payload:{}] File bytes read. byteLength={}, path={}", context, fileBytes.length,
				resolveCanonicalPath(file));
		// An empty file yields "", which the JSON routes send as a gzip stream with no content.
		if (fileBytes.length == 0) {
			logger.debug("[payload:{}] File is empty. Returning empty payload.", context);
			return "";
		}

		// Either signal is enough: a ".gz" name with no gzip header is still passed to the
		// decompressor.
		boolean gzipByExt = isGzipFile(file);
		boolean gzipByMagic = GzipUtil.isGzipContent(fileBytes);
		logger.debug("[payload:{}] Compression detection. gzipByExtension={}, gzipByMagicHeader={}",
				context,
				gzipByExt,
				gzipByMagic);
		String content = (gzipByExt || gzipByMagic)
				// Gzip is detected by the .gz extension or by the gzip magic header.
				? GzipUtil.decompressRawGzipContent(fileBytes)
				: new String(fileBytes, java.nio.charset.StandardCharsets.UTF_8);
		if (gzipByExt || gzipByMagic) {
			logger.debug("[payload:{}] Gzip decompression completed. decompressedLength={}", context, content.length());
		} else {
			logger.debug("[payload:{}] Treated payload as UTF-8 text. textLength={}", context, content.length());
		}

		String decrypted = com.tordetro.util.core.CryptographicUtil.decrypt(content);
		if (!com.tordetro.util.core.StringUtils.isNullOrEmpty(decrypted)) {
			logger.debug("[payload:{}] Payload decryption produced non-empty result. decryptedLength={}", context,
					decrypted.length());
			return decrypted;
		}
		logger.debug("[payload:{}] Decryption returned empty value. Falling back to original content.", context);
		return content;
	}

	/**
	 * Falls back to the absolute path when canonical resolution throws, so log lines that call it
	 * never fail on this.
	 */
	private String resolveCanonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (Exception e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Keeps the first and last four characters of the trimmed key, so "abcdefghij" becomes
	 * "abcd****ghij". Keys of eight characters or fewer become "****", and null becomes "null".
	 */
	private String maskApiKey(String apiKey) {
		if (apiKey == null) {
			return "null";
		}
		String trimmed = apiKey.trim();
		if (trimmed.length() <= 8) {
			return "****";
		}
		return trimmed.substring(0, 4) + "****" + trimmed.substring(trimmed.length() - 4);
	}

	private boolean isResultFile(File file) {
		// True when FileUtil.isInsideFolder accepts the file for at least one of the four folders.
		// The check runs on the caller's path whether or not the file exists.
		return Arrays.stream(RESULT_FOLDERS).anyMatch(folder -> FileUtil.isInsideFolder(file, folder));
	}

	private boolean isGzipFile(File file) {
		// The suffix test ignores case, so "report.JSON.GZ" counts as gzip.
		return file != null && file.getName().toLowerCase().endsWith(".gz");
	}

	private void sendServerError(HttpServletResponse response) {
		// Once headers or body have gone out, sendError would throw IllegalStateException, so a
		// committed response is left as it is.
		if (response.isCommitted()) {
			return;
		}
		try {
			response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Internal server error");
		} catch (IOException ex) {
			logger.error("Exception:", ex);
		}
	}

}
