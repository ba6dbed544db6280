/*
 * Answers geocoding and distance-matrix requests from the gazetteer in Data. handle picks the API
 * by path, geocoding matches query words or the nearest places and builds Google-shaped results,
 * and the matrix locates each origin and destination.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in server: Google's geocoding (maps/api/geocode/json, by address= and by latlng=) and
 * distance matrix (maps/api/distancematrix/json) in the JSON shapes Google uses, worked out from
 * the gazetteer and the distance between points.
 */
final class Google {

	/** A street-level answer needs a gazetteer place this near (km); farther away only the town is known. */
	private static final double STREET_KM = 1.5;
	/** Farther than this from every place (km), nothing is known of the point. */
	private static final double TOWN_KM = 25;

	private final Data data;

	Google(Data data) {
		this.data = data;
	}

	/**
	 * The key parameter is never read, whereas Google's web services refuse requests without a
	 * valid key.
	 */
	Req.Resp handle(Req r) {
		if (r.path.equals("/maps/api/geocode/json")) {
			return r.q("latlng") != null ? reverse(r.q("latlng")) : forward(r);
		}
		if (r.path.equals("/maps/api/distancematrix/json")) {
			return matrix(r);
		}
		return Req.json(404, Req.obj("status", "NOT_FOUND", "error_message", "Unknown API " + r.path));
	}

	/** latlng=lat,lng: the places nearest the point, nearest first, then its town. */
	private Req.Resp reverse(String latlng) {
		double[] p = point(latlng);
		if (p == null) {
			return answer(new JsonArray(), "INVALID_REQUEST", "Invalid request. Invalid 'latlng' parameter.");
		}
		List<Data.Place> near = new ArrayList<>(data.places);
		near.sort(Comparator.comparingDouble(x -> Data.km(p[0], p[1], x.lat(), x.lng())));
		JsonArray results = new JsonArray();
		for (Data.Place place : near.subList(0, Math.min(3, near.size()))) {
			if (Data.km(p[0], p[1], place.lat(), place.lng()) <= STREET_KM) {
				results.add(result(place));
			}
		}
		if (!near.isEmpty() && Data.km(p[0], p[1], near.get(0).lat(), near.get(0).lng()) <= TOWN_KM) {
			results.add(town(near.get(0)));
		}
		return answer(results, results.size() > 0 ? "OK" : "ZERO_RESULTS", null);
	}

	/** address=...: the places whose name and address hold every word asked, nearest the bounds' centre first. */
	private Req.Resp forward(Req r) {
		String address = r.q("address");
		if (address == null || address.isBlank()) {
			return answer(new JsonArray(), "INVALID_REQUEST", "Invalid request. Missing the 'address' parameter.");
		}
		String[] words = address.toLowerCase(Locale.UK).replace("'", "").replace(",", " ").trim().split("\\s+");
		List<Data.Place> found = new ArrayList<>();
		for (Data.Place place : data.places) {
			String text = place.searchText().replace("'", "") + " uk united kingdom gb";
			boolean all = true;
			// Every asked word must appear as a substring of the place text, so a misspelled or
			// extra word gives ZERO_RESULTS, where Google's geocoder tolerates such input.
			for (String w : words) {
				all &= text.contains(w);
			}
			if (all) {
				found.add(place);
			}
		}
		double[] centre = boundsCentre(r.q("bounds"));
		// Here the bounds centre orders the matches, and without bounds the gazetteer order stays;
		// Google treats bounds only as a preference.
		if (centre != null) {
			found.sort(Comparator.comparingDouble(x -> Data.km(centre[0], centre[1], x.lat(), x.lng())));
		}
		JsonArray results = new JsonArray();
		for (Data.Place place : found.subList(0, Math.min(10, found.size()))) {
			results.add(result(place));
		}
		return answer(results, results.size() > 0 ? "OK" : "ZERO_RESULTS", null);
	}

	/** origins=a|b&destinations=c|d, each "lat,lng" or an address: road distance and free-flow time. */
	private Req.Resp matrix(Req r) {
		String origins = r.q("origins");
		String destinations = r.q("destinations");
		if (origins == null || destinations == null) {
			return Req.json(200, Req.obj("status", "INVALID_REQUEST", "rows", new JsonArray()));
		}
		JsonArray originNames = new JsonArray();
		JsonArray destinationNames = new JsonArray();
		JsonArray rows = new JsonArray();
		String[] dests = destinations.split("\\|");
		for (String o : origins.split("\\|")) {
			double[] from = locate(o);
			originNames.add(from == null ? "" : name(from));
			JsonArray elements = new JsonArray();
			for (String d : dests) {
				double[] to = locate(d);
				if (from == null || to == null) {
					elements.add(Req.obj("status", "NOT_FOUND"));
					continue;
				}
				// Distance is the straight line times roadFactor and time follows from
				// averageSpeedKmh, not from a route along real roads as Google computes it.
				double km = data.roadKm(from[0], from[1], to[0], to[1]);
				int metres = (int) Math.round(km * 1000);
				int seconds = (int) Math.round(data.minutes(km) * 60);
				// The duration text always says "mins", even for one minute, where Google writes
				// "1 min".
				elements.add(Req.obj(
						"distance", Req.obj("value", metres, "text", String.format(Locale.UK, "%.1f km", km)),
						"duration", Req.obj("value", seconds, "text", Math.max(1, Math.round(seconds / 60.0)) + " mins"),
						"status", "OK"));
			}
			rows.add(Req.obj("elements", elements));
		}
		for (String d : dests) {
			double[] to = locate(d);
			destinationNames.add(to == null ? "" : name(to));
		}
		return Req.json(200, Req.obj("destination_addresses", destinationNames, "origin_addresses", originNames,
				"rows", rows, "status", "OK"));
	}

