/*
 * Stand-in for an Elasticsearch node, for the REST calls that the node-log store EsLogImpl and
 * the build's store check (ProcessCheck) make through the low-level RestClient (no registry
 * serves a node that runs beside the server's Lucene 8): on 127.0.0.1 it keeps the documents it is
 * sent in memory, per index, and answers GET /<index> (does it exist), PUT /<index> (an empty one;
 * mappings are not kept), POST /<index>/_doc, POST /_bulk (index actions), POST /<index>/_search
 * (bool must/filter/must_not, term, terms, range, wildcard, match_all; sort, from, size, _source)
 * and POST /<index>/_delete_by_query from them. A query it does not know is answered 400, a missing
 * index 404, as the node does.
 */
package searchnode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class SearchNodeStandIn implements AutoCloseable {

	private final ServerSocket server;

	private final ObjectMapper json = new ObjectMapper();

	/** index name to its documents, each with its "_id" and "_source" */
	private final Map<String, List<Map<String, Object>>> indices = new HashMap<>();

	/**
	 * Listens on 127.0.0.1 and the given port (0: a free one). Plain HTTP/1.1 over a socket, one
	 * request a connection: the client's paths may lack their leading "/" ("_bulk"), which the node
	 * takes as they are.
	 */
	public SearchNodeStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), "search-node-request");
					t.setDaemon(true);
					t.start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "search-node");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = line(in).split(" ");
			int length = 0;
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				if (h.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			byte[] body = new byte[length];
			for (int n = 0; n < length;) {
				int r = in.read(body, n, length - n);
				if (r < 0) {
					throw new IOException("request body cut short");
				}
				n += r;
			}
			int[] status = { 200 };
			byte[] out = json.writeValueAsBytes(answer(request[0], request[1], new String(body, StandardCharsets.UTF_8), status));
			OutputStream os = s.getOutputStream();
			os.write(("HTTP/1.1 " + status[0] + (status[0] < 300 ? " OK" : " Error") + "\r\nContent-Type: application/json; "
					+ "charset=UTF-8\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII));
			os.write(out);
			os.flush();
		} catch (IOException | RuntimeException e) {
			// the caller sees the connection closed
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private Object answer(String method, String uri, String body, int[] status) {
		List<String> path = new ArrayList<>();
		for (String s : URI.create(uri).getPath().split("/")) {
			if (!s.isEmpty()) {
				path.add(s);
			}
		}
		try {
			synchronized (indices) {
				String action = path.isEmpty() ? "" : path.get(path.size() - 1);
				if (path.size() == 1 && "GET".equals(method)) {
					docs(path.get(0)); // 404 when it is missing
					return Collections.singletonMap(path.get(0), new HashMap());
				} else if (path.size() == 1 && "PUT".equals(method)) {
					if (indices.containsKey(path.get(0))) {
						throw new IllegalArgumentException("resource_already_exists_exception: index [" + path.get(0) + "]");
					}
					indices.put(path.get(0), new ArrayList<>());
					return Collections.singletonMap("acknowledged", true);
				} else if (path.size() == 1 && "_bulk".equals(action)) {
					return bulk(body);
				} else if (path.size() == 2 && "_doc".equals(action)) {
					status[0] = 201;
					return add(path.get(0), json.readValue(body, Map.class));
				} else if (path.size() == 2 && "_search".equals(action)) {
					return search(path.get(0), body.trim().isEmpty() ? new HashMap() : json.readValue(body, Map.class));
				} else if (path.size() == 2 && "_delete_by_query".equals(action)) {
					return deleteByQuery(path.get(0), json.readValue(body, Map.class));
				}
				status[0] = 400;
				return error("no handler found for uri [" + uri + "] and method [" + method + "]");
			}
		} catch (IndexMissing e) {
			status[0] = 404;
			return error("index_not_found_exception: no such index [" + e.getMessage() + "]");
		} catch (Exception e) {
			status[0] = 400;
			return error(String.valueOf(e.getMessage()));
		}
	}

	private Map add(String index, Map source) {
		Map<String, Object> doc = new HashMap<>();
		doc.put("_id", UUID.randomUUID().toString());
		doc.put("_source", source);
		List<Map<String, Object>> docs = indices.get(index);
		if (docs == null) {
			docs = new ArrayList<>();
			indices.put(index, docs);
		}
		docs.add(doc);
		Map answer = new LinkedHashMap();
		answer.put("_index", index);
		answer.put("_id", doc.get("_id"));
		answer.put("result", "created");
		return answer;
	}

	/** Lines of an action ({"index":{"_index":…}}) each followed by its document. */
	private Map bulk(String body) throws IOException {
		List items = new ArrayList();
		String[] lines = body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			Map action = json.readValue(lines[i], Map.class);
			Map meta = (Map) action.get("index");
			if (meta == null || meta.get("_index") == null || i + 1 >= lines.length) {
				throw new IllegalArgumentException("Malformed action/metadata line [" + (i + 1) + "]");
			}
			Map added = add((String) meta.get("_index"), json.readValue(lines[++i], Map.class));
			added.put("status", 201);
			items.add(Collections.singletonMap("index", added));
		}
		Map answer = new LinkedHashMap();
		answer.put("errors", false);
		answer.put("items", items);
		return answer;
	}

	private List<Map<String, Object>> docs(String index) {
		List<Map<String, Object>> docs = indices.get(index);
		if (docs == null) {
			throw new IndexMissing(index);
		}
		return docs;
	}

	private Map search(String index, Map body) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> doc : docs(index)) {
			if (matches(body.get("query"), (Map) doc.get("_source"))) {
				found.add(doc);
			}
		}
		sort(found, body.get("sort"));
		int from = body.get("from") == null ? 0 : ((Number) body.get("from")).intValue();
		int size = body.get("size") == null ? 10 : ((Number) body.get("size")).intValue();
		List hits = new ArrayList();
		for (int i = from; i < Math.min(found.size(), from + size); i++) {
			Map hit = new LinkedHashMap();
			hit.put("_index", index);
			hit.put("_id", found.get(i).get("_id"));
			hit.put("_source", source((Map) found.get(i).get("_source"), body.get("_source")));
			hits.add(hit);
		}
		Map total = new LinkedHashMap();
		total.put("value", found.size());
		total.put("relation", "eq");
		Map outer = new LinkedHashMap();
		outer.put("total", total);
		outer.put("hits", hits);
		return Collections.singletonMap("hits", outer);
	}

	private Map deleteByQuery(String index, Map body) {
		int deleted = 0;
		for (Iterator<Map<String, Object>> it = docs(index).iterator(); it.hasNext();) {
			if (matches(body.get("query"), (Map) it.next().get("_source"))) {
				it.remove();
				deleted++;
			}
		}
		return Collections.singletonMap("deleted", deleted);
	}

	/** "_source": a field name or a list of them keeps only those; false keeps none. */
	private Object source(Map source, Object filter) {
		if (filter == null || Boolean.TRUE.equals(filter)) {
			return source;
		}
		Map kept = new LinkedHashMap();
		if (Boolean.FALSE.equals(filter)) {
			return kept;
		}
		List fields = filter instanceof List ? (List) filter : Collections.singletonList(filter);
		for (Object f : fields) {
			if (source.containsKey(f)) {
				kept.put(f, source.get(f));
			}
		}
		return kept;
	}

	/** "sort": {field: order}, or a list of those and of field names (ascending). */
	private void sort(List<Map<String, Object>> docs, Object sort) {
		if (sort == null) {
			return;
		}
		List keys = sort instanceof List ? (List) sort : Collections.singletonList(sort);
		Comparator<Map<String, Object>> order = null;
		for (Object key : keys) {
			Map<String, Object> spec = key instanceof Map ? (Map) key : Collections.singletonMap(String.valueOf(key), "asc");
			for (Map.Entry<String, Object> e : spec.entrySet()) {
				Object dir = e.getValue() instanceof Map ? ((Map) e.getValue()).get("order") : e.getValue();
				String field = e.getKey();
				Comparator<Map<String, Object>> c = (a, b) -> compare(((Map) a.get("_source")).get(field),
						((Map) b.get("_source")).get(field));
				if ("desc".equals(dir)) {
					c = c.reversed();
				}
				order = order == null ? c : order.thenComparing(c);
			}
		}
		if (order != null) {
			docs.sort(order);
		}
	}

	private boolean matches(Object query, Map source) {
		if (query == null) {
			return true;
		}
		Map<String, Object> q = (Map) query;
		for (Map.Entry<String, Object> clause : q.entrySet()) {
			Object arg = clause.getValue();
			switch (clause.getKey()) {
			case "match_all":
				break;
			case "bool":
				Map bool = (Map) arg;
				for (Object must : list(bool.get("must"))) {
					if (!matches(must, source)) {
						return false;
					}
				}
				for (Object filter : list(bool.get("filter"))) {
					if (!matches(filter, source)) {
						return false;
					}
				}
				for (Object not : list(bool.get("must_not"))) {
					if (matches(not, source)) {
						return false;
					}
				}
				break;
			case "term":
			case "terms":
			case "range":
			case "wildcard":
				for (Map.Entry<String, Object> field : ((Map<String, Object>) arg).entrySet()) {
					if (!fieldMatches(clause.getKey(), field.getValue(), source.get(field.getKey()),
							source.containsKey(field.getKey()))) {
						return false;
					}
				}
				break;
			default:
				throw new IllegalArgumentException("unknown query [" + clause.getKey() + "]");
			}
		}
		return true;
	}

	private boolean fieldMatches(String kind, Object arg, Object value, boolean present) {
		if ("terms".equals(kind)) {
			for (Object t : (List) arg) {
				if (value != null && compare(t, value) == 0) {
					return true;
				}
			}
			return false;
		}
		if ("range".equals(kind)) {
			Map<String, Object> bounds = (Map) arg;
			if (!present || value == null) {
				return false;
			}
			for (Map.Entry<String, Object> b : bounds.entrySet()) {
				if (b.getValue() == null) {
					continue;
				}
				int c = compare(value, b.getValue());
				boolean in = "gte".equals(b.getKey()) ? c >= 0 : "gt".equals(b.getKey()) ? c > 0
						: "lte".equals(b.getKey()) ? c <= 0 : "lt".equals(b.getKey()) ? c < 0 : true;
				if (!in) {
					return false;
				}
			}
			return true;
		}
		Object wanted = arg instanceof Map ? ((Map) arg).get("value") : arg;
		if (value == null) {
			return false;
		}
		if ("term".equals(kind)) {
			return compare(wanted, value) == 0;
		}
		StringBuilder regex = new StringBuilder();
		for (char ch : String.valueOf(wanted).toCharArray()) {
			regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(value)).matches();
	}

	private static List list(Object o) {
		return o == null ? Collections.emptyList() : o instanceof List ? (List) o : Collections.singletonList(o);
	}

	/** Numbers by value, anything else by its text; a missing value sorts first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Map error(String reason) {
		return Collections.singletonMap("error", Collections.singletonMap("reason", reason));
	}

	private static class IndexMissing extends RuntimeException {
		private static final long serialVersionUID = 1L;

		IndexMissing(String index) {
			super(index);
		}
	}
}
