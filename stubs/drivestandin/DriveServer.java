// Stands in for Google Drive's server, which can't be reached here: a loopback-only HTTP server that
// answers the few Drive v2 calls the app's sync services make, keeping the files in memory.
package drivestandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer {

	private static class StoredFile {
		String id;
		String title;
		String mimeType;
		byte[] bytes;
	}

	private final HttpServer server;
	private final List<StoredFile> files = new ArrayList<StoredFile>();
	private final Map<String, StoredFile> uploads = new HashMap<String, StoredFile>();
	private int lastId;

	private DriveServer(HttpServer server) {
		this.server = server;
	}

	public static DriveServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		DriveServer drive = new DriveServer(server);
		server.createContext("/", drive::handle);
		server.start();
		return drive;
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (StoredFile f : files)
			titles.add(f.title);
		return titles;
	}

	public synchronized byte[] content(String title) {
		for (int i = files.size() - 1; i >= 0; i--)
			if (files.get(i).title.equals(title))
				return files.get(i).bytes;
		return null;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		// Any header starting with "Bearer " passes here. Google Drive answers 401 for a token it
		// did not issue.
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(ex, 401, null, null);
		} else if (method.equals("GET") && path.equals("/drive/v2/files")) {
			// Only a q of the exact form title = '...' is understood, as an exact title match.
			// Drive's query language takes other fields and operators, which this stub ignores.
			String title = param(ex, "q").replaceAll("^title = '|'$", "");
			JsonArray items = new JsonArray();
			for (StoredFile f : files)
				if (f.title.equals(title))
					items.add(json(f));
			JsonObject list = new JsonObject();
			list.addProperty("kind", "drive#fileList");
			list.add("items", items);
			sendJson(ex, 200, list);
		} else if (method.equals("POST") && path.equals("/upload/drive/v2/files") && "resumable".equals(param(ex, "uploadType"))) {
			JsonObject meta = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			StoredFile f = new StoredFile();
			f.id = "file" + (++lastId);
			f.title = meta.get("title").getAsString();
			f.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
			uploads.put(f.id, f);
			ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + f.id);
			send(ex, 200, null, null);
		} else if (method.equals("PUT") && path.equals("/upload/drive/v2/files") && uploads.containsKey(param(ex, "upload_id"))) {
			StoredFile f = uploads.remove(param(ex, "upload_id"));
			f.bytes = body(ex);
			files.add(f);
			sendJson(ex, 200, json(f));
		} else if (method.equals("DELETE") && path.startsWith("/drive/v2/files/")
				&& files.removeIf(f -> f.id.equals(path.substring("/drive/v2/files/".length())))) {
			send(ex, 204, null, null);
		} else if (method.equals("GET") && path.startsWith("/download/") && find(path.substring("/download/".length())) != null) {
			StoredFile f = find(path.substring("/download/".length()));
			send(ex, 200, f.mimeType, f.bytes);
		} else {
			send(ex, 404, null, null);
		}
	}

	private StoredFile find(String id) {
		for (StoredFile f : files)
			if (f.id.equals(id))
				return f;
		return null;
	}

	private JsonObject json(StoredFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "drive#file");
		o.addProperty("id", f.id);
		o.addProperty("title", f.title);
		o.addProperty("mimeType", f.mimeType);
		o.addProperty("downloadUrl", rootUrl() + "download/" + f.id);
		return o;
	}

	private static String param(HttpExchange ex, String name) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