	private double[] locate(String s) {
		double[] p = point(s);
		if (p != null) {
			return p;
		}
		String text = s.toLowerCase(Locale.UK);
		for (Data.Place place : data.places) {
			if (place.searchText().contains(text) || place.formatted().toLowerCase(Locale.UK).contains(text)) {
				return new double[] { place.lat(), place.lng() };
			}
		}
		return null;
	}

	private String name(double[] p) {
		Data.Place n = data.nearest(p[0], p[1]);
		return n == null || Data.km(p[0], p[1], n.lat(), n.lng()) > STREET_KM ? p[0] + "," + p[1] : n.formatted();
	}

	private static double[] point(String s) {
		String[] parts = s == null ? new String[0] : s.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** bounds=lat1,lng1|lat2,lng2: its centre. */
	private static double[] boundsCentre(String bounds) {
		String[] corners = bounds == null ? new String[0] : bounds.split("\\|");
		if (corners.length != 2) {
			return null;
		}
		double[] a = point(corners[0]);
		double[] b = point(corners[1]);
		return a == null || b == null ? null : new double[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
	}

	private static Req.Resp answer(JsonArray results, String status, String error) {
		JsonObject o = Req.obj("results", results, "status", status);
		if (error != null) {
			o.addProperty("error_message", error);
		}
		return Req.json(200, o);
	}

	private static JsonObject component(String longName, String shortName, String... types) {
		JsonArray t = new JsonArray();
		for (String type : types) {
			t.add(type);
		}
		return Req.obj("long_name", longName, "short_name", shortName, "types", t);
	}

	/** A full address result for a gazetteer place. */
	private static JsonObject result(Data.Place p) {
		JsonArray c = new JsonArray();
		if (!p.name().isEmpty()) {
			c.add(component(p.name(), p.name(), p.category().equals("address") ? "premise" : "point_of_interest", "establishment"));
		}
		if (!p.number().isEmpty()) {
			c.add(component(p.number(), p.number(), "street_number"));
		}
		c.add(component(p.street(), p.street(), "route"));
		c.add(component(p.area(), p.area(), "sublocality", "sublocality_level_1", "political"));
		c.add(component(p.town(), p.town(), "postal_town"));
		if (p.town().equals("London")) {
			c.add(component("London", "London", "locality", "political"));
			c.add(component("Greater London", "Greater London", "administrative_area_level_2", "political"));
		}
		c.add(component("England", "England", "administrative_area_level_1", "political"));
		c.add(component("United Kingdom", "GB", "country", "political"));
		c.add(component(p.postcode(), p.postcode(), "postal_code"));
		JsonArray types = new JsonArray();
		if (p.name().isEmpty()) {
			types.add("street_address");
		} else {
			types.add("point_of_interest");
			types.add("establishment");
		}
		return Req.obj("address_components", c, "formatted_address", p.formatted(),
				"geometry", Req.obj("location", Req.obj("lat", p.lat(), "lng", p.lng()), "location_type", "ROOFTOP"),
				"place_id", "standin-" + Integer.toHexString(p.formatted().hashCode()), "types", types);
	}

	/** The town (locality) result of the town a place lies in. */
	private JsonObject town(Data.Place p) {
		double lat = 0;
		double lng = 0;
		int n = 0;
		for (Data.Place q : data.places) {
			if (q.town().equals(p.town())) {
				lat += q.lat();
				lng += q.lng();
				n++;
			}
		}
		JsonArray c = new JsonArray();
		c.add(component(p.town(), p.town(), "locality", "political"));
		c.add(component("England", "England", "administrative_area_level_1", "political"));
		c.add(component("United Kingdom", "GB", "country", "political"));
		JsonArray types = new JsonArray();
		types.add("locality");
		types.add("political");
		return Req.obj("address_components", c, "formatted_address", p.town() + ", UK",
				"geometry", Req.obj("location", Req.obj("lat", lat / n, "lng", lng / n), "location_type", "APPROXIMATE"),
				"place_id", "standin-town-" + Integer.toHexString(p.town().hashCode()), "types", types);
	}
}
