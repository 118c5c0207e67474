/*
 * Stand-in for the app's backend API server, which can't be reached from here.
 * A small working server on 127.0.0.1 that speaks the wire protocol of lib.api.ApiManager: in-memory
 * users (password, Facebook and Twitter logins, auth keys, verified flag, bans), the app record, its
 * show and episodes, episode messages with pages, likes, stream/preroll/download URLs and /media/
 * bodies. Its data comes from the seed file api-seed.json (stubs/server/resources); reset() reloads it.
 */
package com.telmezo.stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The API server stand-in: start(port), then the app's ApiManager talks to it over HTTP.
 */
public class ApiServerStandIn {

	private static final Logger _logger = LoggerFactory.getLogger(ApiServerStandIn.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	private static final int DEFAULT_PAGE = 20;

	private final HttpServer _server;
	private final String _baseUrl;
	private final SecureRandom _random = new SecureRandom();

	private JsonObject _app;
	private final Map<Integer, JsonObject> _shows = new HashMap<>();
	private final Map<Integer, JsonObject> _episodes = new LinkedHashMap<>();
	private final Map<Integer, User> _users = new LinkedHashMap<>();
	private final Map<String, Integer> _authKeys = new HashMap<>();
	private final List<Message> _messages = new ArrayList<>();
	private final Map<Integer, Set<Integer>> _likes = new HashMap<>();
	private JsonArray _facebookAccounts;
	private JsonArray _twitterAccounts;
	private int _nextUserId;
	private int _nextMessageId;
	private boolean _refuseNextMessage;

	private static class User {
		int id;
		String fullname, email, password, siteUrl, fbUserId, twitterUserId;
		boolean verified, banned;
	}

	private static class Message {
		int id, episodeId, authorId;
		String localId, text;
		long createdAt;
	}

	/** An error answer: status code and the readable message of its body. */
	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private ApiServerStandIn(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
		reset();
		_server.createContext("/", this::_handle);
		_server.start();
	}

	/** Starts a server bound to 127.0.0.1 on the port (0 = any free one), loaded with the seed. */
	public static ApiServerStandIn start(int port) {
		try {
			return new ApiServerStandIn(port);
		} catch (IOException e) {
			throw new IllegalStateException("Can't start the API server stand-in on port " + port, e);
		}
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/** Forgets every change (users, auth keys, messages, likes, social links) and reloads the seed. */
	public synchronized void reset() {
		JsonObject seed;
		try (Reader reader = new InputStreamReader(ApiServerStandIn.class.getResourceAsStream("/api-seed.json"), UTF8)) {
			seed = new JsonParser().parse(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("Can't read api-seed.json", e);
		}
		_app = seed.getAsJsonObject("app");
		_shows.clear();
		for (JsonElement show : seed.getAsJsonArray("shows")) {
			_shows.put(_int(show, "show_id"), show.getAsJsonObject());
		}
		_episodes.clear();
		for (JsonElement episode : seed.getAsJsonArray("episodes")) {
			_episodes.put(_int(episode, "episode_id"), episode.getAsJsonObject());
		}
		_users.clear();
		_nextUserId = 1;
		for (JsonElement u : seed.getAsJsonArray("users")) {
			User user = new User();
			user.id = _int(u, "user_id");
			user.fullname = _string(u, "fullname");
			user.email = _string(u, "email");
			user.password = _string(u, "password");
			user.siteUrl = _string(u, "site_url");
			user.verified = u.getAsJsonObject().get("verified").getAsBoolean();
			user.banned = u.getAsJsonObject().get("banned").getAsBoolean();
			_users.put(user.id, user);
			_nextUserId = Math.max(_nextUserId, user.id + 1);
		}
		_messages.clear();
		_nextMessageId = 1;
		for (JsonElement m : seed.getAsJsonArray("messages")) {
			Message message = new Message();
			message.id = _int(m, "message_id");
			message.episodeId = _int(m, "episode_id");
			message.authorId = _int(m, "author_id");
			message.text = _string(m, "text");
			message.createdAt = m.getAsJsonObject().get("created_at").getAsLong();
			_messages.add(message);
			_nextMessageId = Math.max(_nextMessageId, message.id + 1);
		}
		_facebookAccounts = seed.getAsJsonArray("facebook_accounts");
		_twitterAccounts = seed.getAsJsonArray("twitter_accounts");
		// Dropping every key means any session the app still holds from before the reset gets 401
		// with the expired-session message. The seeded users come back with their seed ids and
		// with no social links.
		_authKeys.clear();
		_likes.clear();
		_refuseNextMessage = false;
	}

	/** Bans the user: their new messages are refused with 403. */
	public synchronized void banUser(int userId) {
		// An unknown id throws IllegalArgumentException straight to the calling code rather than
		// an HTTP error, because no request is involved.
		_user(userId).banned = true;
	}

	/** The next message published is refused with 503, as by a server briefly unavailable. */
	public synchronized void refuseNextMessage() {
		_refuseNextMessage = true;
	}

	// ---- HTTP

	private void _handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/media/")) {
				boolean image = path.endsWith(".png");
				// Every /media/ path gets a 200 body and no stored file is looked up. A .png path
				// gets one fixed image, and any other path gets the generated body from
				// _audioBytes, so unknown media paths succeed too.
				_send(exchange, 200, image ? "image/png" : "audio/mpeg", image ? PNG : _audioBytes(path));
				return;
			}
			JsonObject body = "POST".equals(method) ? _readBody(exchange) : new JsonObject();
			JsonObject answer;
			synchronized (this) {
				answer = _route(exchange, method, path.split("/"), body);
			}
			if (answer != null) {
				_send(exchange, "POST".equals(method) && path.endsWith("/messages") ? 201 : 200,
						"application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF8));
			}
		} catch (Fail f) {
			JsonObject error = new JsonObject();
			error.addProperty("message", f.getMessage());
			_send(exchange, f.status, "application/json; charset=utf-8", GSON.toJson(error).getBytes(UTF8));
		} catch (RuntimeException e) {
			_logger.error("API stand-in failed on " + method + " " + path, e);
			_send(exchange, 500, "application/json; charset=utf-8", "{\"message\": \"Server error\"}".getBytes(UTF8));
		}
		_logger.debug(method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
	}

	/** Answers one request; null when the answer was sent already (a redirect). */
	private JsonObject _route(HttpExchange exchange, String method, String[] p, JsonObject body) throws IOException {
		String route = method + " " + (p.length > 1 ? p[1] : "") + (p.length > 3 ? "/" + p[3] : "") + (p.length > 4 ? "/*" : "");
		if (p.length > 5) {
			throw new Fail(404, "Not found");
		}
		switch (route) {
			case "GET apps":
				if (_pathInt(p, 2) != _app.get("app_id").getAsInt()) {
					throw new Fail(404, "Unknown app");
				}
				return _app;
			case "GET shows":
				return _showJson(_show(_pathInt(p, 2)));
			case "GET shows/episodes": {
				int showId = _int(_show(_pathInt(p, 2)), "show_id");
				User caller = _caller(exchange, false);
				JsonArray episodes = new JsonArray();
				List<JsonObject> list = new ArrayList<>();
				for (JsonObject episode : _episodes.values()) {
					if (_int(episode, "show_id") == showId) {
						list.add(episode);
					}
				}
				list.sort((a, b) -> Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong()));
				for (JsonObject episode : list) {
					episodes.add(_episodeJson(episode, caller));
				}
				JsonObject answer = new JsonObject();
				answer.add("episodes", episodes);
				return answer;
			}
			case "GET episodes":
				return _episodeJson(_episode(_pathInt(p, 2)), _caller(exchange, false));
			case "GET episodes/preroll": {
				JsonObject episode = _episode(_pathInt(p, 2));
				if (!episode.get("preroll").getAsBoolean()) {
					throw new Fail(404, "This episode has no preroll.");
				}
				return _url(_baseUrl + "/media/prerolls/" + _int(episode, "episode_id") + ".mp3");
			}
			case "GET episodes/stream": {
				JsonObject episode = _episode(_pathInt(p, 2));
				return _url(_mediaUrl(episode, _queryInt(exchange, "offset", 0)));
			}
			case "GET episodes/download": {
				JsonObject episode = _episode(_pathInt(p, 2));
				if (!episode.get("download_enabled").getAsBoolean()) {
					throw new Fail(403, "Downloads are disabled for this episode.");
				}
				_redirect(exchange, _mediaUrl(episode, 0));
				return null;
			}
			case "GET episodes/messages":
				return _messagesPage(_episode(_pathInt(p, 2)), _queryInt(exchange, "before", 0),
						_queryInt(exchange, "count", DEFAULT_PAGE));
			case "POST episodes/messages":
				return _publish(_caller(exchange, true), _episode(_pathInt(p, 2)), body);
			case "DELETE episodes/messages/*":
				return _delete(_caller(exchange, true), _episode(_pathInt(p, 2)), _pathInt(p, 4));
			case "POST episodes/like":
			case "DELETE episodes/like": {
				User caller = _caller(exchange, true);
				int episodeId = _int(_episode(_pathInt(p, 2)), "episode_id");
				Set<Integer> likes = _likes.computeIfAbsent(episodeId, k -> new HashSet<>());
				if ("POST".equals(method)) {
					likes.add(caller.id);
				} else {
					likes.remove(caller.id);
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("like", likes.contains(caller.id));
				return answer;
			}
			case "POST login":
				if (p.length == 2) {
					return _login(body);
				}
				break;
			case "GET me": {
				User caller = _caller(exchange, true);
				return _userJson(caller, exchange.getRequestHeaders().getFirst("X-Auth-Key"));
			}
			case "POST signup":
				if (p.length == 2) {
					return _signup(body);
				}
				break;
			default:
				break;
		}
		if (p.length == 3 && "POST".equals(method) && ("login".equals(p[1]) || "signup".equals(p[1]))) {
			boolean signup = "signup".equals(p[1]);
			if ("facebook".equals(p[2])) {
				return _socialLogin(_facebookAccount(body), "fb", signup);
			}
			if ("twitter".equals(p[2])) {
				return _socialLogin(_twitterAccount(body), "twitter", signup);
			}
		}
		throw new Fail(404, "Not found");
	}

	// ---- users and auth

	private JsonObject _login(JsonObject body) {
		String identity = _required(body, "identity");
		String password = _required(body, "password");
		for (User user : _users.values()) {
			if (identity.equalsIgnoreCase(user.email) && user.password != null && user.password.equals(password)) {
				return _userJson(user, _newAuthKey(user));
			}
		}
		throw new Fail(401, "The email or password you entered is incorrect.");
	}

	private JsonObject _signup(JsonObject body) {
		String fullname = _required(body, "fullname");
		String email = _required(body, "email");
		String password = _required(body, "password");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(400, "Please enter a valid email address.");
		}
		if (_userByEmail(email) != null) {
			throw new Fail(409, "An account with this email already exists.");
		}
		User user = _newUser(fullname, email);
		user.password = password;
		return _userJson(user, _newAuthKey(user));
	}

	/** Login (or sign-up) with a social account: kind "fb" or "twitter". */
	private JsonObject _socialLogin(JsonObject account, String kind, boolean signup) {
		String accountId = _string(account, "id");
		User linked = null;
		for (User user : _users.values()) {
			if (accountId.equals("fb".equals(kind) ? user.fbUserId : user.twitterUserId)) {
				linked = user;
			}
		}
		if (!signup) {
			if (linked == null) {
				throw new Fail(404, "No account is linked to this login yet.");
			}
			return _userJson(linked, _newAuthKey(linked));
		}
		String email = account.has("email") ? _string(account, "email") : null;
		if (linked != null || (email != null && _userByEmail(email) != null)) {
			throw new Fail(409, "An account is already registered for this login.");
		}
		User user = _newUser(_string(account, "name"), email);
		user.verified = true;
		if ("fb".equals(kind)) {
			user.fbUserId = accountId;
		} else {
			user.twitterUserId = accountId;
		}
		return _userJson(user, _newAuthKey(user));
	}

	private JsonObject _facebookAccount(JsonObject body) {
		String token = _required(body, "token");
		for (JsonElement account : _facebookAccounts) {
			if (token.equals(_string(account, "token"))) {
				return account.getAsJsonObject();
			}
		}
		throw new Fail(401, "The Facebook login could not be verified.");
	}

	private JsonObject _twitterAccount(JsonObject body) {
		String token = _required(body, "token");
		String secret = _required(body, "secret");
		for (JsonElement account : _twitterAccounts) {
			if (token.equals(_string(account, "token")) && secret.equals(_string(account, "secret"))) {
				return account.getAsJsonObject();
			}
		}
		throw new Fail(401, "The Twitter login could not be verified.");
	}

	private User _newUser(String fullname, String email) {
		User user = new User();
		user.id = _nextUserId++;
		user.fullname = fullname;
		user.email = email;
		_users.put(user.id, user);
		return user;
	}

	/**
	 * Each key is 20 random bytes written as 40 lowercase hex characters. Keys live only in this
	 * map with no expiry, so only reset or a new server instance forgets them.
	 */
	private String _newAuthKey(User user) {
		byte[] bytes = new byte[20];
		_random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes) {
			key.append(String.format("%02x", b));
		}
		_authKeys.put(key.toString(), user.id);
		return key.toString();
	}

