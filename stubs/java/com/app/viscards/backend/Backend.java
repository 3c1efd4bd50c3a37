/*
 * Sends every request through the synchronized handle. The body is parsed first, either as a
 * URL-encoded form or as multipart parts whose files are stored under /uploads and replaced by
 * their URLs. A stored file at the path is then sent as is, a /contents/ path gets a fixed HTML
 * page, and any other path is answered by its last segment with a JSON reply. Users are keyed by
 * phone in insertion order and found by id with a linear scan. An unknown name or template id
 * answers 404.
 */
package com.app.viscards.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the VisCards backend: an HTTPS server on 127.0.0.1:443 (system property
 * viscards.backend.port overrides the port) answering every path the app posts to, whatever the
 * host name. Its key is the JVM's default key store (javax.net.ssl.keyStore, made by the build). State is kept in memory. It sends no SMS: each OTP is printed and kept in an outbox.
 */
public class Backend implements HttpHandler {

	private static final String HOST = "https://server.example";
	private static final String[] FIELDS = { "firstName", "middleName", "lastName", "phone", "mobile", "email",
			"companyName", "designation", "registeredOfficeAddress", "corporateOfficeAddress", "companyDescription",
			"twitterLink", "facebookLink", "linkedinLink", "companyWebsite", "question", "answer", "hint", "others",
			"extraEmail", "extraPhoneNumber", "templateId", "cardImageFront", "cardImageBack", "profileImage", "logo" };
	private static final List<String> SECRET = Arrays.asList("question", "answer", "hint");
	private static final int[] COLORS = { 0x1E88E5, 0x43A047, 0xE53935, 0x8E24AA, 0xFB8C00, 0x00897B, 0x3949AB,
			0x6D4C41, 0x546E7A, 0xD81B60, 0x7CB342, 0x212121 };
	/** Redeeming this many points at once buys premium; fewer give two card slots a point. */
	private static final int PREMIUM_POINTS = 10;
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

	private static Backend instance;

	private final HttpsServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> outbox = new HashMap<String, String>();
	private final Map<String, String> validOtps = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int nextId, nextFile;

	static class User {
		String id, password = "";
		boolean verified, premium;
		int made, points, remaining, extraCards;
		long modified;
		final Map<String, String> f = new HashMap<String, String>();
		final Set<String> contacts = new LinkedHashSet<String>();
		final Set<String> deleted = new HashSet<String>();
	}

