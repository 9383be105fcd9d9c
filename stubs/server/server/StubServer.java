/*
 * Stand-in for the app's server (not available here): a small in-memory HTTP server on 127.0.0.1
 * that speaks the protocol Business uses (POST of JSON, headers LoginName / LoginToken, 200 with the
 * result or 400 with {"error":...}). SMS codes are printed instead of sent; pictures are kept as
 * files in a temp folder and served by GET files/<name>. All state is lost when the JVM ends.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.civil.data.ThreadInfoDetail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static final List<String> PATHS = Arrays.asList("code", "login", "baby/list", "baby/create",
			"baby/edit", "thread/list", "thread/send", "thread/delete");

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final File dir;
	private int port;
	private HttpServer server;

	private final Map<String, String> codes = new HashMap<String, String>();		// phone -> last code
	private final Map<String, String> tokens = new HashMap<String, String>();		// token -> phone
	private final Map<String, List<BabyInfo>> babies = new HashMap<String, List<BabyInfo>>();
	private final TreeMap<Long, ThreadInfoDetail> threads = new TreeMap<Long, ThreadInfoDetail>();
	private long nextBabyId = 1;
	private long nextThreadId = 1;

	public StubServer(int port) {
		this.port = port;
		try {
			dir = Files.createTempDirectory("babypic-server").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Binds to 127.0.0.1; may be called again after stop(), all data is kept. */
	public synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		port = server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				exchange(ex);
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	/** The last code "sent by SMS" to that phone, or null. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public static void main(String[] args) {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		s.start();
		System.out.println("StubServer at http://127.0.0.1:" + s.port + "/");
	}

	private void exchange(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith("files/")) {
				File f = new File(dir, path.substring(6));
				if (!dir.equals(f.getParentFile()) || !f.isFile()) {
					status = 404;
					out = error("not found");
				} else {
					type = "image/jpeg";
					out = Files.readAllBytes(f.toPath());
				}
			} else if (!"POST".equals(ex.getRequestMethod()) || !PATHS.contains(path)) {
				status = 404;
				out = error("not found");
			} else {
				out = post(path, ex.getRequestHeaders().getFirst("LoginName"),
						ex.getRequestHeaders().getFirst("LoginToken"), read(ex.getRequestBody()))
						.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 400;
			out = error(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Does the work of one POST and answers its JSON; throws with the error text on failure. */
	private synchronized String post(String path, String name, String token, String body) throws IOException {
		if (path.equals("code")) {
			String phone = str(obj(body), "phone");
			if (phone.isEmpty()) throw new IllegalArgumentException("手机号不能为空");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return "{}";
		}
		if (path.equals("login")) {
			JsonObject o = obj(body);
			String phone = str(o, "phone");
			String code = codes.get(phone);
			if (phone.isEmpty() || code == null || !code.equals(str(o, "code")))
				throw new IllegalArgumentException("验证码错误");
			JsonObject user = new JsonObject();
			user.addProperty("loginName", phone);
			user.addProperty("loginToken", UUID.randomUUID().toString());
			tokens.put(user.get("loginToken").getAsString(), phone);
			if (!babies.containsKey(phone)) babies.put(phone, new ArrayList<BabyInfo>());
			return gson.toJson(user);
		}
		if (name == null || token == null || !name.equals(tokens.get(token)))
			throw new IllegalArgumentException("未登录");
		List<BabyInfo> mine = babies.get(name);
		if (path.equals("baby/list")) {
			return gson.toJson(mine);
		}
		if (path.equals("baby/create")) {
			BabyInfo b = gson.fromJson(body, BabyInfo.class);
			b.setBabyId(nextBabyId++);
			b.setHeadUrl(b.getHeadpicdata() != null ? saveFile(b.getHeadpicdata()) : null);
			b.setHeadpicdata(null);
			mine.add(b);
			return gson.toJson(b);
		}
		if (path.equals("baby/edit")) {
			BabyInfo in = gson.fromJson(body, BabyInfo.class);
			BabyInfo b = baby(mine, in.getBabyId());
			b.setName(in.getName());
			b.setNickname(in.getNickname());
			b.setGender(in.getGender());
			b.setYearOfAnimal(in.getYearOfAnimal());
			b.setBirthday(in.getBirthday());
			if (in.getHeadpicdata() != null) b.setHeadUrl(saveFile(in.getHeadpicdata()));
			return gson.toJson(b);
		}
		if (path.equals("thread/list")) {
			JsonObject o = obj(body);
			long babyId = baby(mine, o.get("babyId").getAsLong()).getBabyId();
			int count = o.get("count").getAsInt();
			long lastId = o.get("lastId").getAsLong();
			List<ThreadInfoDetail> list = new ArrayList<ThreadInfoDetail>();
			for (ThreadInfoDetail t : threads.descendingMap().values()) {
				if (list.size() >= count) break;
				if (t.getBabyId() == babyId && (lastId == -1 || t.getThreadId() <= lastId)) list.add(t);
			}
			return gson.toJson(list);
		}
		if (path.equals("thread/send")) {
			ThreadInfoDetail t = gson.fromJson(body, ThreadInfoDetail.class);
			baby(mine, t.getBabyId());
			ArrayList<String> urls = new ArrayList<String>();
			if (t.getThumbs() != null) {
				for (String thumb : t.getThumbs()) urls.add(thumb.startsWith("http") ? thumb : saveFile(thumb));
			}
			t.setThumbs(urls);
			t.setThreadId(nextThreadId++);
			t.setSendingState(0);
			threads.put(t.getThreadId(), t);
			return gson.toJson(t);
		}
		// thread/delete
		ThreadInfoDetail t = threads.get(obj(body).get("threadId").getAsLong());
		if (t == null) throw new IllegalArgumentException("内容不存在");
		baby(mine, t.getBabyId());
		threads.remove(t.getThreadId());
		return "{}";
	}

	private BabyInfo baby(List<BabyInfo> mine, long babyId) {
		for (BabyInfo b : mine) {
			if (b.getBabyId() == babyId) return b;
		}
		throw new IllegalArgumentException("宝宝不存在");
	}

	/** Stores Base64 JPEG data as a file and answers its URL. */
	private String saveFile(String base64) throws IOException {
		String fileName = UUID.randomUUID() + ".jpg";
		Files.write(new File(dir, fileName).toPath(), Base64.getMimeDecoder().decode(base64));
		return "http://127.0.0.1:" + port + "/files/" + fileName;
	}

	private JsonObject obj(String body) {
		JsonObject o = gson.fromJson(body, JsonObject.class);
		return o != null ? o : new JsonObject();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private byte[] error(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
