package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the project web service, which cannot be had here. A small HTTP server on the
 * JDK's com.sun.net.httpserver that answers every path the app's request classes call, in the
 * form their parsers read, and keeps its state in memory, starting from a seed file (see README).
 * Uploaded note files are written to a folder.
 *
 * Run on its own: java stubs/stub/ProjectService.java SEED [PORT] [UPLOAD_DIR]
 */
public class ProjectService {

	public static class User {
		public String email, password, apiKey, name, firstName = "", surname = "", company = "";
	}

	public static class Project {
		public String id, name, description = "", client = "", infoReq = "0";
		public boolean social;
		public final Set<String> members = new LinkedHashSet<>();
		public final Map<String, String> tags = new LinkedHashMap<>(), themes = new LinkedHashMap<>(),
				respondents = new LinkedHashMap<>();
	}

	public static class Invitation {
		public String id, token, apiKey, projectId, message;
		public boolean open = true;
	}

	public static class Event {
		public String id, projectId, apiKey;
		public Map<String, String> fields;
		public final TreeMap<Integer, byte[]> parts = new TreeMap<>();
		public Path file;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Project> projects = new LinkedHashMap<>();
	public final Map<String, Invitation> invitations = new LinkedHashMap<>();
	public final Map<String, Event> events = new LinkedHashMap<>();
	private final Path uploads;
	private int nextId = 1000;
	private HttpServer server;

