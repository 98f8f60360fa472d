package com.ml.planik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own web server (ApiConnection's endpoints and the news host), on this
 * machine's loopback. It keeps what the app sends in memory: accounts (the first sync of an e-mail
 * address makes its account), plans per account with their versions, reports and crash reports.
 * Purchases and partner licences are always refused. The app is pointed at it by the system
 * properties planner.api and planner.news.
 */
public class PlannerServer {
	/** How many plans one sync answer sends down; the rest follow with "more". */
	private static final int PAGE = 20;

	private static class RemotePlan {
		long version;
		String model;
		long modified;
		boolean deleted;
	}

	private static class Account {
		final String passwordHash;
		final Map<Long, RemotePlan> plans = new TreeMap<>();

		Account(String passwordHash) {
			this.passwordHash = passwordHash;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private long nextId = 1;
	public final List<String> reports = new ArrayList<>();
	public final List<String> crashes = new ArrayList<>();
	public final List<String> passwordResets = new ArrayList<>();
	/** Video ids served by the tutorial and capture endpoints, and the news message line. */
	public final Map<String, String> videos = new HashMap<>();
	public String news;

	public PlannerServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the app at this server. */
	public PlannerServer attach() {
		String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("planner.api", root + "android/");
		System.setProperty("planner.news", root);
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		String answer;
		try {
			switch (endpoint) {
				case "sync":
					answer = sync(new JSONObject(body)).toString();
					break;
				case "email":
					answer = accounts.containsKey(body.trim()) ? "1" : "0";
					if ("1".equals(answer)) {
						passwordResets.add(body.trim());
					}
					break;
				case "report":
					reports.add(body);
					answer = "1";
					break;
				case "crash":
					crashes.add(body);
					answer = "1";
					break;
				case "purchase":
					answer = "0";
					break;
				case "partner":
					answer = "ko";
					break;
				case "tutorial":
				case "capture":
					answer = videos.getOrDefault(endpoint, "");
					break;
				case "message-play.php":
				case "message-play.png":
					answer = news == null ? "" : news;
					break;
				default:
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
			}
		} catch (JSONException e) {
			answer = "{\"status\":\"Bad request\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject sync(JSONObject request) throws JSONException {
		JSONObject response = new JSONObject();
		String email = request.getString("email");
		String pass = request.getString("pass");
		Account account = accounts.get(email);
		if (account == null) {
			account = new Account(pass);
			accounts.put(email, account);
		} else if (!account.passwordHash.equals(pass)) {
			return response.put("status", "Wrong password for " + email);
		}

		// uploads asked for in the previous answer
		JSONObject ids = new JSONObject();
		JSONObject versions = new JSONObject();
		List<Long> uploaded = new ArrayList<>();
		List<Long> created = new ArrayList<>();
		JSONArray ups = request.optJSONArray("up");
		for (int i = 0; ups != null && i < ups.length(); i++) {
			JSONObject up = ups.getJSONObject(i);
			long local = up.getLong("id");
			long idRemote = up.optLong("idr");
			uploaded.add(local);
			RemotePlan plan = account.plans.get(idRemote);
			if (plan == null) {
				plan = new RemotePlan();
				idRemote = nextId++;
				account.plans.put(idRemote, plan);
				created.add(idRemote);
				ids.put(String.valueOf(local), idRemote);
			} else if (plan.version != up.getLong("vr")) {
				// changed here as well: the next sync sends it down as a conflict
				continue;
			} else {
				plan.version = up.getLong("v");
				versions.put(String.valueOf(local), plan.version);
			}
			plan.model = up.getString("mo");
			plan.modified = up.getLong("m");
			plan.deleted = "1".equals(up.optString("del"));
		}

		// what the app holds: "id:idRemote:version:versionRemote:deleted"
		JSONArray askUp = new JSONArray();
		List<Long> down = new ArrayList<>();
		List<Long> conflicts = new ArrayList<>();
		Map<Long, Boolean> known = new HashMap<>();
		JSONArray plans = request.getJSONArray("plans");
		for (int i = 0; i < plans.length(); i++) {
			String[] fields = plans.getString(i).split(":");
			long local = Long.parseLong(fields[0]);
			long idRemote = Long.parseLong(fields[1]);
			long version = Long.parseLong(fields[2]);
			long versionRemote = Long.parseLong(fields[3]);
			known.put(idRemote, true);
			if (uploaded.contains(local)) {
				continue;
			}
			RemotePlan plan = account.plans.get(idRemote);
			if (plan == null) {
				askUp.put(local);
				continue;
			}
			if (plan.version != versionRemote) {
				// changed here; if changed there too the app keeps it as a conflict, so it is sent
				// outside the pages, which only count plans the app takes
				(version != versionRemote ? conflicts : down).add(idRemote);
			} else if (version != versionRemote) {
				askUp.put(local);
			}
		}
		if (!request.has("single")) {
			for (Map.Entry<Long, RemotePlan> entry : account.plans.entrySet()) {
				if (!known.containsKey(entry.getKey()) && !created.contains(entry.getKey()) && !entry.getValue().deleted) {
					down.add(entry.getKey());
				}
			}
		}

		JSONArray downs = new JSONArray();
		int count = down.size() + conflicts.size();
		conflicts.addAll(down.subList(0, Math.min(PAGE, down.size())));
		for (Long idRemote : conflicts) {
			RemotePlan plan = account.plans.get(idRemote);
			downs.put(idRemote + ":" + plan.version + ":" + plan.model + ":" + plan.modified / 1000 + ":" + (plan.deleted ? "1" : "0"));
		}
		return response.put("status", "OK")
				.put("more", down.size() > PAGE)
				.put("count", count)
				.put("down", downs)
				.put("up", askUp)
				.put("ids", ids)
				.put("versions", versions);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
