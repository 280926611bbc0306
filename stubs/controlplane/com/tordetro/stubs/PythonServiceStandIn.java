/*
 * Stand-in for the Python code and command service that the gateway calls on
 * 127.0.0.1:<tordetro.pythonServicePort> (and, in cloud mode, on the control plane's
 * python.code.execution.api and python.command.execution.api). It is a host that is not here.
 *   POST /code-execution/python {function, code, function_call, function_params}: runs the code with
 *     python3, evaluates function_call (or calls function(**function_params) when it is empty) and
 *     answers the result as text (JSON for non-strings); a failure answers 500 {"error": ...}.
 *   POST /commands/<id>/execute {type API, connection, command{api_http_method, api_path,
 *     api_query_params, api_body}}: makes that HTTP call against the connection's base URL (base_url,
 *     domain or url, at the top or in db_connection_props) and answers {status, status_code,
 *     output{result, meta{response_headers, execution_time_ms}}} or {status failed, error_message, details}.
 */
package com.tordetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class PythonServiceStandIn implements HttpHandler {
	// Reads the request from stdin and writes one JSON object to stdout; prints of the code are kept apart.
	private static final String RUNNER = String.join("\n",
			"import sys, json, io, contextlib, traceback",
			"req = json.load(sys.stdin)",
			"buf = io.StringIO()",
			"try:",
			"    params = req.get('function_params') or {}",
			"    ns = {'__name__': '__standin__'}",
			"    ns.update(params)",
			"    with contextlib.redirect_stdout(buf):",
			"        exec(req.get('code') or '', ns)",
			"        call = (req.get('function_call') or '').strip()",
			"        if not call:",
			"            result = ns[req['function']](**params)",
			"        else:",
			"            try:",
			"                code = compile(call, '<function_call>', 'eval')",
			"            except SyntaxError:",
			"                code = None",
			"            if code is not None:",
			"                result = eval(code, ns)",
			"            else:",
			"                exec(call, ns)",
			"                result = ns.get('result')",
			"    if result is None:",
			"        out = buf.getvalue()",
			"    else:",
			"        out = result if isinstance(result, str) else json.dumps(result, default=str)",
			"    print(json.dumps({'ok': True, 'output': out}))",
			"except BaseException as e:",
			"    print(json.dumps({'ok': False, 'error': type(e).__name__ + ': ' + str(e), 'printed': buf.getvalue(), 'traceback': traceback.format_exc()}))",
			"");

	private final ControlPlaneStandIn owner;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	PythonServiceStandIn(ControlPlaneStandIn owner) {
		this.owner = owner;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Object body = ControlPlaneStandIn.parse(new String(ControlPlaneStandIn.readBody(ex), StandardCharsets.UTF_8));
			if (!"POST".equals(ex.getRequestMethod())) {
				ControlPlaneStandIn.reply(ex, 405, ControlPlaneStandIn.error("POST only"));
			} else if (!(body instanceof JSONObject)) {
				ControlPlaneStandIn.reply(ex, 400, ControlPlaneStandIn.error("expected a JSON object"));
			} else if (path.equals("/code-execution/python")) {
				runCode(ex, (JSONObject) body);
			} else if (path.matches("/commands/[^/]+/execute")) {
				JSONObject answer = runCommand((JSONObject) body);
				record("command-execution", (JSONObject) body, answer);
				ControlPlaneStandIn.reply(ex, 200, answer.toJSONString());
			} else {
				ControlPlaneStandIn.reply(ex, 404, ControlPlaneStandIn.error("No route for " + path));
			}
		} catch (Exception e) {
			ControlPlaneStandIn.reply(ex, 500, ControlPlaneStandIn.error(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void record(String kind, JSONObject request, JSONObject answer) {
		JSONObject entry = new JSONObject();
		entry.put("request", request);
		entry.put("answer", answer);
		owner.record(kind, entry);
	}

	@SuppressWarnings("unchecked")
	private void runCode(HttpExchange ex, JSONObject request) throws Exception {
		Process process = new ProcessBuilder(owner.setting("standin.python.command", "python3"), "-c", RUNNER).start();
		CompletableFuture<byte[]> stdout = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
		CompletableFuture<byte[]> stderr = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
		try (OutputStream in = process.getOutputStream()) {
			in.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		long timeout = Long.parseLong(owner.setting("standin.python.timeout.seconds", "120"));
		JSONObject answer;
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			answer = new JSONObject();
			answer.put("ok", false);
			answer.put("error", "Python code ran longer than " + timeout + " s");
		} else {
			Object parsed = ControlPlaneStandIn.parse(new String(stdout.get(), StandardCharsets.UTF_8).trim());
			if (parsed instanceof JSONObject) {
				answer = (JSONObject) parsed;
			} else {
				answer = new JSONObject();
				answer.put("ok", false);
				answer.put("error", "python3 failed: " + new String(stderr.get(), StandardCharsets.UTF_8).trim());
			}
		}
		JSONObject summary = new JSONObject();
		summary.put("function", request.get("function"));
		summary.put("function_call", request.get("function_call"));
		record("code-execution", summary, answer);
		if (Boolean.TRUE.equals(answer.get("ok"))) {
			ControlPlaneStandIn.reply(ex, 200, String.valueOf(answer.get("output")));
		} else {
			answer.remove("ok");
			ControlPlaneStandIn.reply(ex, 500, answer.toJSONString());
		}
	}

	private static byte[] readAll(java.io.InputStream in) {
		try (in) {
			return in.readAllBytes();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	@SuppressWarnings("unchecked")
	private JSONObject runCommand(JSONObject request) {
		long start = System.currentTimeMillis();
		JSONObject answer = new JSONObject();
		JSONObject command = object(request.get("command"));
		JSONObject connection = object(request.get("connection"));
		String type = String.valueOf(request.get("type") != null ? request.get("type") : connection.get("connector_type"));
		String base = baseUrl(connection);
		if (!"API".equalsIgnoreCase(type) && !"REST".equalsIgnoreCase(type)) {
			return failed(answer, 400, "Unsupported command type: " + type, null);
		}
		if (base == null) {
			return failed(answer, 400, "The connection has no base URL (base_url, domain or url)", null);
		}
		StringBuilder url = new StringBuilder(base.replaceAll("/+$", ""));
		String path = command.get("api_path") == null ? "" : String.valueOf(command.get("api_path"));
		if (!path.isEmpty()) url.append('/').append(path.replaceFirst("^/+", ""));
		String sep = url.indexOf("?") < 0 ? "?" : "&";
		for (Object o : object(command.get("api_query_params")).entrySet()) {
			Map.Entry<?, ?> param = (Map.Entry<?, ?>) o;
			url.append(sep).append(URLEncoder.encode(String.valueOf(param.getKey()), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
			sep = "&";
		}
		String method = command.get("api_http_method") == null ? "GET" : String.valueOf(command.get("api_http_method")).toUpperCase();
		Object body = command.get("api_body");
		long timeout = command.get("timeout_seconds") == null ? 120 : Long.parseLong(String.valueOf(command.get("timeout_seconds")));
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(timeout));
			if (body != null) builder.header("Content-Type", "application/json");
			HttpResponse<String> response = client.send(builder.method(method, body == null
					? HttpRequest.BodyPublishers.noBody()
					: HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSONValue.toJSONString(body))).build(),
					HttpResponse.BodyHandlers.ofString());
			Object result = ControlPlaneStandIn.parse(response.body());
			if (result == null) result = response.body();
			JSONObject headers = new JSONObject();
			response.headers().map().forEach((k, v) -> headers.put(k, String.join(", ", v)));
			JSONObject meta = new JSONObject();
			meta.put("response_headers", headers);
			meta.put("execution_time_ms", System.currentTimeMillis() - start);
			meta.put("url", url.toString());
			JSONObject output = new JSONObject();
			output.put("result", result);
			output.put("meta", meta);
			answer.put("output", output);
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				return failed(answer, response.statusCode(), method + " " + url + " answered " + response.statusCode(), result);
			}
			answer.put("status", "success");
			answer.put("status_code", response.statusCode());
			return answer;
		} catch (Exception e) {
			return failed(answer, 502, method + " " + url + " failed: " + e, null);
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject failed(JSONObject answer, int status, String message, Object responseBody) {
		answer.put("status", "failed");
		answer.put("status_code", status);
		answer.put("error_message", message);
		JSONObject details = new JSONObject();
		if (responseBody != null) details.put("response_body", responseBody);
		answer.put("details", details);
		return answer;
	}

	private static String baseUrl(JSONObject connection) {
		Object props = connection.get("db_connection_props");
		if (props instanceof String) {
			Object parsed = ControlPlaneStandIn.parse((String) props);
			props = parsed != null ? parsed : ControlPlaneStandIn.parse(((String) props).replace('\'', '"'));
		}
		for (JSONObject source : List.of(connection, object(props))) {
			for (String key : new String[] {"base_url", "domain", "url"}) {
				Object value = source.get(key);
				if (value != null && !String.valueOf(value).isBlank()) return String.valueOf(value);
			}
		}
		return null;
	}

	private static JSONObject object(Object value) {
		return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
	}
}
