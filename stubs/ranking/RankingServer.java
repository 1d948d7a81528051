// A stand-in for the game's ranking server, not the real one: it keeps the scores it is sent in memory
// and answers /score/mobile_rank.php the way RankingManager.parse reads it. It checks no check value.
// Run: java stubs/ranking/RankingServer.java PORT
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
	private static class Score {
		String uid;
		String name;
		int[] v = new int[4];	// Total, Score, Combo, Lv
		long time;
	}

	private final Map<String, List<Score>> scores = new HashMap<>();	// game id + "," + stage

	public static HttpServer start(int port) throws IOException {
		RankingServer ranking = new RankingServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score/mobile_rank.php", ranking::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/score/mobile_rank.php");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		String answer;
		try {
			List<Score> list = scores.computeIfAbsent(Integer.parseInt(query.get("a")) + "," + Integer.parseInt(query.get("d")), k -> new ArrayList<>());
			if (query.containsKey("b")) {
				Score score = new Score();
				score.uid = ("_" + query.get("b") + "______________").substring(0, 15);
				score.name = query.getOrDefault("c", "");
				for (int i = 0; i < 4; i++) {
					score.v[i] = Integer.parseInt(query.get(String.valueOf((char)('e' + i))));
				}
				score.time = System.currentTimeMillis();
				list.add(0, score);	// 同点は新しい方が上
				list.sort(Comparator.comparingInt(s -> -s.v[0]));
			}
			StringBuilder builder = new StringBuilder("=ok\n=all\n");
			rows(builder, list, 0);
			builder.append("=1h\n");
			rows(builder, list, System.currentTimeMillis() - 3600000);
			answer = builder.toString();
		} catch (RuntimeException e) {
			answer = "=err\n";
		}

		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void rows(StringBuilder builder, List<Score> list, long since) {
		int n = 0;
		for (int i = 0; i < list.size() && n < 10; i++) {
			Score s = list.get(i);
			if (s.time >= since) {
				String name = s.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
				builder.append(s.uid + "," + name + "," + s.v[0] + "," + s.v[1] + "," + s.v[2] + "," + s.v[3] + "\n");
				n++;
			}
		}
	}
}
