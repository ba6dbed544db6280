package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: the data files of stubs/server/data (read once per server instance) and the
 * geography the answers are worked out with.
 */
final class Data {

	/** One place of gazetteer.txt. */
	record Place(String category, String name, String number, String street, String area, String town,
			String postcode, double lat, double lng) {

		/** "Name, 12 Street" or "12 Street" or "Name, Street". */
		String line1() {
			String streetPart = (number.isEmpty() ? "" : number + " ") + street;
			return name.isEmpty() ? streetPart : name + ", " + streetPart;
		}

		String formatted() {
			return line1() + ", " + town + " " + postcode + ", UK";
		}

		String searchText() {
			return (name + " " + number + " " + street + " " + area + " " + town + " " + postcode).toLowerCase();
		}
	}

	/** One row of linestatus.txt. */
	record Line(String name, String colour, String bgColour, String now, String nowDetails, String weekend,
			String weekendDetails) {
	}

	final List<Place> places = new ArrayList<>();
	final List<Line> lines = new ArrayList<>();
	final JsonObject coverage;
	final JsonObject vehicles;
	final JsonObject companies;
	final JsonObject settings;
	final JsonObject customers;

	Data(File dir) throws IOException {
		for (String[] f : rows(new File(dir, "gazetteer.txt"), 9)) {
			places.add(new Place(f[0], f[1], f[2], f[3], f[4], f[5], f[6], Double.parseDouble(f[7]), Double.parseDouble(f[8])));
		}
		for (String[] f : rows(new File(dir, "linestatus.txt"), 7)) {
			lines.add(new Line(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
		}
		coverage = json(new File(dir, "coverage.json"));
		vehicles = json(new File(dir, "vehicles.json"));
		companies = json(new File(dir, "companies.json"));
		settings = json(new File(dir, "settings.json"));
		customers = json(new File(dir, "customers.json"));
	}

	private static List<String[]> rows(File f, int columns) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\\|", -1);
			if (cells.length != columns) {
				throw new IOException(f + ": expected " + columns + " fields in: " + line);
			}
			out.add(cells);
		}
		return out;
	}

	private static JsonObject json(File f) throws IOException {
		return JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static JsonArray array(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	// ---- coverage and vehicles

	/** The first coverage area holding the point, or null. */
	JsonObject areaAt(double lat, double lng) {
		for (JsonElement e : array(coverage, "areas")) {
			JsonObject a = e.getAsJsonObject();
			if (km(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()) <= a.get("radiusKm").getAsDouble()) {
				return a;
			}
		}
		return null;
	}

	/** The vehicle category with this id, or null. */
	JsonObject category(int id) {
		for (JsonElement s : array(vehicles, "serviceLevels")) {
			for (JsonElement c : array(s.getAsJsonObject(), "vehicleCategories")) {
				if (c.getAsJsonObject().get("id").getAsInt() == id) {
					return c.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** The companies that serve the point (within their service radius) with this category, nearest first. */
	List<JsonObject> companiesServing(double lat, double lng, int categoryId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : array(companies, "companies")) {
			JsonObject c = e.getAsJsonObject();
			boolean runs = false;
			for (JsonElement id : array(c, "vehicleCategories")) {
				runs |= id.getAsInt() == categoryId;
			}
			if (runs && km(lat, lng, companyLat(c), companyLng(c)) <= c.get("serviceRadiusKm").getAsDouble()) {
				out.add(c);
			}
		}
		out.sort((a, b) -> Double.compare(km(lat, lng, companyLat(a), companyLng(a)), km(lat, lng, companyLat(b), companyLng(b))));
		return out;
	}

	static double companyLat(JsonObject c) {
		return c.get("companyLatitude").getAsDouble();
	}

	static double companyLng(JsonObject c) {
		return c.get("companyLongitude").getAsDouble();
	}

	// ---- geography

	/** Straight-line distance in km (haversine). */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Road distance in km between two points (straight line times the road factor). */
	double roadKm(double lat1, double lng1, double lat2, double lng2) {
		return km(lat1, lng1, lat2, lng2) * vehicles.get("roadFactor").getAsDouble();
	}

	/** Free-flow driving time in minutes for a road distance. */
	double minutes(double roadKm) {
		return roadKm / vehicles.get("averageSpeedKmh").getAsDouble() * 60.0;
	}

	/** The gazetteer place nearest to the point. */
	Place nearest(double lat, double lng) {
		Place best = null;
		for (Place p : places) {
			if (best == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng)) {
				best = p;
			}
		}
		return best;
	}

	/** Wall-clock time in ms. */
	static long now() {
		return java.time.Instant.now().toEpochMilli();
	}
}
