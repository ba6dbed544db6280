package standin;

import java.util.Locale;

/**
 * Stand-in server: the TfL feeds, written from linestatus.txt: TrackerNet's LineStatus XML (the
 * status now) and the syndication feed with feedId=1 (this weekend); and the journey planner page
 * the app's web view opens, which finds both ends in the gazetteer.
 */
final class Tfl {

	/** Average Underground speed, stops included (km/h), for the planner's journey time. */
	private static final double TUBE_KMH = 33;

	private final Data data;

	Tfl(Data data) {
		this.data = data;
	}

	Req.Resp handle(Req r) {
		if (r.path.equalsIgnoreCase("/TrackerNet/LineStatus")) {
			return lineStatus();
		}
		if (r.path.equalsIgnoreCase("/tfl/businessandpartners/syndication/feed.aspx")) {
			return "1".equals(r.q("feedId")) ? weekend() : Req.page(404, "text/plain", "Unknown feed");
		}
		if (r.path.startsWith("/plan-a-journey")) {
			return planner(r.q("from"), r.q("to"));
		}
		return Req.page(404, "text/plain", "Not found");
	}

	private Req.Resp lineStatus() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<ArrayOfLineStatus xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://webservices.lul.co.uk/\">\n");
		int id = 0;
		for (Data.Line l : data.lines) {
			String code = code(l.now());
			x.append("  <LineStatus ID=\"").append(id).append("\" StatusDetails=\"").append(esc(l.nowDetails())).append("\">\n")
					.append("    <BranchDisruptions />\n")
					.append("    <Line ID=\"").append(id + 1).append("\" Name=\"").append(esc(l.name())).append("\" />\n")
					.append("    <Status ID=\"").append(code).append("\" CssClass=\"")
					.append(code.equals("GS") ? "GoodService" : "DisruptedService").append("\" Description=\"").append(esc(l.now()))
					.append("\" IsActive=\"true\">\n")
					.append("      <StatusType ID=\"1\" Description=\"Line\" />\n")
					.append("    </Status>\n")
					.append("  </LineStatus>\n");
			id++;
		}
		x.append("</ArrayOfLineStatus>\n");
		return Req.page(200, "text/xml; charset=utf-8", x.toString());
	}

	private Req.Resp weekend() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Lines>\n");
		for (Data.Line l : data.lines) {
			String message = l.weekendDetails().isEmpty() ? l.weekend() : l.weekendDetails();
			x.append("  <Line>\n")
					.append("    <Name>").append(esc(l.name())).append("</Name>\n")
					.append("    <Colour>").append(l.colour()).append("</Colour>\n")
					.append("    <BgColour>").append(l.bgColour()).append("</BgColour>\n")
					.append("    <Status>\n")
					.append("      <Text>").append(esc(l.weekend())).append("</Text>\n")
					.append("      <Message>\n")
					.append("        <Text>").append(esc(message)).append("</Text>\n")
					.append("      </Message>\n")
					.append("    </Status>\n")
					.append("  </Line>\n");
		}
		x.append("</Lines>\n");
		return Req.page(200, "text/xml; charset=utf-8", x.toString());
	}

	private Req.Resp planner(String from, String to) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Plan a journey</title></head><body>"
				+ "<h1>Plan a journey</h1><form method=\"get\" action=\"/plan-a-journey/\">"
				+ "<p>From <input name=\"from\" value=\"" + esc(from == null ? "" : from) + "\"></p>"
				+ "<p>To <input name=\"to\" value=\"" + esc(to == null ? "" : to) + "\"></p>"
				+ "<p><input type=\"submit\" value=\"Plan my journey\"></p></form>");
		if (from != null && to != null) {
			Data.Place a = find(from);
			Data.Place b = find(to);
			if (a == null || b == null) {
				h.append("<p>Sorry, we could not find ").append(esc(a == null ? from : to)).append(".</p>");
			} else {
				// The journey time comes only from the distance Data.km gives between the two
				// places, at the fixed average speed plus five minutes, unlike TfL's real planner,
				// which routes over the network. For example, 11 km gives 11 / 33 * 60 = 20
				// minutes, plus 5, so about 25 minutes; any result under one minute is raised to
				// 1.
				double km = Data.km(a.lat(), a.lng(), b.lat(), b.lng());
				h.append("<p>").append(esc(a.formatted())).append(" to ").append(esc(b.formatted())).append(": ")
						.append(String.format(Locale.UK, "%.1f km, about %d minutes by Underground.", km,
								Math.max(1, Math.round(km / TUBE_KMH * 60 + 5))))
						.append("</p>");
			}
		}
		return Req.page(200, "text/html; charset=utf-8", h.append("</body></html>").toString());
	}

	private Data.Place find(String text) {
		String t = text.toLowerCase(Locale.UK).trim();
		for (Data.Place p : data.places) {
			if (!t.isEmpty() && p.searchText().contains(t)) {
				return p;
			}
		}
		return null;
	}

	/** TrackerNet status codes: initials of the description ("Minor Delays" -> MD). */
	private static String code(String description) {
		StringBuilder c = new StringBuilder();
		for (String w : description.split("\\s+")) {
			if (!w.isEmpty()) {
				c.append(Character.toUpperCase(w.charAt(0)));
			}
		}
		return c.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
