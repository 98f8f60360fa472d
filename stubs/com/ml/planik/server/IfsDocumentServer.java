package com.ml.planik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ERP document server that IfsDocumentApi talks to (its root comes from the
 * intent), on this machine's loopback. It keeps in memory the documents it is sent: created by
 * CreateDocument, their files uploaded by PATCH to the address GetDocumentUrl gives and served by
 * GET FileData, linked to a drawing by ConnectObject; GetProjectDocument names the last .fpb
 * document linked to the drawing. Measurement batches are kept as sent.
 */
public class IfsDocumentServer {
	private static final String ROOT = "/int/ifsapplications/projection/v1/";
	private static final Pattern KEYS = Pattern.compile("(\\w+)='([^']*)'");

	public static class Document {
		public final JSONObject keys;
		public String fileName;
		public byte[] data;

		Document(JSONObject keys) {
			this.keys = keys;
		}
	}

	private final HttpServer server;
	private int nextNo = 1;
	/** Documents by their key "class/no/sheet/rev". */
	public final Map<String, Document> documents = new LinkedHashMap<>();
	public final Map<String, List<Document>> drawings = new HashMap<>();
	public final List<String> measurements = new ArrayList<>();

	public IfsDocumentServer() throws IOException {
		allowPatch();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The root address the intent carries. */
	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String key(JSONObject doc) {
		return doc.optString("DocClass") + "/" + doc.optString("DocNo") + "/" + doc.optString("DocSheet") + "/" + doc.optString("DocRev");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().replace("%27", "'");
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer = new byte[0];
		int status = 200;
		try {
			JSONObject request = method.equals("POST") && path.contains("CreateAndImportDocument") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
			if (path.startsWith(ROOT + "WorkOrderDrawingHandling.svc/GetProjectDocument")) {
				JSONObject result = new JSONObject().put("DocNo", JSONObject.NULL);
				for (Document doc : drawings.getOrDefault(keys(path).get("DrawingId"), new ArrayList<>())) {
					if (doc.fileName != null && doc.fileName.endsWith(".fpb")) {
						result = doc.keys;
					}
				}
				answer = result.toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/FileData")) {
				Document doc = documents.get(key(new JSONObject(keys(path))));
				if (doc == null) {
					status = 404;
				} else if (method.equals("PATCH")) {
					String disposition = exchange.getRequestHeaders().getFirst("X-IFS-Content-Disposition");
					doc.fileName = new String(Base64.getDecoder().decode(disposition.substring("filename=".length())), StandardCharsets.UTF_8);
					doc.data = body;
				} else {
					answer = doc.data;
				}
			} else if (path.endsWith("/CreateDocument")) {
				JSONObject keys = new JSONObject().put("DocClass", request.getString("DocClass")).put("DocNo", String.valueOf(nextNo++))
						.put("DocSheet", "1").put("DocRev", "A1");
				documents.put(key(keys), new Document(keys));
				answer = keys.toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/GetDocumentUrl")) {
				String issue = "DocClass='" + request.getString("DocClass") + "',DocNo='" + request.getString("DocNo") + "',DocSheet='"
						+ request.getString("DocSheet") + "',DocRev='" + request.getString("DocRev") + "'";
				String url = ROOT + "DocumentHome.svc/DocIssueSet(" + issue + ")/EdmFileReferenceArray(" + issue + ",DocType='ORIGINAL',FileNo=1)/FileData";
				answer = new JSONObject().put("value", url).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/ConnectObject")) {
				String drawing = request.getString("KeyRef").replaceAll("^OBJKEY=|\\^$", "");
				drawings.computeIfAbsent(drawing, d -> new ArrayList<>()).add(documents.get(key(request)));
				answer = new JSONObject().put("value", drawing).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("CustomProjectionCMeasurements.svc/$batch")) {
				// A batch body is only stored, and the answer is empty; an OData $batch response
				// carries one answer for each request in the batch.
				measurements.add(new String(body, StandardCharsets.UTF_8));
			} else {
				status = 404;
			}
		} catch (JSONException e) {
			status = 400;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Map<String, String> keys(String path) {
		Map<String, String> keys = new HashMap<>();
		for (Matcher m = KEYS.matcher(path); m.find(); ) {
			keys.put(m.group(1), m.group(2));
		}
		return keys;
	}

	/**
	 * The app uploads with PATCH, which Android's HTTP client sends; the JVM's that runs the app
	 * here refuses the method name, so it is added to the names it accepts.
	 */
	private static void allowPatch() {
		try {
			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
			Field methods = HttpURLConnection.class.getDeclaredField("methods");
			Object base = unsafe.staticFieldBase(methods);
			long offset = unsafe.staticFieldOffset(methods);
			String[] names = (String[]) unsafe.getObject(base, offset);
			if (!Arrays.asList(names).contains("PATCH")) {
				String[] more = Arrays.copyOf(names, names.length + 1);
				more[names.length] = "PATCH";
				unsafe.putObject(base, offset, more);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