	public ProjectService(Path seed, Path uploads) throws IOException {
		this.uploads = uploads;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				User u = new User();
				u.email = f[1];
				u.password = f[2];
				u.apiKey = f[3];
				u.name = f[4];
				users.put(u.apiKey, u);
			} else if (f[0].equals("project")) {
				Project p = new Project();
				p.id = f[1];
				p.name = f[2];
				p.description = f[3];
				p.client = f[4];
				p.infoReq = f[5];
				p.members.addAll(list(f[6]));
				named(p.tags, f[7]);
				named(p.themes, f[8]);
				named(p.respondents, f[9]);
				projects.put(p.id, p);
			} else if (f[0].equals("invitation")) {
				Invitation i = new Invitation();
				i.id = f[1];
				i.token = f[2];
				i.apiKey = f[3];
				i.projectId = f[4];
				i.message = f[5];
				invitations.put(i.token, i);
			}
		}
	}

	private static List<String> list(String commaList) {
		List<String> out = new ArrayList<>();
		for (String s : commaList.split(","))
			if (!s.trim().isEmpty())
				out.add(s.trim());
		return out;
	}

	/** Reads "name=id;name=id" into the map. */
	private static void named(Map<String, String> into, String field) {
		for (String pair : field.split(";"))
			if (pair.contains("="))
				into.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
	}

	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static final Pattern UPDATE = Pattern.compile("/api/projects/([^/]+)/update");
	private static final Pattern NEW_EVENT = Pattern.compile("/api/projects/([^/]+)/events/new");
	private static final Pattern PART = Pattern.compile("/api/events/([^/]+)/parts/(\\d+)");
	private static final Pattern INVITE = Pattern.compile("/api/update-invite/([^/]+)/(accept|decline)/");

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		int status;
		String answer;
		synchronized (this) {
			String[] result = route(ex, path, q, body);
			status = Integer.parseInt(result[0]);
			answer = result[1];
		}
		System.out.println("stub: " + ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static final String[] REFUSED = {"403", xml("<stat>fail</stat>")};

	private String[] route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
		if (path.equals("/api/users")) {
			String email = ex.getRequestHeaders().getFirst("email");
			for (User u : users.values())
				if (u.email.equals(email) && u.password.equals(ex.getRequestHeaders().getFirst("password")))
					return ok(200, "<user><email>" + esc(u.email) + "</email><api_key>" + esc(u.apiKey) + "</api_key></user>");
			return new String[] {"401", xml("<stat>fail</stat>")};
		}
		User user = users.get(ex.getRequestHeaders().getFirst("apiKey"));
		if (user == null)
			return new String[] {"401", xml("<stat>fail</stat>")};
		Matcher m;
		if (path.equals("/api/users/update")) {
			user.firstName = q.getOrDefault("first_name", "");
			user.surname = q.getOrDefault("last_name", "");
			user.company = q.getOrDefault("company", "");
			return ok(201, "");
		}
		if (path.equals("/api/projects")) {
			StringBuilder sb = new StringBuilder("<projects>");
			for (Project p : projects.values())
				if (p.members.contains(user.apiKey))
					sb.append("<project><id>").append(esc(p.id)).append("</id><name>").append(esc(p.name))
							.append("</name><description>").append(esc(p.description)).append("</description><client>")
							.append(esc(p.client)).append("</client><info_req>").append(p.infoReq).append("</info_req>")
							.append(group("Tags", "tag", p.tags)).append(group("Themes", "theme", p.themes))
							.append(group("Respondents", "respondent", p.respondents)).append("</project>");
			return ok(200, sb.append("</projects>").toString());
		}
		if (path.equals("/api/projects/new")) {
			Project p = new Project();
			p.id = String.valueOf(nextId++);
			p.name = q.getOrDefault("name", "");
			p.client = q.getOrDefault("client", "");
			p.description = q.getOrDefault("description", "");
			p.social = Boolean.parseBoolean(q.get("is_social"));
			for (String t : list(q.getOrDefault("tags", "")))
				p.tags.put(t, String.valueOf(nextId++));
			for (String t : list(q.getOrDefault("themes", "")))
				p.themes.put(t, String.valueOf(nextId++));
			p.members.add(user.apiKey);
			projects.put(p.id, p);
			return new String[] {"201", "{\"stat\":\"ok\",\"project\":[{\"id\":" + p.id + "}]}"};
		}
		if ((m = UPDATE.matcher(path)).matches()) {
			Project p = projects.get(m.group(1));
			if (p == null || !p.members.contains(user.apiKey))
				return REFUSED;
			p.name = q.getOrDefault("name", p.name);
			p.client = q.getOrDefault("client", p.client);
			p.description = q.getOrDefault("description", p.description);
			return ok(200, "");
		}
		if (path.equals("/api/invitations")) {
			StringBuilder sb = new StringBuilder("<invitations>");
			for (Invitation i : invitations.values())
				if (i.open && i.apiKey.equals(user.apiKey))
					sb.append("<invitation><id>").append(esc(i.id)).append("</id><invite_msg>").append(esc(i.message))
							.append("</invite_msg><invite_token>").append(esc(i.token)).append("</invite_token><project_id>")
							.append(esc(i.projectId)).append("</project_id></invitation>");
			return ok(200, sb.append("</invitations>").toString());
		}
		if ((m = INVITE.matcher(path)).matches()) {
			Invitation i = invitations.get(m.group(1));
			if (i == null || !i.open || !i.apiKey.equals(user.apiKey))
				return REFUSED;
			i.open = false;
			if (m.group(2).equals("accept") && projects.containsKey(i.projectId))
				projects.get(i.projectId).members.add(user.apiKey);
			return ok(200, "");
		}
		if ((m = NEW_EVENT.matcher(path)).matches()) {
			Project p = projects.get(m.group(1));
			if (p == null || !p.members.contains(user.apiKey))
				return REFUSED;
			Event e = new Event();
			e.id = String.valueOf(nextId++);
			e.projectId = p.id;
			e.apiKey = user.apiKey;
			e.fields = q;
			events.put(e.id, e);
			return ok(201, "<event><id>" + e.id + "</id></event>");
		}
		if ((m = PART.matcher(path)).matches()) {
			Event e = events.get(m.group(1));
			byte[] data = firstPart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (e == null || !e.apiKey.equals(user.apiKey) || data == null)
				return REFUSED;
			e.parts.put(Integer.valueOf(m.group(2)), data);
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : e.parts.values())
				joined.write(part);
			Files.createDirectories(uploads);
			e.file = uploads.resolve("event-" + e.id);
			Files.write(e.file, joined.toByteArray());
			return ok(201, "");
		}
		return new String[] {"404", xml("<stat>fail</stat>")};
	}

	private static String group(String tag, String item, Map<String, String> entries) {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		for (Map.Entry<String, String> e : entries.entrySet())
			sb.append("<").append(item).append("><name>").append(esc(e.getKey())).append("</name><id>")
					.append(esc(e.getValue())).append("</id></").append(item).append(">");
		return sb.append("</").append(tag).append(">").toString();
	}

	/** The content of the first part of a multipart/form-data body, or null. */
	static byte[] firstPart(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("boundary="))
			return null;
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, headerEnd, 0);
		if (start < 0)
			return null;
		start += headerEnd.length;
		int end = indexOf(body, partEnd, start);
		return end < 0 ? null : Arrays.copyOfRange(body, start, end);
	}

	private static int indexOf(byte[] data, byte[] sought, int from) {
		outer:
		for (int i = from; i <= data.length - sought.length; i++) {
			for (int j = 0; j < sought.length; j++)
				if (data[i + j] != sought[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
		return q;
	}

	private static String[] ok(int status, String content) {
		return new String[] {String.valueOf(status), xml("<stat>ok</stat>" + content)};
	}

	private static String xml(String content) {
		return "<?xml version=\"1.0\"?><response>" + content + "</response>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		Path uploads = Paths.get(args.length > 2 ? args[2] : "uploads");
		ProjectService service = new ProjectService(Paths.get(args[0]), uploads);
		int port = service.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("stub: serving http://127.0.0.1:" + port + ", uploads in " + uploads.toAbsolutePath());
	}
}
