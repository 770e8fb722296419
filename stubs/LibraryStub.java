/*
 * Stand-in for the library's servers, which can't be reached from here: the catalogue
 * (203.0.113.10 and 203.0.113.13), the login check (166.111.120.13) and the e-database gateway
 * (m.catalog.example, over TLS on port 8443). It answers SOCKS5 on 127.0.0.1, then serves the
 * request itself, computed from the data file, in the page shapes the app's parsers read.
 * JDK only. Run: java stubs/LibraryStub.java [port, 1080] [data file, stubs/library.txt]
 * and start the app's JVM with -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=1080
 * -Djavax.net.ssl.trustStore=stubs/gateway.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class LibraryStub {
	static final String PASSWORD = "changeit";
	static final Pattern PATRON = Pattern.compile("/patroninfo\\*chx/(\\d+)/(\\w+)");
	static final Pattern RECORD = Pattern.compile("/record=b(\\d+)~S5\\*chx");
	static final Pattern REQUEST = Pattern.compile("/request~b(\\d+)");

	static class Loan {
		String reader, barcode;
		LocalDate due;
		int renewals;
	}

	static class Hold {
		String reader, book, pickup;
		LocalDate expires;
	}

	final Map<String, Integer> rules = new HashMap<>();
	final List<String[]> readers = new ArrayList<>();
	final Map<String, String[]> books = new LinkedHashMap<>();
	final List<String[]> copies = new ArrayList<>();
	final List<Loan> loans = new ArrayList<>();
	final List<Hold> holds = new ArrayList<>();
	final List<String[]> history = new ArrayList<>();
	final List<String[]> databases = new ArrayList<>();
	final List<String[]> records = new ArrayList<>();
	final Set<String> tokens = new HashSet<>();
	final Set<String> sessions = new HashSet<>();
	final Map<String, List<String[]>> sets = new HashMap<>();
	int issued;
	final LocalDate today = LocalDate.now();
	final ServerSocket server;
	final SSLContext tls;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1080;
		new LibraryStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/library.txt"));
		System.out.println("library stand-in: SOCKS5 on 127.0.0.1:" + port);
	}

	public LibraryStub(int port, Path data) throws Exception {
		load(data);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(data.resolveSibling("gateway.p12"))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> connect(s)).start();
				} catch (IOException closed) {
				}
			}
		}).start();
	}

	public void stop() throws IOException {
		server.close();
	}

	void load(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			String[] rest = java.util.Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
			case "rule": rules.put(f[1], Integer.parseInt(f[2])); break;
			case "reader": readers.add(rest); break;
			case "book": books.put(f[1], java.util.Arrays.copyOfRange(f, 2, f.length)); break;
			case "copy": copies.add(rest); break;
			case "loan":
				Loan loan = new Loan();
				loan.reader = f[1];
				loan.barcode = f[2];
				loan.due = today.plusDays(Integer.parseInt(f[3]));
				loan.renewals = Integer.parseInt(f[4]);
				loans.add(loan);
				break;
			case "hold":
				Hold hold = new Hold();
				hold.reader = f[1];
				hold.book = f[2];
				hold.expires = today.plusDays(Integer.parseInt(f[3]));
				hold.pickup = f[4];
				holds.add(hold);
				break;
			case "history": history.add(new String[] { f[1], f[2], today.minusDays(Integer.parseInt(f[3])).toString() }); break;
			case "db": databases.add(rest); break;
			case "record": records.add(rest); break;
			default: throw new IOException("unknown record: " + line);
			}
		}
	}

	/** SOCKS5 without authentication, then HTTP on the same connection (TLS for port 8443). */
	void connect(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// The version byte is read without being checked, and the client's list of
			// authentication methods is skipped unread, whereas a SOCKS5 server checks the version
			// and chooses from that list.
			in.readByte();
			in.readFully(new byte[in.readUnsignedByte()]);
			// The reply always selects method 0, no authentication. A SOCKS5 server answers 0xFF
			// when none of the offered methods is acceptable; this reply never does.
			out.write(new byte[] { 5, 0 });
			// The version, command and reserved bytes of the request are discarded. BIND and UDP
			// ASSOCIATE are therefore handled exactly like CONNECT, where a SOCKS5 server would
			// refuse commands it does not support.
			in.readFully(new byte[3]);
			int type = in.readUnsignedByte();
			String host;
			if (type == 3) {
				byte[] name = new byte[in.readUnsignedByte()];
				in.readFully(name);
				host = new String(name, StandardCharsets.US_ASCII);
			} else {
				// Any address type other than 3 (domain) or 1 (four bytes) is read as a
				// sixteen-byte IPv6 address. A SOCKS5 server answers an unknown type with an
				// "address type not supported" reply instead.
				byte[] address = new byte[type == 1 ? 4 : 16];
				in.readFully(address);
				host = InetAddress.getByAddress(address).getHostAddress();
			}
			int port = in.readUnsignedShort();
			out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
			out.flush();
			Socket conn = socket;
			if (port == 8443) {
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, port, true);
				ssl.setUseClientMode(false);
				conn = ssl;
			}
			// The Host value drops the port only for 80, so a request to 8443 arrives as
			// "m.catalog.example:8443", and redirects built from it keep that port.
			serve(conn, port == 80 ? host : host + ":" + port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void serve(Socket conn, String host) throws IOException {
		InputStream in = new BufferedInputStream(conn.getInputStream());
		// Only one HTTP request is read per connection, and every response says Connection: close.
		// An HTTP/1.1 server would keep the connection open for further requests.
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String header; !(header = readLine(in)).isEmpty();) {
			// The body length comes from Content-Length alone. A chunked request body is never
			// read, so its parameters are lost, unlike an HTTP/1.1 server, which must accept
			// chunked bodies.
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		String target = request[1];
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		Map<String, String> params = params(query);
		// Form fields from the body overwrite query fields of the same name, because the body map
		// is merged second.
		params.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
		String response;
		synchronized (this) {
			response = route(request[0], host, path, query, params);
		}
		OutputStream out = conn.getOutputStream();
		out.write(response.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Lines end at LF, and CR bytes are dropped anywhere in the line, not only before the LF.
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	String route(String method, String host, String path, String query, Map<String, String> params) {
		Matcher m;
		if (path.equals("/patroninfo*chx") || path.equals("/patroninfo~S5*chx")) {
			String[] reader = reader(params);
			if (reader == null)
				return html("<form method=\"post\"><input name=\"code\" /><input name=\"pin\" type=\"password\" /></form>");
			return "HTTP/1.1 302 Found\r\nLocation: http://" + host + "/patroninfo*chx/" + reader[0]
					+ "/top\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
		}
		if ((m = PATRON.matcher(path)).matches() && readerById(m.group(1)) != null)
			return patron(readerById(m.group(1)), m.group(2), params);
		if ((m = RECORD.matcher(path)).matches() && books.containsKey(m.group(1)))
			return html(record(m.group(1)));
		if ((m = REQUEST.matcher(path)).matches() && method.equals("POST") && books.containsKey(m.group(1)))
			return html(request(m.group(1), params));
		if (path.equals("/search~S5*chx/"))
			return html(search(query, params));
		if (path.equals("/thulibxhtml/metalib.do"))
			return respond("200 OK", "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + gateway(params));
		return respond("404 Not Found", "text/html", "<html><body>Not found</body></html>");
	}

	static String respond(String status, String type, String body) {
		return "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + body;
	}

	static String html(String body) {
		return respond("200 OK", "text/html", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
				+ "</head><body>\n" + body + "\n</body></html>");
	}

	String[] reader(Map<String, String> params) {
		for (String[] r : readers)
			if (r[1].equals(params.get("code")) && r[2].equals(params.get("pin")))
				return r;
		return null;
	}

	String[] readerById(String id) {
		for (String[] r : readers)
			if (r[0].equals(id))
				return r;
		return null;
	}

	String[] copy(String barcode) {
		for (String[] c : copies)
			if (c[0].equals(barcode))
				return c;
		return null;
	}

	Loan loanOf(String barcode) {
		for (Loan l : loans)
			if (l.barcode.equals(barcode))
				return l;
		return null;
	}

	List<Hold> holdsOn(String book) {
		List<Hold> found = new ArrayList<>();
		for (Hold h : holds)
			if (h.book.equals(book))
				found.add(h);
		return found;
	}

	static String link(String book, String text) {
		return "<a href=\"/record=b" + book + "~S5*chx\">" + text + "</a>";
	}

	/** The reader's pages: top, items (with renewals), holds (with cancellations), readinghistory. */
	String patron(String[] reader, String page, Map<String, String> params) {
		StringBuilder t = new StringBuilder("<table class=\"patFunc\">\n");
		switch (page) {
		case "top":
			return html("<h2>" + reader[3] + "</h2>");
		case "items":
			Map<Loan, String> refused = new HashMap<>();
			for (Loan l : loans)
				if (l.reader.equals(reader[0]) && (params.containsKey("renewall")
						|| params.containsKey("renewsome") && params.containsValue(l.barcode)))
					refused.put(l, renew(l));
			t.append("<tr><th>续借</th><th>题名</th><th>条码</th><th>状态</th><th>应还日期</th><th>索书号</th></tr>\n");
			int i = 0;
			for (Loan l : loans) {
				if (!l.reader.equals(reader[0]))
					continue;
				String[] book = books.get(copy(l.barcode)[1]);
				String state = refused.get(l) != null ? "不能续借：" + refused.get(l) : "已续借" + l.renewals + "次";
				t.append("<tr><td><input type=\"checkbox\" name=\"renew" + i++ + "\" value=\"" + l.barcode + "\" /></td><td>"
						+ link(copy(l.barcode)[1], book[1]) + "</td><td>" + l.barcode + "</td><td>" + state + "</td><td>"
						+ l.due + "</td><td>" + book[4] + "</td></tr>\n");
			}
			break;
		case "holds":
			holds.removeIf(h -> h.reader.equals(reader[0])
					&& (params.containsKey("cancelall") || params.containsKey("updateholdssome") && "1".equals(params.get("cancel" + h.book))));
			t.append("<tr><th>取消</th><th>题名</th><th>状态</th><th>保留至</th><th>取书地点</th></tr>\n");
			for (Hold h : holds) {
				if (h.reader.equals(reader[0]))
					t.append("<tr><td><input type=\"hidden\" name=\"loc" + h.book + "\" value=\"" + h.pickup
							+ "\" /><input type=\"checkbox\" name=\"cancel" + h.book + "\" /></td><td>&nbsp;"
							+ link(h.book, books.get(h.book)[1]) + "</td><td>排队第" + (holdsOn(h.book).indexOf(h) + 1)
							+ "位</td><td>" + h.expires + "</td><td>" + h.pickup + "</td></tr>\n");
			}
			break;
		case "readinghistory":
			t.append("<tr><th>序号</th><th>题名</th><th>著者</th><th>借阅日期</th></tr>\n");
			int n = 0;
			for (String[] h : history) {
				if (h[0].equals(reader[0]))
					t.append("<tr><td>" + ++n + "</td><td>" + link(h[1], books.get(h[1])[1]) + "</td><td>"
							+ books.get(h[1])[2] + "</td><td>" + h[2] + "</td></tr>\n");
			}
			break;
		default:
			return respond("404 Not Found", "text/html", "<html><body>Not found</body></html>");
		}
		return html(t + "</table>");
	}

	/** Moves the due date one loan period on, or returns why it can't. */
	String renew(Loan l) {
		if (l.due.isBefore(today))
			return "已超期";
		if (l.renewals >= rules.get("maxRenewals"))
			return "已达最大续借次数";
		if (!holdsOn(copy(l.barcode)[1]).isEmpty())
			return "他人已预约";
		l.due = l.due.plusDays(rules.get("loanDays"));
		l.renewals++;
		return null;
	}

	boolean onShelf(String book) {
		for (String[] c : copies)
			if (c[1].equals(book) && loanOf(c[0]) == null)
				return true;
		return false;
	}

	String record(String number) {
		String[] book = books.get(number);
		StringBuilder page = new StringBuilder("<table><tr class=\"bibInfoEntry\"><td><table>\n<tr><td>题名</td><td>" + book[1]
				+ " / " + book[2] + "</td></tr>\n<tr><td>出版发行</td><td>" + book[7] + "，" + book[8]
				+ "</td></tr>\n</table></td></tr></table>\n<table class=\"bibItems\">\n<tr><th>馆藏地</th><th>索书号</th><th>状态</th></tr>\n");
		for (String[] c : copies) {
			if (c[1].equals(number)) {
				Loan l = loanOf(c[0]);
				page.append("<tr><td>" + c[2] + "</td><td>" + book[4] + "</td><td>" + (l == null ? "在架" : "借出，应还日期 " + l.due)
						+ "</td></tr>\n");
			}
		}
		page.append("</table>\n");
		if (!onShelf(number))
			page.append("<a href=\"/request~b" + number + "\"><img src=\"/screens/request.gif\" alt=\"预约这本图书\" /></a>\n");
		return page.toString();
	}

	/** The hold request: without radio, the copies that can be held; with it, the hold itself. */
	String request(String number, Map<String, String> params) {
		String[] reader = reader(params);
		if (reader == null)
			return "<form method=\"post\"><input name=\"code\" /><input name=\"pin\" type=\"password\" /></form>";
		List<String[]> out = new ArrayList<>();
		for (String[] c : copies)
			if (c[1].equals(number) && !onShelf(number))
				out.add(c);
		if (!params.containsKey("radio")) {
			StringBuilder t = new StringBuilder("<table class=\"bibItems\">\n<tr><th>选择</th><th>馆藏地</th><th>索书号</th><th>状态</th></tr>\n");
			for (String[] c : out) {
				Date due = Date.from(loanOf(c[0]).due.atStartOfDay(ZoneId.systemDefault()).toInstant());
				t.append("<tr><td><input type=\"radio\" name=\"radio\" value=\"" + c[0] + "\" /></td><td>" + c[2] + "</td><td>"
						+ books.get(number)[4] + "</td><td>" + DateFormat.getDateInstance().format(due) + " + "
						+ holdsOn(number).size() + "</td></tr>\n");
			}
			return t + "</table>";
		}
		String reason = null;
		int held = 0;
		for (Hold h : holds) {
			if (h.reader.equals(reader[0])) {
				held++;
				if (h.book.equals(number))
					reason = "已预约此书";
			}
		}
		boolean chosen = false;
		for (String[] c : out)
			chosen |= c[0].equals(params.get("radio"));
		for (Loan l : loans) {
			if (l.reader.equals(reader[0]) && copy(l.barcode)[1].equals(number))
				reason = "已借此书";
			else if (l.reader.equals(reader[0]) && l.due.isBefore(today))
				reason = "有过期图书未归还";
		}
		if (!chosen)
			reason = "所选馆藏不可预约";
		else if (reason == null && held >= rules.get("maxHolds"))
			reason = "已超过最大预约数量";
		if (reason != null)
			return "<table class=\"textFix\"><tr><td>预约失败：" + reason + "</td></tr></table>";
		Hold hold = new Hold();
		hold.reader = reader[0];
		hold.book = number;
		hold.expires = today.plusDays(rules.get("loanDays"));
		hold.pickup = "总馆借还台";
		holds.add(hold);
		return "<table class=\"textFix\"><tr><td><table><tr><td>" + books.get(number)[1] + " 预约成功</td></tr></table></td></tr></table>";
	}

	/** The catalogue search: field, scope, order, and pages linked by 后一页. */
	String search(String query, Map<String, String> params) {
		String word = params.getOrDefault("searcharg", "").toLowerCase();
		String scope = params.getOrDefault("searchscope", "5");
		List<String> hits = new ArrayList<>();
		for (Map.Entry<String, String[]> e : books.entrySet()) {
			String[] b = e.getValue();
			String field = "";
			switch (params.getOrDefault("searchtype", "")) {
			case "t": field = b[1]; break;
			case "X": field = b[1] + " " + b[2] + " " + b[3] + " " + b[7]; break;
			case "a": field = b[2]; break;
			case "d": field = b[3]; break;
			case "c": field = b[4]; break;
			case "g": field = b[5]; break;
			case "i": field = b[6]; break;
			}
			if (!word.isEmpty() && field.toLowerCase().contains(word) && (scope.equals("5") || scope.equals(b[0])))
				hits.add(e.getKey());
		}
		switch (params.getOrDefault("sortdropdown", "-")) {
		case "t": hits.sort(Comparator.comparing(n -> books.get(n)[1])); break;
		case "a": hits.sort(Comparator.comparing(n -> books.get(n)[2])); break;
		case "r": hits.sort(Comparator.comparing((String n) -> books.get(n)[8]).reversed()); break;
		case "n": hits.sort(Comparator.comparing(n -> books.get(n)[8])); break;
		}
		int size = rules.get("pageSize");
		int page = Integer.parseInt(params.getOrDefault("page", "1"));
		StringBuilder t = new StringBuilder("<table><tr><td class=\"browseHeaderData\">共" + hits.size() + "条</td></tr></table>\n<table>\n");
		for (String number : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size)))
			t.append("<tr><td class=\"briefCitRow\"><span class=\"briefcitTitle\">&nbsp;" + link(number, books.get(number)[1])
					+ "</span></td>\n<td>" + books.get(number)[8] + "</td></tr>\n");
		t.append("</table>\n");
		if (page * size < hits.size())
			t.append("<table><tr><td class=\"browsePager\"><a href=\"/search~S5*chx/?" + query.replaceAll("&page=\\d+", "")
					+ "&page=" + (page + 1) + "\">后一页</a></td></tr></table>\n");
		return t.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The e-database gateway: login (TLS), listdb, getsession, find and present. */
	String gateway(Map<String, String> params) {
		String action = params.getOrDefault("action", "");
		boolean token = tokens.contains(params.get("token"));
		boolean session = token && sessions.contains(params.get("sess"));
		StringBuilder x = new StringBuilder();
		if (action.equals("login")) {
			Map<String, String> card = new HashMap<>();
			card.put("code", params.get("username"));
			card.put("pin", params.get("password"));
			if (reader(card) == null)
				return "<response><success>false</success></response>";
			String t = "T" + ++issued;
			tokens.add(t);
			return "<response><success>true</success><token>" + t + "</token></response>";
		} else if (action.equals("listdb") && token) {
			for (String[] db : databases)
				x.append("<database><id>" + db[0] + "</id><name>" + esc(db[1]) + "</name><abbr>" + esc(db[2]) + "</abbr></database>");
		} else if (action.equals("getsession") && token) {
			String s = "S" + ++issued;
			sessions.add(s);
			x.append("<session_id>" + s + "</session_id>");
		} else if (action.equals("find") && session) {
			String word = params.getOrDefault("keyword", "").toLowerCase();
			x.append("<group_number>" + ++issued + "</group_number>");
			for (String id : params.getOrDefault("findbase", "").split(";")) {
				for (String[] db : databases) {
					if (!db[0].equals(id))
						continue;
					List<String[]> found = new ArrayList<>();
					for (String[] r : records) {
						String field = params.get("field").equals("WTI") ? r[1]
								: params.get("field").equals("WAU") ? r[2] : String.join(" ", r);
						if (r[0].equals(id) && !word.isEmpty() && field.toLowerCase().contains(word))
							found.add(r);
					}
					String set = String.format("%06d", ++issued);
					sets.put(set, found);
					x.append("<base_info><base_001>" + id + "</base_001><full_name>" + esc(db[1]) + "</full_name><set_number>" + set
							+ "</set_number><find_status>DONE</find_status><no_of_documents>" + found.size()
							+ "</no_of_documents></base_info>");
				}
			}
		} else if (action.equals("present") && session && sets.containsKey(params.get("setno"))) {
			List<String[]> set = sets.get(params.get("setno"));
			int start = Integer.parseInt(params.getOrDefault("start", "1"));
			int end = Math.min(set.size(), Integer.parseInt(params.getOrDefault("end", "" + set.size())));
			for (String[] r : set.subList(Math.min(start - 1, end), end)) {
				x.append("<record n=\"" + r[0] + "\">" + field("245", "a", r[1]));
				String[] authors = r[2].split(";");
				for (int i = 0; i < authors.length; i++)
					x.append(field(i == 0 ? "100" : "700", "a", authors[i]));
				x.append(field("YR ", "a", r[3]) + field("773", "t", r[4]) + field("520", "a", r[5]) + field("856", "u", r[6]));
				x.append("</record>");
			}
		} else {
			return "<response n=\"0\"><success n=\"0\">false</success></response>";
		}
		return "<response n=\"0\"><success n=\"0\">true</success>" + x + "</response>";
	}

	static String field(String tag, String code, String text) {
		return "<datafield tag=\"" + tag + "\"><subfield code=\"" + code + "\">" + esc(text) + "</subfield></datafield>";
	}
}
