// Stand-in for the ad server (not served), mounted by Backend at /adserver: answers the ad SDK's request
// GET /adserver?siteid=..&position=..&<ad server parameters> with a creative built from the request (an MRAID
// banner naming the position and the targeting parameters; a full-screen creative for the interstitial and
// preload positions), or with a no-campaign page (carrying NO_CAMPAIGN) for an unknown site or position. It also
// serves /adserver/mraid.js (the SDK injects the real bridge; the creative's reference marks it as MRAID) and
// /adserver/landing, the page a creative opens.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AdHandler implements HttpHandler {

	/** The text of a no-campaign page. */
	public static final String NO_CAMPAIGN = "ADVANTAGE-NO-CAMPAIGN";
	/** The site the app asks for ("") and the positions booked on it (util/AdvantageUtils). */
	public static final String SITE = "";
	public static final Set<String> POSITIONS = new HashSet<>(Arrays.asList("2823600", "2823601", "2823603", "2823604",
			"2823605", "2823606", "2823607", "2823610", "2823611", "2823615", "2823616", "2823620", "2823621", "2823625", "2823627"));
	/** Positions whose creative fills the screen. */
	public static final Set<String> FULL_SCREEN = new HashSet<>(Arrays.asList("2823603", "2823604"));

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new TreeMap<>();
			Backend.decodeForm(ex.getRequestURI().getRawQuery(), q);
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "method not allowed");
			} else if (path.equals("/adserver/mraid.js")) {
				send(ex, 200, "application/javascript", "/* mraid: the bridge (window.mraid) is provided by the SDK that shows this creative. */\n");
			} else if (path.equals("/adserver/landing")) {
				send(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>Anzeige</title></head><body><h1>Angebot zur Position "
						+ esc(q.get("position")) + "</h1></body></html>");
			} else if (path.equals("/adserver") || path.equals("/adserver/")) {
				String site = q.getOrDefault("siteid", "");
				String position = q.getOrDefault("position", "");
				if (!SITE.equals(site) || !POSITIONS.contains(position))
					send(ex, 200, "text/html", "<!DOCTYPE html><html><head></head><body><!-- " + NO_CAMPAIGN + " --></body></html>");
				else
					send(ex, 200, "text/html", creative(site, position, q, "http://" + String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll("[^A-Za-z0-9.:\\[\\]-]", "")));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	/** An MRAID creative naming the position and the targeting parameters (prf[...]) of the request. */
	static String creative(String site, String position, Map<String, String> q, String base) {
		boolean full = FULL_SCREEN.contains(position);
		StringBuilder targeting = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet())
			if (e.getKey().startsWith("prf[") && !e.getKey().startsWith("prf[AD"))
				targeting.append(targeting.length() > 0 ? ", " : "").append(esc(e.getKey().substring(4, e.getKey().length() - 1)))
						.append('=').append(esc(e.getValue()));
		String landing = base + "/adserver/landing?position=" + position;
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<script src=\"/adserver/mraid.js\"></script>\n"
				+ "<style>body{margin:0;font-family:sans-serif}#ad{box-sizing:border-box;width:100%;height:" + (full ? "100vh" : "50px")
				+ ";padding:4px 8px;background:#336699;color:#fff;overflow:hidden}#ad small{display:block;font-size:10px}</style>\n"
				+ "</head>\n<body>\n<div id=\"ad\" data-site=\"" + esc(site) + "\" data-position=\"" + esc(position) + "\">"
				+ "<b>Anzeige " + esc(position) + "</b><small>" + targeting + "</small>"
				+ (full ? "<button id=\"close\" onclick=\"mraid.close()\">Schlie&szlig;en</button>" : "") + "</div>\n"
				+ "<script>\n"
				+ "function adStart(){document.getElementById('ad').onclick=function(e){if(e.target.id!='close'){mraid.open('" + landing + "')}}}\n"
				+ "if(window.mraid){if(mraid.getState()=='loading'){mraid.addEventListener('ready',adStart)}else{adStart()}}\n"
				+ "</script>\n</body>\n</html>\n";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
