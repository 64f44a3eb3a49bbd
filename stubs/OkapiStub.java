// Stand-in for the Okapi gateway, for running the report here; it is not the real gateway.
// It serves only the requests that FeeFineReport sends, each answer computed from a JSON data file.
// Start: java -cp "target/dependency/*" stubs/OkapiStub.java [port] [data file]

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tokens here are random UUIDs, not the JWTs the real Okapi issues.
 */
public class OkapiStub {

	static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|=|>|<)\\s*'([^']*)'\\s*");
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static JSONObject data;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9130;
		data = new JSONObject(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/okapi-data.json")));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", OkapiStub::handle);
		server.start();
		System.out.println("Okapi stand-in listening on http://127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (!data.getString("tenant").equals(exchange.getRequestHeaders().getFirst("x-okapi-tenant"))) {
			send(exchange, 400, "No such tenant");
		} else if (method.equals("POST") && path.equals("/authn/login")) {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			for (Object login : data.getJSONArray("logins")) {
				if (((JSONObject) login).getString("username").equals(body.optString("username"))
						&& ((JSONObject) login).getString("password").equals(body.optString("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					exchange.getResponseHeaders().set("x-okapi-token", token);
					send(exchange, 201, new JSONObject().put("username", body.getString("username")).toString());
					return;
				}
			}
			send(exchange, 422, "Password does not match");
		} else if (!method.equals("GET")) {
			send(exchange, 404, "No such endpoint");
		} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("x-okapi-token")))) {
			send(exchange, 401, "Invalid token");
		} else {
			Map<String, String> params = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
			}
			int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
			int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
			if (path.equals("/groups")) {
				// Offset is ignored for groups in this stub, so every request returns the first
				// page, unlike FOLIO, which honours offset.
				send(exchange, 200, page("usergroups", data.getJSONArray("usergroups"), 0, limit));
			} else if (path.equals("/accounts")) {
				List<Matcher> clauses = new ArrayList<>();
				String query = params.getOrDefault("query", "").replaceAll("^\\s*\\(|\\)\\s*$", "");
				// Only and-joined comparisons with quoted values are accepted, and they are
				// compared as strings. CQL that FOLIO accepts, such as or, gets 400 here.
				for (String clause : query.split("(?i)\\s+and\\s+")) {
					Matcher matcher = CLAUSE.matcher(clause);
					if (!matcher.matches()) {
						send(exchange, 400, "Unsupported query: " + clause);
						return;
					}
					clauses.add(matcher);
				}
				JSONArray matching = new JSONArray();
				for (Object account : data.getJSONArray("accounts")) {
					boolean all = true;
					for (Matcher clause : clauses) {
						all &= holds((JSONObject) account, clause.group(1), clause.group(2), clause.group(3));
					}
					if (all) {
						matching.put(account);
					}
				}
				send(exchange, 200, page("accounts", matching, offset, limit));
			} else if (path.startsWith("/users/")) {
				String id = path.substring("/users/".length());
				for (Object user : data.getJSONArray("users")) {
					if (((JSONObject) user).getString("id").equals(id)) {
						send(exchange, 200, user.toString());
						return;
					}
				}
				send(exchange, 404, "User not found");
			} else {
				send(exchange, 404, "No such endpoint");
			}
		}
	}

	/** Compares the value at a dotted path of the record with the query's value, as strings. */
	static boolean holds(JSONObject record, String path, String op, String value) {
		String[] names = path.split("\\.");
		for (int n = 0; n < names.length - 1 && record != null; n++) {
			record = record.optJSONObject(names[n]);
		}
		if (record == null || !record.has(names[names.length - 1])) {
			return false;
		}
		int cmp = String.valueOf(record.get(names[names.length - 1])).compareTo(value);
		return op.equals("=") ? cmp == 0 : op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp < 0;
	}

	static String page(String name, JSONArray records, int offset, int limit) {
		JSONArray page = new JSONArray();
		for (int n = offset; n < records.length() && n < offset + limit; n++) {
			page.put(records.get(n));
		}
		return new JSONObject().put(name, page).put("totalRecords", records.length()).toString();
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status < 300 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