	private Backend(int port) throws IOException, GeneralSecurityException {
		reset();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this);
		server.start();
	}

	public static synchronized Backend start() {
		if (instance == null) {
			try {
				instance = new Backend(Integer.getInteger("viscards.backend.port", 443));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance = null;
		}
	}

	/** Forgets all users, OTPs and uploads. */
	public synchronized void reset() {
		users.clear();
		outbox.clear();
		validOtps.clear();
		files.clear();
		nextId = 0;
		nextFile = 0;
		for (int i = 0; i < COLORS.length; i++)
			files.put("/templates/" + (i + 1) + ".png", png(COLORS[i], 350, 200));
	}

	/** The last OTP sent to a full number (country code + number), or null. */
	public synchronized String lastOtp(String phone) {
		return outbox.get(phone);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<String, String>();
		Map<String, String> up = new HashMap<String, String>();
		readBody(ex, p, up);
		String type;
		byte[] body;
		if (files.containsKey(path)) {
			body = files.get(path);
			type = URLConnection.guessContentTypeFromName(path);
		} else {
			String name = path.substring(path.lastIndexOf('/') + 1);
			String text = path.contains("/contents/") ? page(name) : answer(name, p, up);
			type = (name.endsWith(".php") && !"checkTemp.php".equals(name) ? "application/json" : "text/html") + "; charset=utf-8";
			body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private String answer(String name, Map<String, String> p, Map<String, String> up) {
		String phone = p.get("phone");
		User u = phone == null ? null : users.get(phone);
		User w = byId(p.containsKey("user_id") ? p.get("user_id") : p.containsKey("userId") ? p.get("userId") : p.get("id"));
		String unknown = json("error", true, "message", "User not found");
		switch (name) {
		case "signup1.php":
			if (u != null && u.verified)
				return json("error", true, "message", "This number is already registered");
			if (u == null) {
				u = new User();
				u.id = String.valueOf(++nextId);
				users.put(phone, u);
			}
			fill(u, p, up);
			sendOtp(phone);
			return json("error", false, "message", "OTP sent to " + phone);
		case "signup.php":
			if (u == null || !u.verified)
				return json("error", true, "message", "Please verify your number first");
			fill(u, p, up);
			return json("error", false, "message", "Registration successful", "user_id", u.id);
		case "login.php":
			if (u == null)
				return json("error", 0, "message", "This number is not registered");
			if (!u.password.equals(p.get("password")))
				return json("error", 0, "message", "Incorrect password");
			if (!u.verified) {
				sendOtp(phone);
				return json("error", 2, "message", "Please verify your number");
			}
			return json("error", 1, "message", "Login successful", "user_id", u.id, "extra_cards",
					String.valueOf(u.extraCards), "is_premium_user", u.premium ? "1" : "0");
		case "requestOTP.php":
			if (u == null)
				return json("error", true, "message", "This number is not registered");
			sendOtp(phone);
			return json("error", false, "message", "OTP sent to " + phone);
		case "verifyOTP.php":
			String otp = validOtps.get(phone);
			if (u == null || otp == null || !otp.equals(p.get("otp")))
				return json("error", true, "message", "Invalid OTP");
			validOtps.remove(phone);
			u.verified = true;
			return json("error", false, "message", "Number verified");
		case "getQuestion.php":
			if (u == null)
				return json("error", true, "message", "This number is not registered");
			return json("error", false, "question", get(u, "question"), "answer", get(u, "answer"), "hint",
					get(u, "hint"), "userId", u.id);
		case "setPassword.php":
			if (w == null)
				return unknown;
			w.password = p.get("password");
			return json("error", false, "message", "Password changed successfully");
		case "changePassword.php":
			if (u == null)
				return unknown;
			u.password = p.get("newPassword");
			return json("error", false, "message", "Password changed successfully");
		case "getProfile.php":
			if (u == null)
				return unknown;
			Map<String, Object> m = card(u, true);
			m.put("error", false);
			return json(m);
		case "updateProfile.php":
			if (w == null)
				return unknown;
			if (u != null && u != w)
				return json("error", true, "message", "This number is already registered");
			users.values().remove(w);
			users.put(phone, w);
			if ("1".equals(p.get("cardType"))) {
				w.f.remove("cardImageFront");
				w.f.remove("cardImageBack");
			}
			fill(w, p, up);
			return json("error", false, "message", "Profile updated successfully", "user_id", w.id);
		case "removeLogo.php":
			if (w == null)
				return unknown;
			w.f.remove("logo");
			w.modified = System.currentTimeMillis() / 1000;
			return json("error", false, "message", "Logo removed successfully");
		case "addContacts.php":
			if (u == null)
				return json("error", 1, "status", 0, "message", "This number is not registered");
			for (String c : p.get("contacts").split(","))
				if (!digits(c).isEmpty())
					u.contacts.add(digits(c));
			return json("error", 0, "status", 1, "message", "Contacts synced");
		case "getContacts.php":
			if (u == null)
				return json("error", 0, "message", "This number is not registered");
			List<Object> cards = new ArrayList<Object>();
			for (User v : users.values())
				if (v != u && v.verified && !u.deleted.contains(v.id) && inContacts(u, v))
					cards.add(card(v, false));
			return json("error", 1, "contacts", cards);
		case "deleteContact.php":
			if (w == null)
				return unknown;
			w.deleted.add(p.get("cont_id"));
			return json("error", false, "message", "Card deleted");
		case "referalDetail.php":
			if (u == null)
				return unknown;
			// no call reports that an invited friend joined, so no referral counts as successful
			return json("error", false, "referal_made", String.valueOf(u.made), "referal_success", "0",
					"referal_points", String.valueOf(u.points), "remaining_points", String.valueOf(u.remaining));
		case "referal.php":
			if (w == null)
				return unknown;
			if ("referal_made".equals(p.get("type"))) {
				// each referral made earns a point
				w.made++;
				w.points++;
				w.remaining++;
				return json("error", false, "message", "Referral recorded");
			}
			int n = p.get("point").matches("\\d{1,9}") ? Integer.parseInt(p.get("point")) : 0;
			if (!"referal_redeem".equals(p.get("type")) || n <= 0 || n > w.remaining)
				return json("error", true, "message", "Not enough points");
			w.remaining -= n;
			if (n >= PREMIUM_POINTS)
				w.premium = true;
			else
				w.extraCards += 2 * n;
			return json("error", false, "result", n >= PREMIUM_POINTS ? 1 : 0);
		case "getimages.php":
			List<Object> urls = new ArrayList<Object>();
			for (int i = 1; i <= COLORS.length; i++)
				urls.add(map("url", HOST + "/templates/" + i + ".png"));
			return json("error", false, "url", urls);
		case "checkTemp.php":
			return template(p, up);
		case "contactUs.php":
			System.out.println("Query from " + p.get("name") + " <" + p.get("email") + ">: " + p.get("msg"));
			return json("error", false, "message", "Query sent successfully");
		default:
			return null;
		}
	}

	private void fill(User u, Map<String, String> p, Map<String, String> up) {
		for (String k : FIELDS)
			if (p.containsKey(k))
				u.f.put(k, p.get(k));
		u.f.putAll(up);
		if (p.get("password") != null && !p.get("password").isEmpty())
			u.password = p.get("password");
		u.modified = System.currentTimeMillis() / 1000;
	}

	private void sendOtp(String phone) {
		String otp = String.format("%06d", random.nextInt(1000000));
		outbox.put(phone, otp);
		validOtps.put(phone, otp);
		System.out.println("OTP for " + phone + ": " + otp);
	}

	private User byId(String id) {
		for (User u : users.values())
			if (u.id.equals(id))
				return u;
		return null;
	}

	/** A synced contact matches v's full number, or v's mobile number after any leading zeros. */
	private static boolean inContacts(User u, User v) {
		String mobile = digits(get(v, "mobile"));
		for (String c : u.contacts)
			if (c.equals(digits(get(v, "phone"))) || !mobile.isEmpty() && c.replaceFirst("^0+", "").equals(mobile))
				return true;
		return false;
	}

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	private static String get(User u, String key) {
		String v = u.f.get(key);
		return v == null ? "" : v;
	}

	private static Map<String, Object> card(User u, boolean own) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : FIELDS)
			if (own || !SECRET.contains(k))
				m.put(k, get(u, k));
		m.put("user_id", u.id);
		m.put("modifiedAt", String.valueOf(u.modified));
		return m;
	}

	private String template(Map<String, String> p, Map<String, String> up) {
		String id = p.get("tempId");
		if (id == null || !id.matches("\\d{1,2}") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > COLORS.length)
			return null;
		int i = Integer.parseInt(id) - 1;
		String logo = up.containsKey("logo") ? up.get("logo") : "0".equals(p.get("type")) ? p.get("url") : null;
		return String.format("<html><body style=\"margin:0\"><div style=\"background:#%06X;color:#fff;"
				+ "font-family:sans-serif;padding:16px;text-align:%s\">%s<h2>%s</h2><p>%s<br>%s</p>"
				+ "<p>%s<br>%s<br>%s</p><p>%s</p><p>%s %s %s</p></div></body></html>", COLORS[i],
				new String[] { "left", "center", "right" }[i % 3],
				logo == null ? "" : "<img src=\"" + html(logo) + "\" height=\"48\">", html(p.get("name")),
				html(p.get("profession")), html(p.get("companyName")), html(p.get("mobile")), html(p.get("mail")),
				html(p.get("website")), html(p.get("address")), html(p.get("linkedin")), html(p.get("facebook")),
				html(p.get("twitter")));
	}

	private static String page(String name) {
		String text;
		if ("viscard-app-privacy.html".equals(name))
			text = "<h3>Privacy policy and terms</h3><p>VisCards keeps the card you enter and the numbers you sync,"
					+ " to show you the cards of your contacts and your card to them.</p>";
		else if ("about.html".equals(name))
			text = "<h3>About VisCards</h3><p>VisCards shares business cards between contacts.</p>";
		else if ("help.html".equals(name))
			text = "<h3>Help</h3><p>Sign up with your card and sync your contacts: their cards appear on your home"
					+ " screen.</p>";
		else
			return null;
		return "<html><body>" + text + "<p>Support: <a href=\"mailto:support@mailhost.example\">"
				+ "support@mailhost.example</a></p><p>Contact: <a href=\"mailto:contact@mailhost.example\">"
				+ "contact@mailhost.example</a></p></body></html>";
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void readBody(HttpExchange ex, Map<String, String> p, Map<String, String> up) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : new String(buf.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(part);
				if (h < 0 || !name.find() || name.start() > h)
					continue;
				byte[] data = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				Matcher file = FILE.matcher(part.substring(0, h));
				if (file.find()) {
					String fn = file.group(1);
					String path = "/uploads/" + (++nextFile) + "-" + name.group(1)
							+ (fn.lastIndexOf('.') < 0 ? "" : fn.substring(fn.lastIndexOf('.')));
					files.put(path, data);
					up.put(name.group(1), HOST + path);
				} else {
					p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
		} else if (buf.size() > 0) {
			for (String pair : buf.toString("UTF-8").split("&")) {
				int e = pair.indexOf('=');
				if (e > 0)
					p.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
			}
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String json(Object... kv) {
		return json(map(kv));
	}

	private static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json((Object) e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof List) {
			for (Object o : (List<?>) v)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean)
			return v.toString();
		for (char c : String.valueOf(v).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + sb + "\"";
	}

	/** A plain PNG of one colour. */
	private static byte[] png(int rgb, int w, int h) {
		try {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(pixels);
			for (int y = 0; y < h; y++)
				z.write(row);
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