	/** The user of the request's X-Auth-Key; without a known key: 401 when required, else null. */
	private User _caller(HttpExchange exchange, boolean required) {
		String key = exchange.getRequestHeaders().getFirst("X-Auth-Key");
		Integer userId = key == null ? null : _authKeys.get(key);
		if (userId == null && required) {
			throw new Fail(401, key == null ? "Please sign in first." : "Your session has expired, please sign in again.");
		}
		return userId == null ? null : _users.get(userId);
	}

	private User _user(int userId) {
		User user = _users.get(userId);
		if (user == null) {
			throw new IllegalArgumentException("Unknown user " + userId);
		}
		return user;
	}

	private User _userByEmail(String email) {
		for (User user : _users.values()) {
			if (email.equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	// ---- messages

	private JsonObject _messagesPage(JsonObject episode, int before, int count) {
		int episodeId = _int(episode, "episode_id");
		JsonArray page = new JsonArray();
		for (int i = _messages.size() - 1; i >= 0 && page.size() < count; i--) {
			Message message = _messages.get(i);
			if (message.episodeId == episodeId && (before <= 0 || message.id < before)) {
				page.add(_messageJson(message, episode));
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("messages", page);
		return answer;
	}

	private JsonObject _publish(User caller, JsonObject episode, JsonObject body) {
		if (caller.banned) {
			throw new Fail(403, "You have been banned from this chat.");
		}
		// The ban check runs first, so a banned caller's 403 leaves the flag set. The flag is
		// spent only when a message from an allowed caller reaches this point, even if that
		// message would then fail for empty text.
		if (_refuseNextMessage) {
			_refuseNextMessage = false;
			throw new Fail(503, "Try again later.");
		}
		String text = _required(body, "text").trim();
		if (text.isEmpty()) {
			throw new Fail(400, "The message is empty.");
		}
		Message message = new Message();
		message.id = _nextMessageId++;
		message.episodeId = _int(episode, "episode_id");
		message.authorId = caller.id;
		message.localId = body.has("local_id") ? _string(body, "local_id") : null;
		message.text = text;
		// Published messages take this machine's clock, while seeded messages keep the created_at
		// from the seed file.
		message.createdAt = System.currentTimeMillis();
		_messages.add(message);
		return _messageJson(message, episode);
	}

	private JsonObject _delete(User caller, JsonObject episode, int messageId) {
		for (Message message : _messages) {
			if (message.id == messageId && message.episodeId == _int(episode, "episode_id")) {
				if (caller.id != message.authorId && !_isOwner(episode, caller.id)) {
					throw new Fail(403, "You can't delete this message.");
				}
				_messages.remove(message);
				return new JsonObject();
			}
		}
		throw new Fail(404, "Unknown message");
	}

	// ---- resources as JSON

	private JsonObject _userJson(User user, String authKey) {
		JsonObject json = new JsonObject();
		json.addProperty("user_id", user.id);
		json.addProperty("fullname", user.fullname);
		json.addProperty("site_url", user.siteUrl);
		json.add("image", JsonNull.INSTANCE);
		json.addProperty("verified", user.verified);
		json.addProperty("fb_user_id", user.fbUserId);
		json.addProperty("twitter_user_id", user.twitterUserId);
		if (authKey != null) {
			json.addProperty("auth_key", authKey);
		}
		return json;
	}

	private JsonObject _showJson(JsonObject show) {
		JsonObject json = new JsonObject();
		json.add("show_id", show.get("show_id"));
		json.add("title", show.get("title"));
		json.add("description", show.get("description"));
		json.add("author", _userJson(_user(_int(show, "owner_id")), null));
		json.add("image", _image(show.get("image")));
		return json;
	}

	private JsonObject _episodeJson(JsonObject episode, User caller) {
		int episodeId = _int(episode, "episode_id");
		JsonObject show = _shows.get(_int(episode, "show_id"));
		int ownerId = episode.has("user_id") ? _int(episode, "user_id") : _int(show, "owner_id");
		Set<Integer> likes = _likes.get(episodeId);
		JsonObject json = new JsonObject();
		for (String field : Arrays.asList("episode_id", "show_id", "user_id", "title", "type", "length",
				"site_url", "download_enabled", "created_at")) {
			if (episode.has(field)) {
				json.add(field, episode.get(field));
			}
		}
		json.addProperty("author", _user(ownerId).fullname);
		json.addProperty("like", caller != null && likes != null && likes.contains(caller.id));
		json.addProperty("live", "live".equals(_string(episode, "type")));
		json.add("image", _image(episode.get("image")));
		json.add("show_image", _image(show.get("image")));
		return json;
	}

	private JsonObject _messageJson(Message message, JsonObject episode) {
		User author = _user(message.authorId);
		JsonObject json = new JsonObject();
		json.addProperty("message_id", message.id);
		json.addProperty("episode_id", message.episodeId);
		json.addProperty("local_id", message.localId);
		json.addProperty("text", message.text);
		json.addProperty("created_at", message.createdAt);
		json.addProperty("author_id", author.id);
		json.addProperty("author_fullname", author.fullname);
		json.addProperty("author_site_url", author.siteUrl);
		json.add("author_image_url", JsonNull.INSTANCE);
		json.addProperty("author_owner", _isOwner(episode, author.id));
		return json;
	}

	/** An Image of the seed, its paths made URLs of this server. */
	private JsonElement _image(JsonElement seedImage) {
		if (seedImage == null || seedImage.isJsonNull()) {
			return JsonNull.INSTANCE;
		}
		JsonObject image = new JsonObject();
		for (String size : Arrays.asList("small", "large", "original")) {
			String path = _string(seedImage, size);
			image.addProperty(size, path == null ? null : _baseUrl + path);
		}
		return image;
	}

	private boolean _isOwner(JsonObject episode, int userId) {
		return episode.has("user_id") && _int(episode, "user_id") == userId;
	}

	private String _mediaUrl(JsonObject episode, int offset) {
		return _baseUrl + "/media/episodes/" + _int(episode, "episode_id") + ".mp3?offset=" + offset;
	}

	private JsonObject _url(String url) {
		JsonObject json = new JsonObject();
		json.addProperty("url", url);
		return json;
	}

	private JsonObject _show(int showId) {
		JsonObject show = _shows.get(showId);
		if (show == null) {
			throw new Fail(404, "Unknown show");
		}
		return show;
	}

	private JsonObject _episode(int episodeId) {
		JsonObject episode = _episodes.get(episodeId);
		if (episode == null) {
			throw new Fail(404, "Unknown episode");
		}
		return episode;
	}

	// ---- small helpers

	private static int _int(JsonElement json, String field) {
		return json.getAsJsonObject().get(field).getAsInt();
	}

	private static String _string(JsonElement json, String field) {
		JsonElement value = json.getAsJsonObject().get(field);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String _required(JsonObject body, String field) {
		String value = _string(body, field);
		if (value == null || value.isEmpty()) {
			throw new Fail(400, "Missing field: " + field);
		}
		return value;
	}

	private static int _pathInt(String[] p, int index) {
		try {
			return Integer.parseInt(p[index]);
		} catch (RuntimeException e) {
			throw new Fail(404, "Not found");
		}
	}

	private static int _queryInt(HttpExchange exchange, String name, int defaultValue) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && name.equals(pair.substring(0, eq))) {
					try {
						return Integer.parseInt(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (IOException | NumberFormatException e) {
						throw new Fail(400, "Bad parameter: " + name);
					}
				}
			}
		}
		return defaultValue;
	}

	private static JsonObject _readBody(HttpExchange exchange) throws IOException {
		String text = new String(_readAll(exchange.getRequestBody()), UTF8).trim();
		if (text.isEmpty()) {
			return new JsonObject();
		}
		try {
			return new JsonParser().parse(text).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "The request body is not a JSON object.");
		}
	}

	private static byte[] _readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A small audio-like body: an ID3 tag header, then bytes derived from the path. */
	private static byte[] _audioBytes(String path) {
		// The same path always gives the same 2048 bytes: "ID3", then seven zero bytes, then
		// filler from the path's hash code plus the index.
		byte[] bytes = new byte[2048];
		System.arraycopy("ID3".getBytes(UTF8), 0, bytes, 0, 3);
		for (int i = 10; i < bytes.length; i++) {
			bytes[i] = (byte) (path.hashCode() + i);
		}
		return bytes;
	}

	private static void _redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void _send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
