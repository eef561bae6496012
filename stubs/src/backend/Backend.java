// Stand-in for the app's backend (not served): a loopback HTTP server on the address api.baseUrl names, that keeps users,
// sessions, documents, images, comments, likes, follows, realms, tags, categories, POIs, lotteries with participations,
// notifications and devices in memory, starts from stubs/seed.json and answers every call the app makes from that
// state. It also answers the Plista recommendation endpoint (items built from its documents), serves the images it
// hands out and mounts the ad server stand-in at /adserver.
package backend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Backend implements HttpHandler {

	private static final String SEED = "stubs/seed.json";
	/** The app's settings: they name the address this server listens on and the Plista widget it serves. */
	private static final Properties SETTINGS = new Properties();
	static {
		try (Reader in = new InputStreamReader(new FileInputStream("src/main/assets/pulsschlag.properties"), StandardCharsets.UTF_8)) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read src/main/assets/pulsschlag.properties", e);
		}
	}
	public static final String PLISTA_DOMAIN = SETTINGS.getProperty("plista.domainId"), PLISTA_KEY = SETTINGS.getProperty("plista.apiKey"),
			PLISTA_WIDGET = SETTINGS.getProperty("plista.widget");
	public static final long SESSION_SECONDS = 3600, UPLOAD_TOKEN_SECONDS = 600;

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static final Pattern API = Pattern.compile("/(rt-[a-z]+)(?:/(rs-[a-z]+))?(?:/ri-([0-9]+))?\\.json");
	private static final Pattern IMG = Pattern.compile("/img/([0-9]+)/(small|medium|large)");
	private static final Pattern PLISTA = Pattern.compile("/plista/([^/]+)/([^/]+)\\.json");
	private static final Pattern PAGE = Pattern.compile("/beitrag/([0-9]+)");
	private static Backend instance;

	// State (public for tests to read)
	public final Map<Long, User> users = new LinkedHashMap<>();
	public final List<FacebookAccount> facebookAccounts = new ArrayList<>();
	public final Map<Long, Realm> realms = new LinkedHashMap<>();
	public final List<Tag> tags = new ArrayList<>();
	public final Map<Long, Category> categories = new LinkedHashMap<>();
	public final Map<Long, Poi> pois = new LinkedHashMap<>();
	public final Map<Long, Image> images = new LinkedHashMap<>();
	public final Map<Long, Document> documents = new LinkedHashMap<>();
	public final List<Participation> participations = new ArrayList<>();
	public final List<Notification> notifications = new ArrayList<>();
	public final Map<String, Device> devices = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<String, Session> uploadTokens = new LinkedHashMap<>();
	public final List<Map<String, String>> plistaClicks = new ArrayList<>();
	public final String baseUrl = SETTINGS.getProperty("api.baseUrl");

	private final Map<String, byte[]> pngCache = new HashMap<>();
	private HttpServer server;
	private ExecutorService executor;
	private long nextId;

	// ---- entities (seed.json uses these field names) ----
	public static class User { public long id; public String name, email, password, facebookId, info; public boolean male, active = true, termsAccepted = true; public Long realmId, avatarId; public Set<Long> following = new LinkedHashSet<>(); }
	public static class FacebookAccount { public String id, name; }
	public static class Realm { public long id; public String name, normalizedName, normalizedState, normalizedRegion; public double lat, lng; }
	public static class Tag { public String name, normalized; }
	public static class Category { public long id; public String name; }
	public static class Poi { public long id; public String name, street, zipcode, city, countryCode, tag; public double lat, lng; public Long realmId; }
	public static class Comment { public long id, authorId, ago, created; public String text; }
	public static class Image { public long id, authorId, ago, created; public String title, copyright, color; public boolean commentsAllowed = true; public List<Long> likes = new ArrayList<>(); public List<Comment> comments = new ArrayList<>(); public byte[] data; }
	public static class Event { public long startIn, start; public boolean allDay; }
	public static class Answer { public long id; public String answer; }
	public static class Lottery { public String type, terms, question, tag; public long startAgo, endIn, start, end; public boolean requiresAddress, requiresBirthdate, requiresTerms; public List<Answer> answers = new ArrayList<>(); }
	public static class Document { public long id, authorId, ago, created; public Long realmId, categoryId, poiId; public String title, text, subline, teaser; public boolean commentsAllowed = true, snapshot, sponsored; public int visits; public List<String> tags = new ArrayList<>(); public List<Long> imageIds = new ArrayList<>(), likes = new ArrayList<>(); public List<Comment> comments = new ArrayList<>(); public Event event; public Lottery lottery; }
	public static class Participation { public long documentId, userId, created; public Map<String, String> fields = new LinkedHashMap<>(); }
	public static class Notification { public long id, userId, actorId, ago, created; public String type, comment; public Long documentId, imageId; public boolean read; }
	public static class Device { public String token; public long userId; public Map<String, String> params = new LinkedHashMap<>(); }
	public static class Session { public long userId, expires; public Session() { } public Session(long userId, long expires) { this.userId = userId; this.expires = expires; } }
	public static class Seed { public List<User> users = new ArrayList<>(); public List<FacebookAccount> facebookAccounts = new ArrayList<>(); public List<Realm> realms = new ArrayList<>(); public List<Tag> tags = new ArrayList<>(); public List<Category> categories = new ArrayList<>(); public List<Poi> pois = new ArrayList<>(); public List<Image> images = new ArrayList<>(); public List<Document> documents = new ArrayList<>(); public List<Notification> notifications = new ArrayList<>(); }

	private static class HttpError extends RuntimeException {
		final int status;
		HttpError(int status, String body) { super(body); this.status = status; }
	}

	private static class Raw {
		final String type; final byte[] data;
		Raw(String type, byte[] data) { this.type = type; this.data = data; }
	}

	private static class Req {
		String method, path;
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		JsonNode filter;
		String p(String key) { return p.containsKey(key) ? p.get(key).trim() : ""; }
	}

	// ---- life cycle ----
	public static synchronized Backend start() {
		if (instance == null) {
			Backend b = new Backend();
			b.reset();
			try {
				URI address = URI.create(b.baseUrl);
				b.server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
			} catch (IOException e) {
				throw new IllegalStateException("Backend cannot listen on " + b.baseUrl, e);
			}
			b.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
			b.server.setExecutor(b.executor);
			b.server.createContext("/", b);
			b.server.createContext("/adserver", new AdHandler());
			b.server.start();
			instance = b;
		}
		return instance;
	}

	public void stop() {
		synchronized (Backend.class) {
			server.stop(0);
			executor.shutdownNow();
			if (instance == this) instance = null;
		}
	}

	/** Reloads the seed: all state made since is dropped (sessions too). */
	public synchronized void reset() {
		Seed s;
		try {
			s = MAPPER.readValue(new File(SEED), Seed.class);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read seed " + new File(SEED).getAbsolutePath(), e);
		}
		for (Map<?, ?> m : List.of(users, realms, categories, pois, images, documents, devices, sessions, uploadTokens, pngCache)) m.clear();
		for (List<?> l : List.of(facebookAccounts, tags, participations, notifications, plistaClicks)) l.clear();
		long now = now(), max = 0;
		facebookAccounts.addAll(s.facebookAccounts);
		tags.addAll(s.tags);
		for (User u : s.users) { users.put(u.id, u); max = Math.max(max, u.id); }
		for (Realm r : s.realms) { realms.put(r.id, r); max = Math.max(max, r.id); }
		for (Category c : s.categories) { categories.put(c.id, c); max = Math.max(max, c.id); }
		for (Poi p : s.pois) { pois.put(p.id, p); max = Math.max(max, p.id); }
		for (Image i : s.images) {
			i.created = now - i.ago;
			for (Comment c : i.comments) { c.created = now - c.ago; max = Math.max(max, c.id); }
			images.put(i.id, i);
			max = Math.max(max, i.id);
		}
		for (Document d : s.documents) {
			d.created = now - d.ago;
			for (Comment c : d.comments) { c.created = now - c.ago; max = Math.max(max, c.id); }
			if (d.event != null) d.event.start = now + d.event.startIn;
			if (d.lottery != null) { d.lottery.start = now - d.lottery.startAgo; d.lottery.end = now + d.lottery.endIn; }
			documents.put(d.id, d);
			max = Math.max(max, d.id);
		}
		for (Notification n : s.notifications) { n.created = now - n.ago; notifications.add(n); max = Math.max(max, n.id); }
		nextId = Math.max(1000, max + 1);
	}

	// ---- HTTP ----
	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Req r = parse(ex);
			Object result;
			synchronized (this) {
				result = route(ex, r);
			}
			if (result instanceof Raw) {
				type = ((Raw) result).type;
				out = ((Raw) result).data;
			} else {
				out = MAPPER.writeValueAsBytes(result);
			}
		} catch (HttpError e) {
			status = e.status;
			type = "text/plain; charset=utf-8";
			out = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain; charset=utf-8";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) ex.getResponseBody().write(out);
		ex.close();
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		decodeForm(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			parseMultipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else if (body.length > 0) {
			decodeForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
		r.filter = MAPPER.readTree(r.p.getOrDefault("filter", "{}"));
		return r;
	}

	static void decodeForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Multipart bodies are split as ISO-8859-1 text, which keeps every byte of the file parts. */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			if (part.startsWith("--")) break;
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			if (headers.contains("filename=")) {
				r.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				r.p.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private Object route(HttpExchange ex, Req r) {
		Matcher m;
		if ((m = IMG.matcher(r.path)).matches()) return imageBytes(Long.parseLong(m.group(1)), m.group(2));
		if ((m = PAGE.matcher(r.path)).matches()) return page(doc(Long.parseLong(m.group(1))));
		if ((m = PLISTA.matcher(r.path)).matches()) return plista(ex, r, m.group(1), m.group(2));
		if (r.path.equals("/plista/track")) return plistaTrack(ex, r);
		m = API.matcher(r.path);
		if (!m.matches()) throw new HttpError(404, "not found");
		String key = r.method + " " + m.group(1) + (m.group(2) == null ? "" : "/" + m.group(2));
		long id = m.group(3) == null ? -1 : Long.parseLong(m.group(3));
		switch (key) {
			case "GET rt-env/rs-auth": return login(r);
			case "GET rt-env/rs-authfb": return loginFacebook(r);
			case "POST rt-env/rs-registerfb": return registerFacebook(r);
			case "GET rt-realms": return realms(r);
			case "POST rt-image": return upload(r);
		}
		User me = me(r);
		switch (key) {
			case "GET rt-me": return userJson(me, me);
			case "POST rt-me/rs-device": return registerDevice(r, me);
			case "DELETE rt-me/rs-device": {
				Device d = devices.get(r.p("device_token"));
				if (d != null && d.userId == me.id) devices.remove(d.token);
				return ok();
			}
			case "GET rt-env/rs-uploadtoken": {
				String token = newToken();
				uploadTokens.put(token, new Session(me.id, now() + UPLOAD_TOKEN_SECONDS));
				return obj("token", token);
			}
			// feeds
			case "GET rt-me/rs-feed": return docs(r, me, d -> d.authorId == me.id || me.following.contains(d.authorId));
			case "GET rt-user/rs-documents": { User u = user(id); return docs(r, me, d -> d.authorId == u.id); }
			case "GET rt-me/rs-lotteries": return docs(r, me, d -> d.lottery != null && inRealm(d, r));
			case "GET rt-documents": return documents(r, me);
			// details
			case "GET rt-document": { Document d = doc(id); d.visits++; return docJson(d, me); }
			case "GET rt-document/rs-images": {
				Document d = documents.get(id);
				return d == null ? List.of() : page(d.imageIds, r).stream().map(i -> imageJson(images.get(i), me)).collect(Collectors.toList());
			}
			case "GET rt-document/rs-likes": return usersJson(page(doc(id).likes, r), me);
			case "GET rt-image": return imageJson(image(id), me);
			case "GET rt-image/rs-likes": return usersJson(page(image(id).likes, r), me);
			case "GET rt-user": return userJson(user(id), me);
			case "GET rt-user/rs-follower": { user(id); return usersJson(page(followers(id), r), me); }
			case "GET rt-user/rs-followed": return usersJson(page(new ArrayList<>(user(id).following), r), me);
			// lookups
			case "GET rt-tags": return tags(r);
			case "GET rt-pois": return pois(r);
			case "POST rt-poi": return createPoi(r);
			case "GET rt-categories": return categories.values().stream().map(this::categoryJson).collect(Collectors.toList());
			// social actions
			case "POST rt-document/rs-like": case "DELETE rt-document/rs-like": {
				Document d = doc(id);
				if (like(d.likes, me, r.method.equals("POST"))) notify(d.authorId, me, "like-document", d.id, null, null);
				return ok();
			}
			case "POST rt-image/rs-like": case "DELETE rt-image/rs-like": {
				Image i = image(id);
				if (like(i.likes, me, r.method.equals("POST"))) notify(i.authorId, me, "like-image", docIdOf(i), i.id, null);
				return ok();
			}
			case "POST rt-me/rs-follow": case "DELETE rt-me/rs-follow": {
				User u = user(id);
				if (u.id == me.id) throw new HttpError(400, "cannot follow yourself");
				if (r.method.equals("DELETE")) me.following.remove(u.id);
				else if (me.following.add(u.id)) notify(u.id, me, "follow-in", null, null, null);
				return ok();
			}
			case "POST rt-document/rs-comment": {
				Document d = doc(id);
				Comment c = comment(d.commentsAllowed, d.comments, me, r);
				notify(d.authorId, me, "comment-document", d.id, null, c.text);
				return commentJson(c, me);
			}
			case "POST rt-image/rs-comment": {
				Image i = image(id);
				Comment c = comment(i.commentsAllowed, i.comments, me, r);
				notify(i.authorId, me, "comment-image", docIdOf(i), i.id, c.text);
				return commentJson(c, me);
			}
			// content
			case "POST rt-document": return postDocument(r, me);
			case "POST rt-document/rs-participation": return participate(doc(id), r, me);
			// notifications
			case "GET rt-me/rs-notifications": return notifications(r, me);
			case "GET rt-me/rs-unreadnotificationcount":
				return obj("count", (int) notifications.stream().filter(n -> n.userId == me.id && !n.read).count());
		}
		throw new HttpError(404, "not found");
	}

	// ---- auth ----
	private Object login(Req r) {
		String password;
		try {
			password = new String(Base64.getDecoder().decode(r.p("password")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			password = null;
		}
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(r.p("email")) && u.password != null && u.password.equals(password)) {
				return newSession(u, r);
			}
		}
		return loginError(1100, "Wrong e-mail or password");
	}

	private FacebookAccount facebookAccount(Req r) {
		String token = r.p("fbtoken");
		for (FacebookAccount a : facebookAccounts) {
			if (token.equals("fbtoken-" + a.id)) return a;
		}
		return null;
	}

	private Object loginFacebook(Req r) {
		FacebookAccount a = facebookAccount(r);
		if (a == null) return loginError(1000, "Invalid Facebook token");
		for (User u : users.values()) {
			if (a.id.equals(u.facebookId)) return newSession(u, r);
		}
		return loginError(1003, "User not found");
	}

	private Object registerFacebook(Req r) {
		FacebookAccount a = facebookAccount(r);
		if (a == null) return loginError(1000, "Invalid Facebook token");
		for (User u : users.values()) {
			if (a.id.equals(u.facebookId)) return loginError(1004, "User record found");
		}
		Realm realm = r.p("realm").matches("[0-9]+") ? realms.get(Long.parseLong(r.p("realm"))) : null;
		String gender = r.p("gender");
		if (realm == null || !(gender.equals("male") || gender.equals("female"))) return loginError(1005, "Insufficient data");
		if (r.p("confirm_tos").equals("0")) return loginError(1102, "Terms not accepted");
		User u = new User();
		u.id = nextId++;
		u.name = a.name;
		u.facebookId = a.id;
		u.male = gender.equals("male");
		u.realmId = realm.id;
		users.put(u.id, u);
		return newSession(u, r);
	}

	private Object newSession(User u, Req r) {
		if (!u.active) return loginError(1101, "User not active");
		String confirm = r.p.get("confirm_tos");
		if ("1".equals(confirm)) u.termsAccepted = true;
		else if ("0".equals(confirm) || !u.termsAccepted) return loginError(1102, "Terms not accepted");
		String token = newToken();
		sessions.put(token, new Session(u.id, now() + SESSION_SECONDS));
		return obj("success", true, "token", token);
	}

	private static Map<String, Object> loginError(int code, String message) {
		return obj("success", false, "error_code", code, "error", message);
	}

	private User me(Req r) {
		String stk = r.p("stk");
		if (stk.isEmpty()) throw new HttpError(403, "authentication required");
		Session s = sessions.get(stk);
		if (s == null || s.expires <= now() || !users.containsKey(s.userId)) throw new HttpError(403, "token expired");
		return users.get(s.userId);
	}

	private Object registerDevice(Req r, User me) {
		if (r.p("device_token").isEmpty()) throw new HttpError(400, "device_token missing");
		Device d = new Device();
		d.token = r.p("device_token");
		d.userId = me.id;
		d.params.putAll(r.p);
		d.params.remove("stk");
		d.params.remove("ak");
		devices.put(d.token, d);
		return ok();
	}

	// ---- lists ----
	private List<Map<String, Object>> docs(Req r, User me, Predicate<Document> which) {
		List<Document> l = documents.values().stream().filter(which).sorted(NEWEST).collect(Collectors.toList());
		return page(l, r).stream().map(d -> docJson(d, me)).collect(Collectors.toList());
	}

	private static final Comparator<Document> NEWEST = Comparator.comparingLong((Document d) -> d.created).thenComparingLong(d -> d.id).reversed();

	private Object documents(Req r, User me) {
		if (r.filter.has("by_tag")) {
			String tag = normalize(r.filter.get("by_tag").asText());
			return docs(r, me, d -> d.tags.contains(tag) || (d.poiId != null && pois.containsKey(d.poiId) && tag.equals(pois.get(d.poiId).tag)));
		}
		String sort = r.filter.path("sort_by").asText("date");
		Comparator<Document> order = sort.equals("visits") ? Comparator.comparingInt((Document d) -> -d.visits).thenComparing(NEWEST)
				: sort.equals("comments") ? Comparator.comparingInt((Document d) -> -d.comments.size()).thenComparing(NEWEST) : NEWEST;
		List<Document> l = documents.values().stream().filter(d -> inRealm(d, r)).sorted(order).collect(Collectors.toList());
		return page(l, r).stream().map(d -> docJson(d, me)).collect(Collectors.toList());
	}

	private boolean inRealm(Document d, Req r) {
		JsonNode realm = r.filter.get("by_realm");
		if (realm == null) return true;
		for (JsonNode n : realm) {
			if (d.realmId != null && n.asText().equals(String.valueOf(d.realmId))) return true;
		}
		return false;
	}

	private static <T> List<T> page(List<T> l, Req r) {
		int offset = Math.max(0, r.filter.path("offset").asInt(0));
		int limit = r.filter.has("limit") ? Math.max(0, r.filter.get("limit").asInt()) : Integer.MAX_VALUE;
		if (offset >= l.size()) return new ArrayList<>();
		return new ArrayList<>(l.subList(offset, (int) Math.min(l.size(), (long) offset + limit)));
	}

	private List<Long> followers(long userId) {
		return users.values().stream().filter(u -> u.following.contains(userId)).map(u -> u.id).collect(Collectors.toList());
	}

	private Object realms(Req r) {
		List<Realm> l = new ArrayList<>(realms.values());
		if (r.filter.has("by_name_search")) {
			String q = r.filter.get("by_name_search").asText().toLowerCase(Locale.ROOT);
			l.removeIf(x -> !x.name.toLowerCase(Locale.ROOT).contains(q));
			l.sort(Comparator.comparing((Realm x) -> x.name));
		}
		double[] at = coord(r);
		if (at != null) l.sort(Comparator.comparingDouble((Realm x) -> km(at[0], at[1], x.lat, x.lng)));
		return page(l, r).stream().map(this::realmJson).collect(Collectors.toList());
	}

	private Object tags(Req r) {
		String q = r.filter.path("by_name_search").asText("").toLowerCase(Locale.ROOT);
		return tags.stream().filter(t -> t.name.toLowerCase(Locale.ROOT).contains(q) || t.normalized.contains(normalize(q)))
				.sorted(Comparator.comparing((Tag t) -> t.name.toLowerCase(Locale.ROOT))).map(t -> obj("name", t.name, "normalized", t.normalized))
				.collect(Collectors.toList());
	}

	private Object pois(Req r) {
		List<Poi> l = new ArrayList<>(pois.values());
		double[] at = coord(r);
		if (at != null) {
			if (r.filter.has("max_distance")) l.removeIf(p -> km(at[0], at[1], p.lat, p.lng) > r.filter.get("max_distance").asDouble());
			l.sort(Comparator.comparingDouble((Poi p) -> km(at[0], at[1], p.lat, p.lng)));
		}
		return page(l, r).stream().map(this::poiJson).collect(Collectors.toList());
	}

	private Object createPoi(Req r) {
		if (r.p("name").isEmpty() || r.p("city").isEmpty()) throw new HttpError(400, "name and city required");
		Poi p = new Poi();
		p.id = nextId++;
		p.name = r.p("name");
		p.street = r.p("street");
		p.zipcode = r.p("zipcode");
		p.city = r.p("city");
		p.countryCode = r.p("country_code");
		try {
			p.lat = Double.parseDouble(r.p("lat"));
			p.lng = Double.parseDouble(r.p("lng"));
		} catch (NumberFormatException e) {
			throw new HttpError(400, "lat and lng required");
		}
		p.tag = normalize(p.name);
		p.realmId = realms.values().stream().min(Comparator.comparingDouble((Realm x) -> km(p.lat, p.lng, x.lat, x.lng))).map(x -> x.id).orElse(null);
		pois.put(p.id, p);
		return poiJson(p);
	}

	private Object notifications(Req r, User me) {
		String type = r.filter.path("by_notification_type").asText("");
		List<Notification> l = notifications.stream()
				.filter(n -> n.userId == me.id && (type.equals("unread") ? !n.read : !type.equals("read") || n.read))
				.sorted(Comparator.comparingLong((Notification n) -> n.created).thenComparingLong(n -> n.id).reversed())
				.collect(Collectors.toList());
		List<Notification> served = page(l, r);
		List<Map<String, Object>> out = served.stream().map(n -> notificationJson(n, me)).collect(Collectors.toList());
		if (type.equals("unread")) served.forEach(n -> n.read = true);
		return out;
	}

	// ---- actions ----
	private static boolean like(List<Long> likes, User me, boolean like) {
		if (!like) {
			likes.remove(me.id);
			return false;
		}
		if (likes.contains(me.id)) return false;
		likes.add(0, me.id);
		return true;
	}

	private Comment comment(boolean allowed, List<Comment> comments, User me, Req r) {
		if (!allowed) throw new HttpError(400, "comments not allowed");
		if (r.p("text").isEmpty()) throw new HttpError(400, "text required");
		Comment c = new Comment();
		c.id = nextId++;
		c.authorId = me.id;
		c.text = r.p("text");
		c.created = now();
		comments.add(c);
		return c;
	}

	private void notify(long recipient, User actor, String type, Long documentId, Long imageId, String comment) {
		if (recipient == actor.id) return;
		Notification n = new Notification();
		n.id = nextId++;
		n.userId = recipient;
		n.actorId = actor.id;
		n.type = type;
		n.documentId = documentId;
		n.imageId = imageId;
		n.comment = comment;
		n.created = now();
		notifications.add(n);
	}

	private Object upload(Req r) {
		Session s = uploadTokens.remove(r.p("utk"));
		if (s == null || s.expires <= now() || !users.containsKey(s.userId)) throw new HttpError(403, "token expired");
		byte[] data = r.files.get("upload");
		if (data == null || data.length == 0) throw new HttpError(400, "upload missing");
		Image i = new Image();
		i.id = nextId++;
		i.authorId = s.userId;
		i.title = r.p.get("title");
		i.copyright = r.p.get("copyright");
		i.created = now();
		i.data = data;
		images.put(i.id, i);
		return obj("id", i.id);
	}

	private Object postDocument(Req r, User me) {
		Category category = r.p("category").matches("[0-9]+") ? categories.get(Long.parseLong(r.p("category"))) : null;
		if (category == null) throw new HttpError(400, "unknown category");
		if (r.p("title").isEmpty()) throw new HttpError(400, "title required");
		List<Long> imageIds = new ArrayList<>();
		for (String s : r.p("images").split(";")) {
			if (s.isEmpty()) continue;
			Image i = s.matches("[0-9]+") ? images.get(Long.parseLong(s)) : null;
			if (i == null || i.authorId != me.id) throw new HttpError(400, "unknown image " + s);
			imageIds.add(i.id);
		}
		if (r.p("text").isEmpty() && imageIds.size() != 1) throw new HttpError(400, "text required");
		Poi poi = null;
		if (!r.p("poi").isEmpty()) {
			poi = r.p("poi").matches("[0-9]+") ? pois.get(Long.parseLong(r.p("poi"))) : null;
			if (poi == null) throw new HttpError(400, "unknown poi");
		}
		Document d = new Document();
		d.id = nextId++;
		d.authorId = me.id;
		d.created = now();
		d.title = r.p("title");
		d.text = r.p("text");
		d.categoryId = category.id;
		d.poiId = poi == null ? null : poi.id;
		d.realmId = poi != null && poi.realmId != null ? poi.realmId : me.realmId;
		d.imageIds = imageIds;
		d.snapshot = d.text.isEmpty() && imageIds.size() == 1;
		for (String name : r.p("tags").split(";")) {
			String normalized = normalize(name);
			if (normalized.isEmpty() || d.tags.contains(normalized)) continue;
			if (tags.stream().noneMatch(t -> t.normalized.equals(normalized))) {
				Tag t = new Tag();
				t.name = name.trim();
				t.normalized = normalized;
				tags.add(t);
			}
			d.tags.add(normalized);
		}
		documents.put(d.id, d);
		// A post carrying the tag of a running TAG lottery takes part in it.
		for (Document l : documents.values()) {
			if (l.lottery != null && "tag".equals(l.lottery.type) && running(l.lottery) && d.tags.contains(normalize(l.lottery.tag))
					&& participations.stream().noneMatch(p -> p.documentId == l.id && p.userId == me.id)) {
				Participation p = new Participation();
				p.documentId = l.id;
				p.userId = me.id;
				p.created = now();
				p.fields.put("document", String.valueOf(d.id));
				participations.add(p);
			}
		}
		return obj("success", true, "id", d.id, "portal_url", docUrl(d));
	}

	private Object participate(Document d, Req r, User me) {
		Lottery l = d.lottery;
		if (l == null) throw new HttpError(400, "no lottery");
		if (!running(l)) throw new HttpError(400, "lottery not running");
		if (participations.stream().anyMatch(p -> p.documentId == d.id && p.userId == me.id)) throw new HttpError(409, "already participated");
		if (l.requiresAddress && (r.p("street").isEmpty() || r.p("city").isEmpty() || r.p("zipcode").isEmpty())) throw new HttpError(400, "address required");
		if (l.requiresBirthdate && !r.p("birthdate").matches("-?[0-9]+")) throw new HttpError(400, "birthdate required");
		if ("question".equals(l.type) && l.answers.stream().noneMatch(a -> String.valueOf(a.id).equals(r.p("answer")))) throw new HttpError(400, "answer required");
		if ("media".equals(l.type)) {
			Image i = r.p("image").matches("[0-9]+") ? images.get(Long.parseLong(r.p("image"))) : null;
			if (i == null || i.authorId != me.id) throw new HttpError(400, "image required");
			d.imageIds.add(0, i.id);
		}
		Participation p = new Participation();
		p.documentId = d.id;
		p.userId = me.id;
		p.created = now();
		p.fields.putAll(r.p);
		p.fields.remove("stk");
		p.fields.remove("ak");
		participations.add(p);
		return ok();
	}

	private static boolean running(Lottery l) {
		return now() >= l.start && now() <= l.end;
	}

	// ---- Plista ----
	private void checkPlistaAuth(HttpExchange ex) {
		String expected = "Basic " + Base64.getEncoder().encodeToString((PLISTA_DOMAIN + ":" + PLISTA_KEY).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new HttpError(401, "unauthorized");
	}

	private Object plista(HttpExchange ex, Req r, String domain, String widget) {
		checkPlistaAuth(ex);
		if (!domain.equals(PLISTA_DOMAIN) || !widget.equals(PLISTA_WIDGET)) throw new HttpError(404, "unknown widget");
		int count = Integer.parseInt(r.p.getOrDefault("count", "4")), adCount = Integer.parseInt(r.p.getOrDefault("adcount", "0"));
		Document source = r.p("objectid").matches("[0-9]+") ? documents.get(Long.parseLong(r.p("objectid"))) : null;
		List<Document> others = documents.values().stream().filter(d -> d != source).sorted(NEWEST).collect(Collectors.toList());
		// Recommendations: related first (shared tags, then same realm), newest first among equals.
		List<Document> recommended = others.stream().filter(d -> !d.sponsored)
				.sorted(Comparator.comparingInt((Document d) -> -related(source, d))).limit(count).collect(Collectors.toList());
		List<Document> ads = others.stream().filter(d -> !recommended.contains(d))
				.sorted(Comparator.comparingInt((Document d) -> d.sponsored ? 0 : 1)).limit(adCount).collect(Collectors.toList());
		List<Map<String, Object>> out = new ArrayList<>();
		for (Document d : recommended) out.add(plistaItem(d, false, r.p("clientid")));
		for (Document d : ads) out.add(plistaItem(d, true, r.p("clientid")));
		return out;
	}

	private static int related(Document source, Document d) {
		if (source == null) return 0;
		int score = 0;
		for (String t : d.tags) if (source.tags.contains(t)) score += 2;
		if (source.realmId != null && source.realmId.equals(d.realmId)) score++;
		return score;
	}

	private Map<String, Object> plistaItem(Document d, boolean ad, String clientId) {
		return obj("objectid", String.valueOf(d.id), "url", docUrl(d) + (ad ? "?ad=1" : ""), "title", d.title, "text", teaser(d),
				"img", d.imageIds.isEmpty() ? null : imageUrl(d.imageIds.get(0), "small"),
				"tracking_url", baseUrl + "/plista/track?objectid=" + d.id + "&clientid=" + clientId + (ad ? "&ad=1" : ""),
				"created_at", d.created, "type", ad ? "ad" : null);
	}

	private Object plistaTrack(HttpExchange ex, Req r) {
		checkPlistaAuth(ex);
		plistaClicks.add(new LinkedHashMap<>(r.p));
		return ok();
	}

	// ---- served bytes ----
	private Raw page(Document d) {
		String html = "<html><head><title>" + AdHandler.esc(d.title) + "</title></head><body><h1>" + AdHandler.esc(d.title) + "</h1><p>"
				+ (d.text == null ? "" : d.text) + "</p></body></html>";
		return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private Raw imageBytes(long id, String size) {
		Image i = image(id);
		if (i.data != null) {
			boolean png = i.data.length > 4 && i.data[1] == 'P' && i.data[2] == 'N' && i.data[3] == 'G';
			return new Raw(png ? "image/png" : "image/jpeg", i.data);
		}
		byte[] png = pngCache.get(id + size);
		if (png == null) {
			int w = size.equals("small") ? 80 : size.equals("medium") ? 240 : 480, h = size.equals("small") ? 80 : w * 2 / 3;
			Color c = i.color != null ? Color.decode(i.color) : Color.getHSBColor((id * 0.137f) % 1f, 0.5f, 0.85f);
			int light = c.brighter().getRGB();
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) img.setRGB(x, y, Math.abs(x - y * w / h) < w / 8 ? light : c.getRGB());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", bytes);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			png = bytes.toByteArray();
			pngCache.put(id + size, png);
		}
		return new Raw("image/png", png);
	}

	// ---- JSON shapes ----
	private Map<String, Object> userJson(User u, User viewer) {
		return obj("id", u.id, "name", u.name, "male", u.male,
				"avatar", u.avatarId != null && images.containsKey(u.avatarId) ? imageUrls(images.get(u.avatarId)) : null,
				"realm", u.realmId == null ? null : realmJson(realms.get(u.realmId)),
				"document_count", (int) documents.values().stream().filter(d -> d.authorId == u.id).count(),
				"follower_count", followers(u.id).size(), "followed_count", u.following.size(),
				"is_followed", viewer != null && viewer.following.contains(u.id),
				"portal_url", baseUrl + "/profil/" + u.id, "info", u.info,
				"info_preview", u.info == null ? null : u.info.length() > 100 ? u.info.substring(0, 100) + "…" : u.info);
	}

	private List<Map<String, Object>> usersJson(List<Long> ids, User viewer) {
		return ids.stream().map(users::get).map(u -> userJson(u, viewer)).collect(Collectors.toList());
	}

	private Map<String, Object> imageUrls(Image i) {
		return obj("id", i.id, "url_small", imageUrl(i.id, "small"), "url_medium", imageUrl(i.id, "medium"), "url_large", imageUrl(i.id, "large"));
	}

	private String imageUrl(long id, String size) {
		return baseUrl + "/img/" + id + "/" + size;
	}

	private Map<String, Object> imageJson(Image i, User viewer) {
		Map<String, Object> j = imageUrls(i);
		j.putAll(obj("title", i.title, "copyright", i.copyright, "author", users.containsKey(i.authorId) ? userJson(users.get(i.authorId), viewer) : null,
				"portal_url", baseUrl + "/bild/" + i.id, "is_liked", viewer != null && i.likes.contains(viewer.id), "like_count", i.likes.size(),
				"comment_count", i.comments.size(), "comments_allowed", i.commentsAllowed,
				"comments", i.comments.stream().map(c -> commentJson(c, viewer)).collect(Collectors.toList())));
		return j;
	}

	private Map<String, Object> commentJson(Comment c, User viewer) {
		return obj("id", c.id, "author", userJson(users.get(c.authorId), viewer), "text", c.text, "post_date", c.created);
	}

	private Map<String, Object> realmJson(Realm r) {
		return obj("id", r.id, "name", r.name, "normalized_name", r.normalizedName, "normalized_state", r.normalizedState,
				"normalized_region", r.normalizedRegion);
	}

	private Map<String, Object> categoryJson(Category c) {
		return obj("id", c.id, "name", c.name);
	}

	private Map<String, Object> poiJson(Poi p) {
		return obj("id", p.id, "name", p.name, "street", p.street, "zipcode", p.zipcode, "city", p.city, "tag", p.tag);
	}

	private Map<String, Object> docJson(Document d, User viewer) {
		List<Map<String, Object>> tagList = new ArrayList<>();
		for (String n : d.tags) {
			Tag t = tags.stream().filter(x -> x.normalized.equals(n)).findFirst().orElse(null);
			tagList.add(obj("name", t == null ? n : t.name, "normalized", n));
		}
		List<Comment> preview = d.comments.subList(Math.max(0, d.comments.size() - 2), d.comments.size());
		Realm realm = d.realmId == null ? null : realms.get(d.realmId);
		return obj("id", d.id, "title", d.title, "text", d.text, "subline", d.subline, "teaser_text", teaser(d), "creation_date", d.created,
				"author", userJson(users.get(d.authorId), viewer), "realm", realm == null ? null : realmJson(realm),
				"category", d.categoryId == null ? null : categoryJson(categories.get(d.categoryId)), "tags", tagList,
				"poi", d.poiId == null ? null : poiJson(pois.get(d.poiId)),
				"event", d.event == null ? null : obj("start_date", d.event.start, "is_all_day", d.event.allDay),
				"lottery", d.lottery == null ? null : lotteryJson(d.lottery),
				"images", d.imageIds.stream().limit(20).map(i -> imageJson(images.get(i), viewer)).collect(Collectors.toList()),
				"image_count", d.imageIds.size(), "like_count", d.likes.size(), "is_liked", viewer != null && d.likes.contains(viewer.id),
				"rating_preview", usersJson(d.likes.subList(0, Math.min(4, d.likes.size())), viewer),
				"comment_count", d.comments.size(), "comment_preview", preview.stream().map(c -> commentJson(c, viewer)).collect(Collectors.toList()),
				"comments", d.comments.stream().map(c -> commentJson(c, viewer)).collect(Collectors.toList()),
				"comments_allowed", d.commentsAllowed, "is_snapshot", d.snapshot, "is_sponsored", d.sponsored, "portal_url", docUrl(d));
	}

	private Map<String, Object> lotteryJson(Lottery l) {
		return obj("type", l.type, "start_date", l.start, "end_date", l.end, "requires_address", l.requiresAddress,
				"requires_birthdate", l.requiresBirthdate, "requires_terms", l.requiresTerms, "terms", l.terms, "question", l.question,
				"answers", l.answers.stream().map(a -> obj("id", a.id, "answer", a.answer)).collect(Collectors.toList()), "tag", l.tag);
	}

	private Map<String, Object> notificationJson(Notification n, User viewer) {
		Document d = n.documentId == null ? null : documents.get(n.documentId);
		Image i = n.imageId == null ? null : images.get(n.imageId);
		return obj("type", n.type, "user", userJson(users.get(n.actorId), viewer), "timestamp", n.created, "document_id", n.documentId,
				"document_title", d == null ? null : d.title, "image", i == null ? null : imageJson(i, viewer), "comment_preview", n.comment);
	}

	// ---- helpers ----
	private Document doc(long id) {
		Document d = documents.get(id);
		if (d == null) throw new HttpError(404, "unknown document");
		return d;
	}

	private Image image(long id) {
		Image i = images.get(id);
		if (i == null) throw new HttpError(404, "unknown image");
		return i;
	}

	private User user(long id) {
		User u = users.get(id);
		if (u == null) throw new HttpError(404, "unknown user");
		return u;
	}

	private Long docIdOf(Image i) {
		return documents.values().stream().filter(d -> d.imageIds.contains(i.id)).map(d -> d.id).findFirst().orElse(null);
	}

	private String docUrl(Document d) {
		return baseUrl + "/beitrag/" + d.id;
	}

	private static String teaser(Document d) {
		if (d.teaser != null) return d.teaser;
		return d.text == null ? "" : d.text.replaceAll("<[^>]*>", "");
	}

	private static double[] coord(Req r) {
		JsonNode c = r.filter.get("by_coord");
		if (c == null || !c.path("lat").isNumber() || !c.path("long").isNumber()) return null;
		return new double[]{c.get("lat").asDouble(), c.get("long").asDouble()};
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	public static String normalize(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Map<String, Object> ok() {
		return obj("success", true);
	}

	/** An ordered JSON object from key/value pairs; null values are left out. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
