/*
 * Stand-in for Microsoft Graph's users/delta API and for the OAuth2 token endpoint of its sign-in
 * service (see README), on the JDK's HTTP server. It issues tokens to one client through the
 * client-credentials grant, and serves the users of a JSON file in pages, with next and delta links.
 */
package com.zoho.mickey.azure.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphStandIn {

	private static Logger logger = Logger.getLogger(GraphStandIn.class.getName());

	private final String clientID;
	private final String clientSecret;
	private final Path usersFile;
	private final int pageSize;
	private final long tokenLifetime;
	// Each token issued, with its expiry in epoch ms.
	private final Map<String, Long> tokenExpiries = new HashMap<>();

	private GraphStandIn(String clientID, String clientSecret, Path usersFile, int pageSize, long tokenLifetime) {
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.usersFile = usersFile;
		this.pageSize = pageSize;
		this.tokenLifetime = tokenLifetime;
	}

	/**
	 * Starts the server; port 0 takes a free port, which the returned server's address tells.
	 */
	public static HttpServer start(int port, String clientID, String clientSecret, Path usersFile, int pageSize, long tokenLifetime) throws IOException {
		GraphStandIn standIn = new GraphStandIn(clientID, clientSecret, usersFile, pageSize, tokenLifetime);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	/**
	 * Arguments: port, client ID, client secret, users file, page size, token lifetime in seconds.
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]), Integer.parseInt(args[4]), Long.parseLong(args[5]));
		logger.info("Graph stand-in listening on port " + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if("POST".equals(exchange.getRequestMethod()) && path.endsWith("/token")) {
			issueToken(exchange);
		}
		else if("GET".equals(exchange.getRequestMethod()) && "/v1.0/users/delta".equals(path)) {
			serveUsers(exchange);
		}
		else {
			send(exchange, 404, graphError("Request_ResourceNotFound", "Resource not found: " + path));
		}
	}

	private void issueToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Basic authentication of the form-URL-encoded client ID and secret.
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		// Client credentials are read only from Basic authentication. The Microsoft identity
		// platform's token endpoint also accepts client_id and client_secret in the form body;
		// here such a request gets invalid_client.
		String[] client = authorization.startsWith("Basic ") ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		if(client.length != 2 || !clientID.equals(decode(client[0])) || !clientSecret.equals(decode(client[1]))) {
			send(exchange, 401, new JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed"));
		}
		else if(!String.valueOf(form.get("scope")).matches("https?://[^/]+/\\.default")) {
			send(exchange, 400, new JSONObject().put("error", "invalid_scope").put("error_description", "The scope must be a resource root followed by /.default"));
		}
		else {
			// grant_type is never checked here, whereas the real token endpoint rejects a form
			// that lacks a supported grant_type such as client_credentials.
			String token = UUID.randomUUID().toString();
			tokenExpiries.put(token, System.currentTimeMillis() + tokenLifetime * 1000L);
			send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", tokenLifetime));
		}
	}

	/**
	 * Serves a page of users from $skiptoken, or from $deltatoken (the count of users that the
	 * file held when the last round ended), or from the first user.
	 */
	private void serveUsers(HttpExchange exchange) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Long expiry = authorization.startsWith("Bearer ") ? tokenExpiries.get(authorization.substring(7)) : null;
		if(expiry == null || System.currentTimeMillis() >= expiry) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is missing, invalid or expired"));
			return;
		}
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String select = params.get("$select");
		JSONArray users = new JSONArray(Files.readString(usersFile));
		// Skip and delta tokens here are plain user indexes, so a later round only sees users
		// appended to the file. Graph's opaque delta token also returns users that were changed or
		// removed, the latter marked with @removed.
		int start = Integer.parseInt(params.getOrDefault("$skiptoken", params.getOrDefault("$deltatoken", "0")));
		int end = Math.min(start + pageSize, users.length());
		JSONArray page = new JSONArray();
		for(int i = start; i < end; i++) {
			JSONObject user = users.getJSONObject(i);
			if(select != null) {
				JSONObject selected = new JSONObject().put("id", user.get("id"));
				for(String field : select.split(",")) {
					selected.put(field, user.opt(field));
				}
				user = selected;
			}
			page.put(user);
		}
		boolean hasMore = end < users.length();
		String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1.0/users/delta?" + (hasMore ? "$skiptoken=" : "$deltatoken=") + end
				+ (select != null ? "&$select=" + URLEncoder.encode(select, StandardCharsets.UTF_8) : "");
		send(exchange, 200, new JSONObject().put("value", page).put(hasMore ? "@odata.nextLink" : "@odata.deltaLink", link));
	}

	// Takes the first value of a repeated name.
	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		for(String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.putIfAbsent(decode(nameValue[0]), nameValue.length == 2 ? decode(nameValue[1]) : "");
		}
		return params;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static JSONObject graphError(String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
