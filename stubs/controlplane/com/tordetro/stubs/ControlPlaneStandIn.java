/*
 * Stand-in for the cloud control plane, which commands gateways from elsewhere and is not rebuilt
 * here. A plain local program on 127.0.0.1 that serves the HTTP calls the gateway makes to the keys
 * of polling-urls.properties, holds the websocket the gateway connects to, sends it the actions a
 * user queues and keeps all the gateway sends back. It answers only from what a user gave it, as
 * JSON files under its work folder (or posted to /stand-in/...):
 *   users.json [{emailAddress, password}], ready-jobs/*.json (ready job objects with job_id),
 *   jobs/<job_id>.json (job-exec metadata), scan-jobs/<job_id>.json (scan metadata),
 *   sources/<source_id>.json (connection JSON), account.json, inbox/*.json ({action, type, message}
 *   or an array of them). It writes s3/<key> for uploads and received/<kind>.jsonl for all it receives.
 * The Python code and command service stand-in (PythonServiceStandIn) runs on its own port beside it.
 */
package com.tordetro.stubs;

import com.tordetro.util.core.CryptographicUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ControlPlaneStandIn {
	static final String HOST = "127.0.0.1";
	private static final Pattern JOB_EXECUTE = Pattern.compile("/api/jobs/([^/]+)/execute");
	private static final Pattern SCAN_START = Pattern.compile("/api/scan-jobs(?:/([^/]+))?/start");
	private static final Pattern SOURCE = Pattern.compile("/api/sources/([^/]+)/connection");

	private final Properties settings;
	private final Path workdir;
	private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
	private final Queue<JSONObject> pending = new ConcurrentLinkedQueue<>();
	private HttpServer http;
	private HttpServer python;
	private Hub hub;
	private ScheduledExecutorService inbox;
	private final List<ExecutorService> pools = new ArrayList<>();

	public ControlPlaneStandIn(Properties settings) {
		this.settings = settings;
		this.workdir = Paths.get(setting("standin.workdir", "./standin-data")).toAbsolutePath().normalize();
	}

	/** Defaults, then the properties file (if any), then system properties. */
	public static Properties loadSettings(String file) throws IOException {
		Properties p = new Properties();
		if (file != null && !file.isEmpty()) {
			try (InputStream in = Files.newInputStream(Paths.get(file))) {
				p.load(in);
			}
		}
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("standin."))
				.forEach(k -> p.setProperty(k, System.getProperty(k)));
		return p;
	}

	public static void main(String[] args) throws Exception {
		ControlPlaneStandIn standIn = new ControlPlaneStandIn(
				loadSettings(args.length > 0 ? args[0] : System.getProperty("standin.config"))).start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("Control-plane stand-in: " + standIn.baseUrl() + ", websocket ws://" + HOST + ":"
				+ standIn.websocketPort() + ", python service http://" + HOST + ":" + standIn.pythonPort()
				+ ", work folder " + standIn.workdir());
	}

	String setting(String key, String def) {
		String v = settings.getProperty(key);
		return v == null || v.isBlank() ? def : v.trim();
	}

	public synchronized ControlPlaneStandIn start() throws IOException, InterruptedException {
		for (String dir : new String[] {"inbox", "ready-jobs", "jobs", "scan-jobs", "sources", "s3", "received"}) {
			Files.createDirectories(workdir.resolve(dir));
		}
		hub = new Hub(Integer.parseInt(setting("standin.websocket.port", "8091")));
		hub.start();
		if (!hub.started.await(10, TimeUnit.SECONDS)) {
			throw new IOException("websocket server did not start on port " + setting("standin.websocket.port", "8091"));
		}
		PythonServiceStandIn pythonService = new PythonServiceStandIn(this);
		http = HttpServer.create(new InetSocketAddress(HOST, Integer.parseInt(setting("standin.http.port", "8090"))), 0);
		http.createContext("/", this::handle);
		http.createContext("/commands/", pythonService);
		http.createContext("/code-execution/", pythonService);
		http.setExecutor(pool());
		http.start();
		python = HttpServer.create(new InetSocketAddress(HOST, Integer.parseInt(setting("standin.python.port", "5055"))), 0);
		python.createContext("/", pythonService);
		python.setExecutor(pool());
		python.start();
		// Ports asked as 0 are kept as bound, so that start() after stop() listens on the same ones.
		settings.setProperty("standin.websocket.port", String.valueOf(websocketPort()));
		settings.setProperty("standin.http.port", String.valueOf(httpPort()));
		settings.setProperty("standin.python.port", String.valueOf(pythonPort()));
		inbox = Executors.newSingleThreadScheduledExecutor();
		inbox.scheduleWithFixedDelay(this::readInbox, 0, 1, TimeUnit.SECONDS);
		return this;
	}

	public synchronized void stop() {
		if (inbox != null) inbox.shutdownNow();
		if (http != null) http.stop(0);
		if (python != null) python.stop(0);
		try {
			if (hub != null) hub.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		pools.forEach(ExecutorService::shutdownNow);
		pools.clear();
		inbox = null;
		http = null;
		python = null;
		hub = null;
	}

	private ExecutorService pool() {
		ExecutorService pool = Executors.newCachedThreadPool();
		pools.add(pool);
		return pool;
	}

	public int httpPort() { return http.getAddress().getPort(); }
	public int websocketPort() { return hub.getPort(); }
	public int pythonPort() { return python.getAddress().getPort(); }
	public Path workdir() { return workdir; }
	public String baseUrl() { return "http://" + HOST + ":" + httpPort(); }
	public String websocketUrl() { return "ws://" + HOST + ":" + websocketPort(); }

	/** Ids of the open websocket connections. */
	public Set<String> connectionIds() {
		return hub.getConnections().stream().filter(WebSocket::isOpen).map(c -> ((Conn) c.getAttachment()).id)
				.collect(Collectors.toSet());
	}

	/** Records of a kind (websocket, sent, resume, execute-job, scan-start, upload, login, code-execution, command-execution, connection). */
	public List<JSONObject> received(String kind) {
		return received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
	}

	/** The messages the gateway sent over the websocket, in order (non-JSON text as {"raw": text}). */
	public List<JSONObject> receivedMessages() {
		return received("websocket").stream().map(r -> (JSONObject) r.get("message")).collect(Collectors.toList());
	}

	/** Waits for a websocket message from the gateway that matches, or gives null after the timeout. */
	public JSONObject awaitMessage(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (JSONObject m : receivedMessages()) {
				if (match.test(m)) return m;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Queues {action, type, message} for the gateway; an optional connection_id picks the connection and is not sent. */
	public void queue(JSONObject action) {
		pending.add(action);
		flush();
	}

	/** Locks on the records, not on the stand-in, so that a close recorded during stop() does not wait for it. */
	@SuppressWarnings("unchecked")
	void record(String kind, JSONObject entry) {
		synchronized (received) {
			entry.put("received_at", java.time.Instant.now().toString());
			received(kind).add(entry);
			try {
				Files.writeString(workdir.resolve("received").resolve(kind + ".jsonl"), entry.toJSONString() + "\n",
						StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				System.err.println("stand-in: cannot write received/" + kind + ".jsonl: " + e);
			}
		}
	}

	boolean keyOk(String key) {
		String keys = setting("standin.api.keys", "");
		if (key == null || key.isEmpty()) return false;
		return keys.isEmpty() || List.of(keys.split("\\s*,\\s*")).contains(key);
	}

	// ---- websocket ----

	private static final class Conn {
		private static final AtomicLong OPENED = new AtomicLong();
		final String id = UUID.randomUUID().toString();
		final long seq = OPENED.incrementAndGet();
		boolean saveId;
	}

	private class Hub extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Hub(int port) {
			super(new InetSocketAddress(HOST, port));
			setReuseAddr(true);
		}

		@Override
		public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
				throws InvalidDataException {
			if (!keyOk(request.getFieldValue("x-api-key"))) {
				throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "x-api-key missing or not accepted");
			}
			return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			Conn c = new Conn();
			c.saveId = !"false".equalsIgnoreCase(handshake.getFieldValue("save_conn_id_in_db"));
			conn.setAttachment(c);
			JSONObject event = new JSONObject();
			event.put("event", "open");
			event.put("connection_id", c.id);
			event.put("save_conn_id_in_db", c.saveId);
			record("connection", event);
			JSONObject idMessage = new JSONObject();
			idMessage.put("action", "connection-id");
			idMessage.put("message", c.id);
			conn.send(idMessage.toJSONString());
			flush();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Conn c = conn.getAttachment();
			JSONObject event = new JSONObject();
			event.put("event", "close");
			event.put("connection_id", c == null ? null : c.id);
			event.put("code", code);
			event.put("reason", reason);
			record("connection", event);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onMessage(WebSocket conn, String text) {
			JSONObject entry = new JSONObject();
			entry.put("connection_id", ((Conn) conn.getAttachment()).id);
			Object parsed = parse(text);
			if (!(parsed instanceof JSONObject)) {
				JSONObject raw = new JSONObject();
				raw.put("raw", text);
				parsed = raw;
			}
			entry.put("message", parsed);
			record("websocket", entry);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			System.err.println("stand-in websocket: " + ex);
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	}

	/** Sends what is queued to the named connection when open, else to the newest one that keeps its id. */
	@SuppressWarnings("unchecked")
	synchronized void flush() {
		while (hub != null && !pending.isEmpty()) {
			JSONObject action = pending.peek();
			Object wanted = action.get("connection_id");
			WebSocket target = null;
			WebSocket named = null;
			for (WebSocket ws : hub.getConnections()) {
				Conn c = ws.getAttachment();
				if (!ws.isOpen() || c == null) continue;
				if (c.id.equals(wanted)) named = ws;
				Conn t = target == null ? null : target.getAttachment();
				if (t == null || (c.saveId && !t.saveId) || (c.saveId == t.saveId && c.seq > t.seq)) target = ws;
			}
			if (named != null) target = named;
			if (target == null) return;
			JSONObject toSend = new JSONObject();
			toSend.putAll(action);
			toSend.remove("connection_id");
			target.send(toSend.toJSONString());
			pending.poll();
			JSONObject entry = new JSONObject();
			entry.put("connection_id", ((Conn) target.getAttachment()).id);
			entry.put("message", toSend);
			record("sent", entry);
		}
	}

	private void readInbox() {
		try (Stream<Path> files = Files.list(workdir.resolve("inbox"))) {
			for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
				Object content = parse(Files.readString(f));
				List<?> items = content instanceof JSONArray ? (JSONArray) content : List.of(content == null ? "" : content);
				boolean valid = items.stream().allMatch(i -> i instanceof JSONObject && ((JSONObject) i).get("action") != null);
				Path to = workdir.resolve("inbox").resolve(valid ? "sent" : "failed");
				Files.createDirectories(to);
				Files.move(f, to.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				if (valid) items.forEach(i -> queue((JSONObject) i));
			}
		} catch (Exception e) {
			System.err.println("stand-in inbox: " + e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, error(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void route(HttpExchange ex, String method, String path) throws Exception {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String key = ex.getRequestHeaders().getFirst("x-api-key");
		if (key == null) key = query.get("token");
		boolean get = "GET".equals(method);
		Matcher m;
		if (get && path.equals("/api/ping")) {
			reply(ex, 200, "{\"status\":\"ok\"}");
		} else if (get && path.equals("/api/websocket-url")) {
			JSONObject body = new JSONObject();
			body.put("websocket_connection_url", websocketUrl());
			body.put("is_api_key_valid", keyOk(key));
			if (keyOk(key)) body.put("presigned_post_url_info", presignedPost("network-check/${filename}"));
			reply(ex, 200, body.toJSONString());
		} else if ("POST".equals(method) && path.equals("/api/login")) {
			login(ex);
		} else if (("POST".equals(method) || "PUT".equals(method)) && path.equals("/s3")) {
			upload(ex);
		} else if (get && path.startsWith("/s3/")) {
			// A missing key answers 404 with a JSON error body here, whereas Amazon S3 answers
			// NoSuchKey with an XML error document.
			Path file = inside(workdir.resolve("s3"), path.substring(4));
			if (file == null || !Files.isRegularFile(file)) {
				reply(ex, 404, error("NoSuchKey: " + path.substring(4)));
			} else {
				ex.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		} else if (path.startsWith("/stand-in/")) {
			standInRoute(ex, method, path.substring("/stand-in/".length()));
		} else if (!keyOk(key)) {
			reply(ex, 403, error("x-api-key missing or not accepted"));
		} else if (get && path.equals("/api/jobs/ready")) {
			JSONArray jobs = new JSONArray();
			for (Path f : jsonFiles("ready-jobs")) jobs.add(parse(Files.readString(f)));
			reply(ex, 200, jobs.toJSONString());
		} else if ("POST".equals(method) && (m = JOB_EXECUTE.matcher(path)).matches()) {
			executeJob(ex, m.group(1));
		} else if (get && path.equals("/api/scan-jobs")) {
			String ids = jsonFiles("scan-jobs").stream().map(f -> f.getFileName().toString().replaceAll("\\.json$", ""))
					.collect(Collectors.joining(","));
			reply(ex, 200, "\"" + JSONObject.escape(ids) + "\"");
		} else if ("POST".equals(method) && (m = SCAN_START.matcher(path)).matches()) {
			startScan(ex, m.group(1));
		} else if (get && (m = SOURCE.matcher(path)).matches()) {
			Path file = inside(workdir.resolve("sources"), m.group(1) + ".json");
			if (file == null || !Files.isRegularFile(file)) {
				reply(ex, 404, error("No connection details for source " + m.group(1)));
			} else {
				JSONObject body = new JSONObject();
				body.put("connection_config", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
				reply(ex, 200, body.toJSONString());
			}
		} else if ("POST".equals(method) && (path.startsWith("/api/executions/") || path.endsWith("/resume"))) {
			JSONObject entry = new JSONObject();
			entry.put("path", path);
			entry.put("body", parseOrText(readBody(ex)));
			record("resume", entry);
			reply(ex, 200, "{\"status\":\"received\"}");
		} else if (get && path.startsWith("/api/workflows/")) {
			workflowState(ex, path, query);
		} else if (get && path.equals("/api/account")) {
			Path file = workdir.resolve("account.json");
			if (Files.isRegularFile(file)) reply(ex, 200, Files.readString(file));
			else reply(ex, 404, error("No account given to the stand-in (account.json)"));
		} else {
			reply(ex, 404, error("No route for " + method + " " + path));
		}
	}

	@SuppressWarnings("unchecked")
	private void login(HttpExchange ex) throws Exception {
		Map<String, String> fields = form(new String(readBody(ex), StandardCharsets.UTF_8));
		String email = decrypt(fields.get("emailAddress"));
		String password = decrypt(fields.get("password"));
		boolean accepted = false;
		Path users = Paths.get(setting("standin.users.file", workdir.resolve("users.json").toString()));
		if (email != null && password != null && Files.isRegularFile(users)) {
			for (Object u : (JSONArray) parse(Files.readString(users))) {
				JSONObject user = (JSONObject) u;
				accepted |= email.equalsIgnoreCase(String.valueOf(user.get("emailAddress")))
						&& password.equals(String.valueOf(user.get("password")));
			}
		}
		JSONObject entry = new JSONObject();
		entry.put("emailAddress", email);
		entry.put("accepted", accepted);
		record("login", entry);
		reply(ex, accepted ? 200 : 401, accepted ? "SUCCESS" : "FAILURE");
	}

	private static String decrypt(String value) {
		return value == null ? null : CryptographicUtil.decrypt(value);
	}

	@SuppressWarnings("unchecked")
	private void executeJob(HttpExchange ex, String jobId) throws Exception {
		Object payload = parseOrText(readBody(ex));
		JSONObject entry = new JSONObject();
		entry.put("job_id", jobId);
		entry.put("payload", payload);
		record("execute-job", entry);
		Path metadata = inside(workdir.resolve("jobs"), jobId + ".json");
		if (metadata == null || !Files.isRegularFile(metadata)) {
			reply(ex, 404, error("No execution metadata for job " + jobId + " (jobs/" + jobId + ".json)"));
			return;
		}
		for (Path f : jsonFiles("ready-jobs")) {
			Object job = parse(Files.readString(f));
			if (job instanceof JSONObject && jobId.equals(String.valueOf(((JSONObject) job).get("job_id")))) {
				moveToDone(f);
			}
		}
		JSONObject action = new JSONObject();
		action.put("action", "job-exec");
		action.put("type", "JSON");
		action.put("message", parse(Files.readString(metadata)));
		if (payload instanceof JSONObject && ((JSONObject) payload).get("saws_websocket_connection_id") != null) {
			action.put("connection_id", ((JSONObject) payload).get("saws_websocket_connection_id"));
		}
		queue(action);
		reply(ex, 200, "{\"job_id\":\"" + JSONObject.escape(jobId) + "\",\"status\":\"sent\"}");
	}

	@SuppressWarnings("unchecked")
	private void startScan(HttpExchange ex, String pathJobId) throws Exception {
		Object payload = parseOrText(readBody(ex));
		JSONObject body = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
		String jobId = pathJobId != null ? pathJobId : String.valueOf(body.get("job_id"));
		JSONObject entry = new JSONObject();
		entry.put("job_id", jobId);
		entry.put("payload", payload);
		record("scan-start", entry);
		Path file = inside(workdir.resolve("scan-jobs"), jobId + ".json");
		if (file == null || !Files.isRegularFile(file)) {
			reply(ex, 404, error("No scan job " + jobId));
			return;
		}
		JSONObject metadata = (JSONObject) parse(Files.readString(file));
		moveToDone(file);
		// "standin_reply_later": true answers 504 (as a long scan start does) and sends the metadata as scan-job-exec.
		if (Boolean.TRUE.equals(metadata.remove("standin_reply_later"))) {
			JSONObject action = new JSONObject();
			action.put("action", "scan-job-exec");
			action.put("type", "JSON");
			action.put("message", metadata);
			if (body.get("saws_websocket_connection_id") != null) action.put("connection_id", body.get("saws_websocket_connection_id"));
			reply(ex, 504, error("Gateway Timeout"));
			queue(action);
		} else {
			reply(ex, 200, metadata.toJSONString());
		}
	}

	@SuppressWarnings("unchecked")
	private void workflowState(HttpExchange ex, String path, Map<String, String> query) throws Exception {
		String executionId = query.get("execution_id");
		if (executionId == null) executionId = path.replaceAll("^/api/workflows/|/?state$", "");
		String id = executionId;
		Path s3 = workdir.resolve("s3");
		Path newest;
		try (Stream<Path> files = Files.walk(s3)) {
			newest = files.filter(p -> p.getFileName().toString().equals("workflow_state.json"))
					.filter(p -> id.isEmpty() || s3.relativize(p).toString().contains(id))
					.max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElse(null);
		}
		if (newest == null) {
			reply(ex, 404, error("No uploaded workflow_state.json for execution " + id));
			return;
		}
		StringBuilder url = new StringBuilder(baseUrl()).append("/s3");
		for (Path part : s3.relativize(newest)) {
			url.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
		}
		JSONObject body = new JSONObject();
		body.put("url", url.toString());
		reply(ex, 200, body.toJSONString());
	}

	/** Presigned-POST info in the shape the gateway's MultipartFileUploader reads. */
	@SuppressWarnings("unchecked")
	public JSONObject presignedPost(String key) {
		JSONObject fields = new JSONObject();
		fields.put("key", key);
		JSONObject info = new JSONObject();
		info.put("url", baseUrl() + "/s3");
		info.put("fields", fields);
		return info;
	}

	@SuppressWarnings("unchecked")
	private void upload(HttpExchange ex) throws Exception {
		Map<String, Object[]> parts = multipart(readBody(ex), ex.getRequestHeaders().getFirst("Content-Type"));
		Object[] keyPart = parts.get("key");
		Object[] filePart = parts.get("file");
		if (keyPart == null || filePart == null) {
			reply(ex, 400, error("multipart form needs key and file"));
			return;
		}
		String key = new String((byte[]) keyPart[1], StandardCharsets.UTF_8)
				.replace("${filename}", filePart[0] == null ? "file" : (String) filePart[0]);
		// The upload is stored under any key inside the `s3` folder without checking policy or
		// signature fields, which Amazon S3 checks on a presigned POST; `presignedPost` here hands
		// out only the key field.
		Path target = inside(workdir.resolve("s3"), key);
		if (target == null) {
			reply(ex, 400, error("bad key " + key));
			return;
		}
		Files.createDirectories(target.getParent());
		Files.write(target, (byte[]) filePart[1]);
		JSONObject entry = new JSONObject();
		entry.put("key", key);
		entry.put("size", ((byte[]) filePart[1]).length);
		record("upload", entry);
		ex.sendResponseHeaders(204, -1);
	}

	@SuppressWarnings("unchecked")
	private void standInRoute(HttpExchange ex, String method, String rest) throws Exception {
		if ("POST".equals(method) && rest.equals("queue")) {
			Object body = parse(new String(readBody(ex), StandardCharsets.UTF_8));
			List<?> items = body instanceof JSONArray ? (JSONArray) body : List.of(body == null ? "" : body);
			if (!items.stream().allMatch(i -> i instanceof JSONObject && ((JSONObject) i).get("action") != null)) {
				reply(ex, 400, error("expected {action, type, message} or an array of them"));
				return;
			}
			items.forEach(i -> queue((JSONObject) i));
			reply(ex, 200, "{\"queued\":" + items.size() + ",\"pending\":" + pending.size() + "}");
		} else if ("GET".equals(method) && rest.startsWith("received/")) {
			JSONArray list = new JSONArray();
			list.addAll(received(rest.substring("received/".length())));
			reply(ex, 200, list.toJSONString());
		} else if ("GET".equals(method) && rest.equals("connections")) {
			JSONArray list = new JSONArray();
			list.addAll(connectionIds());
			reply(ex, 200, list.toJSONString());
		} else if (("POST".equals(method) || "PUT".equals(method)) && rest.startsWith("files/")) {
			Path target = inside(workdir, rest.substring("files/".length()));
			byte[] body = readBody(ex);
			if (target == null || !target.toString().endsWith(".json") || parse(new String(body, StandardCharsets.UTF_8)) == null) {
				reply(ex, 400, error("expected a JSON body and a .json path inside the work folder"));
				return;
			}
			Files.createDirectories(target.getParent());
			Files.write(target, body);
			reply(ex, 200, "{\"written\":\"" + JSONObject.escape(workdir.relativize(target).toString()) + "\"}");
		} else {
			reply(ex, 404, error("No stand-in route " + method + " " + rest));
		}
	}

	// ---- helpers ----

	private List<Path> jsonFiles(String dir) throws IOException {
		try (Stream<Path> files = Files.list(workdir.resolve(dir))) {
			return files.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
		}
	}

	private static void moveToDone(Path f) throws IOException {
		Path done = f.resolveSibling("done");
		Files.createDirectories(done);
		Files.move(f, done.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The path under base, or null when it would leave base. */
	static Path inside(Path base, String relative) {
		Path p = base.resolve(relative.replaceFirst("^/+", "")).normalize();
		return p.startsWith(base) && !p.equals(base) ? p : null;
	}

	static Object parse(String text) {
		try {
			return new JSONParser().parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	static Object parseOrText(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		Object parsed = parse(text);
		return parsed != null ? parsed : text;
	}

	@SuppressWarnings("unchecked")
	static String error(String message) {
		JSONObject body = new JSONObject();
		body.put("error", message);
		return body.toJSONString();
	}

	static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String type = body.startsWith("{") || body.startsWith("[") || body.startsWith("\"") ? "application/json" : "text/plain";
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) return map;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** multipart/form-data fields: name -> {filename or null, bytes}. */
	static Map<String, Object[]> multipart(byte[] body, String contentType) {
		Map<String, Object[]> parts = new HashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!b.find()) return parts;
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<>();
		for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) marks.add(i);
		for (int n = 0; n + 1 < marks.size(); n++) {
			int start = marks.get(n) + delimiter.length + 2;
			int end = marks.get(n + 1) - 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > end) continue;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
			parts.put(name.group(1), new Object[] {file.find() ? file.group(1) : null, content});
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
