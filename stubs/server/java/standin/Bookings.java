/*
 * Simulates the booking backend in memory. Bookings, quotes, card transactions and driver ratings
 * live in the maps below, keyed by counters that start at fixed values. Every call to handle first
 * runs advance over all bookings, so statuses move from NEW through CONFIRMED and LIVE to
 * COMPLETED by the clock and the settings in Data alone, and tracking positions are straight-line
 * interpolations between the company, the pick-up and the drop-off. book() takes a card only after
 * a 3-D Secure round trip: createTransaction hands out an md, acs serves the check page for it,
 * and transactionCallback marks the transaction authorised when the posted pares equals pares(md);
 * cards go the same way through addCard, acs and cardCallback, which marks the card checked. The
 * test accessors lock on the backend object, while handle takes no lock itself.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in server: the booking side of the backend. Coverage and vehicle categories by position,
 * quotes priced from the journey's road distance and the category's fare data, bookings and how
 * they move on (a company near the pick-up takes the booking, its driver sets off before the
 * pick-up time, drives the passenger and completes it), driver tracking, cancelling, ratings,
 * payment cards and transactions with their 3-D Secure step (the ACS page is served here too),
 * account top-ups, and the cab company directory.
 */
public final class Bookings {

	/** Status ids as the app reads them. */
	public static final int NEW = 0, CONFIRMED = 1, LIVE = 2, COMPLETED = 3, CANCELLED = 4, EXPIRED = 5;
	/** Driver status in the tracking answer: above 40 the passenger is on board. */
	static final int DRIVER_ON_THE_WAY = 30, DRIVER_PASSENGER_ON_BOARD = 50;
	/** Dates go both ways as local time with a literal Z, as the app writes and reads them. */
	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static final class Booking {
		public final int id;
		public final int customerId;
		/** The journey as posted to book/ (origin, destination, vehicle, passengers ...). */
		public final JsonObject journey;
		public final long created;
		public final long pickupTime;
		public final Quote quote;
		public final String paymentType;
		public final Double price;
		public int statusId = NEW;
		public String companyId;
		public int driverId;
		public long allocatedAt;
		public long dispatchedAt;
		public Integer paymentTransactionId;
		public JsonObject rating;

		Booking(int id, int customerId, JsonObject journey, long pickupTime, Quote quote, String paymentType, Double price) {
			this.id = id;
			this.customerId = customerId;
			this.journey = journey;
			this.created = Data.now();
			this.pickupTime = pickupTime;
			this.quote = quote;
			this.paymentType = paymentType;
			this.price = price;
		}
	}

	/** A priced journey, or the code that tells why there is no price. */
	public static final class Quote {
		public int id;
		public String code = "";
		public String text = "";
		public JsonObject area;
		public JsonObject category;
		public double fromLat, fromLng, toLat, toLng;
		public double roadKm;
		public double minutes;
		public double minPrice, maxPrice;
		public boolean hasCash, hasCard, hasPrepaid;
		public String voucherError = "";
		public JsonObject voucher;
		public String redirectUrl;

		boolean ok() {
			return code.isEmpty();
		}

		boolean metered() {
			return category != null && "metered".equals(Req.str(category, "fareType", ""));
		}

		/** The price for a payment type ("cash", "card_or_epayment", "prepaid"): the upper price less a voucher that applies. */
		double priceFor(String paymentType) {
			Double d = discount(paymentType);
			return d != null && d >= 0 ? d : maxPrice;
		}

		/** The voucher price for a payment type, -1 when the voucher does not apply to it, null without a voucher. */
		Double discount(String paymentType) {
			if (voucher == null) {
				return null;
			}
			String kind = paymentType.startsWith("card") ? "card" : paymentType;
			for (JsonElement t : Data.array(voucher, "paymentTypes")) {
				if (t.getAsString().equals(kind)) {
					return Backend.round(Math.max(0, maxPrice - Req.num(voucher, "amount", 0)));
				}
			}
			return -1.0;
		}
	}

	/** A card payment (for a booking or a top-up), authorised once its 3-D Secure check passed. */
	public static final class Transaction {
		public final int id;
		public final int customerId;
		public final int cardId;
		public final double amount;
		public final String md;
		public boolean authorised;
		public Integer bookingId;

		Transaction(int id, int customerId, int cardId, double amount) {
			this.id = id;
			this.customerId = customerId;
			this.cardId = cardId;
			this.amount = amount;
			this.md = "T" + id + "-" + UUID.randomUUID().toString().substring(0, 8);
		}
	}

	private final Backend backend;
	private final Data data;
	final Map<Integer, Booking> bookings = new LinkedHashMap<>();
	final Map<Integer, Quote> quotes = new LinkedHashMap<>();
	final Map<Integer, Transaction> transactions = new LinkedHashMap<>();
	final Map<Integer, List<Double>> driverRatings = new LinkedHashMap<>();
	private int nextBooking = 30001;
	private int nextQuote = 60001;
	private int nextTransaction = 80001;

	Bookings(Backend backend, Data data) {
		this.backend = backend;
		this.data = data;
	}

	// ---- state, for tests

	public List<Booking> bookings() {
		synchronized (backend) {
			for (Booking b : bookings.values()) {
				advance(b);
			}
			return new ArrayList<>(bookings.values());
		}
	}

	/**
	 * Puts a cash booking of the customer straight into the state, with any pick-up time (book/
	 * takes none in the past): the journey as book/ takes it, priced as book/ prices it, and past
	 * NEW taken by a driver as a company takes it, then given the status.
	 */
	public Booking add(int customerId, JsonObject journey, long pickupTime, int statusId) {
		synchronized (backend) {
			JsonObject undated = journey.deepCopy();
			undated.remove("date");
			Quote q = price(undated);
			if (!q.ok()) {
				throw new IllegalArgumentException(q.text);
			}
			q.id = nextQuote++;
			quotes.put(q.id, q);
			Booking b = new Booking(nextBooking++, customerId, journey.deepCopy(), pickupTime, q, "cash", q.priceFor("cash"));
			bookings.put(b.id, b);
			if (statusId != NEW) {
				allocate(b, Data.now());
				b.statusId = statusId;
				b.dispatchedAt = b.allocatedAt;
			}
			return b;
		}
	}

	public List<Transaction> transactions() {
		synchronized (backend) {
			return new ArrayList<>(transactions.values());
		}
	}

	boolean owns(Backend.Customer c, int bookingId) {
		Booking b = bookings.get(bookingId);
		return b != null && b.customerId == c.id;
	}

	// ---- dispatch

	Req.Resp handle(Req r, String[] p) {
		for (Booking b : bookings.values()) {
			advance(b);
		}
		String s1 = p.length > 1 ? p[1] : "";
		switch (p.length > 0 ? p[0] : "") {
		case "coverage":
			return coverage(r);
		case "quote":
			return quote(r);
		case "book":
			return book(r);
		case "bookings":
			return bookingsPath(r, p);
		case "paymentTransactions":
			return s1.equals("callback3d") ? transactionCallback(r) : createTransaction(r);
		case "paymentProfiles":
			return s1.equals("callback3d") ? cardCallback(r) : r.method.equals("POST") ? addCard(r) : cards(r);
		case "ratings":
			return s1.equals("forBooking") && p.length > 2 ? ratingFor(r, p[2]) : s1.equals("fromCustomer") ? rate(r) : Backend.notFound();
		case "tracking":
			return p.length > 3 ? tracking(r, p[p.length - 1]) : Backend.notFound();
		case "drivers":
			return p.length > 2 && p[2].equals("portrait") ? portrait(p[1]) : Backend.notFound();
		case "companies":
			return s1.equals("getByLocation") ? companies(r) : Backend.notFound();
		default:
			return Backend.notFound();
		}
	}

	// ---- coverage and vehicle categories

	/** coverage/forLocation/?lat&lng[&notice][&toLat&toLng][&fareTypeId]: 204 outside every area. */
	private Req.Resp coverage(Req r) {
		double lat = r.qd("lat", 0);
		double lng = r.qd("lng", 0);
		JsonObject area = data.areaAt(lat, lng);
		if (area == null) {
			return Req.status(204);
		}
		String fareType = r.q("fareTypeId");
		if (fareType != null && !fareType.equals("metered") && !fareType.equals("fixed_point_to_point")) {
			fareType = null;
		}
		JsonArray levels = new JsonArray();
		List<String> fareTypes = new ArrayList<>();
		for (JsonElement s : Data.array(data.vehicles, "serviceLevels")) {
			JsonObject level = s.getAsJsonObject();
			JsonArray categories = new JsonArray();
			for (JsonElement c : Data.array(level, "vehicleCategories")) {
				JsonObject cat = c.getAsJsonObject();
				String type = Req.str(cat, "fareType", "fixed_point_to_point");
				boolean enabled = !data.companiesServing(lat, lng, cat.get("id").getAsInt()).isEmpty()
						&& (fareType == null || fareType.isEmpty() || fareType.equals(type));
				if (enabled && !fareTypes.contains(type)) {
					fareTypes.add(type);
				}
				categories.add(Req.obj("id", cat.get("id"), "name", cat.get("name"), "requiredNoticeTime", cat.get("requiredNoticeTime"),
						"capacityPassengers", cat.get("capacityPassengers"), "capacityLargeLuggage", cat.get("capacityLargeLuggage"),
						"capacitySmallLuggage", cat.get("capacitySmallLuggage"), "enabled", enabled,
						"defaultCategoryForCountry", cat.get("defaultCategoryForCountry")));
			}
			levels.add(Req.obj("id", level.get("id"), "name", level.get("name"), "description", level.get("description"),
					"vehicleCategories", Req.obj("vehicleCategory", categories)));
		}
		JsonArray types = new JsonArray();
		for (String t : fareTypes) {
			types.add(Req.obj("id", t));
		}
		return Req.json(200, Req.obj("fareType", types, "canPlaceBookingsWithoutCoverage", area.get("canPlaceBookingsWithoutCoverage"),
				"displayBookingCentre", area.get("displayBookingCentre"), "bookingCentre", area.get("bookingCentre"),
				"defaultMinutesForEta", area.get("defaultMinutesForEta"), "requireDestination", area.get("requireDestination"),
				"serviceLevel", levels));
	}

	// ---- quotes

	/** Prices the journey of a quote/ or book/ body (BookingData.toJsonForBooking). */
	Quote price(JsonObject j) {
		Quote q = new Quote();
		JsonObject origin = j.has("origin") && j.get("origin").isJsonObject() ? j.getAsJsonObject("origin") : new JsonObject();
		JsonObject dest = j.has("destination") && j.get("destination").isJsonObject() ? j.getAsJsonObject("destination") : new JsonObject();
		q.fromLat = Req.num(origin, "latitude", 0);
		q.fromLng = Req.num(origin, "longitude", 0);
		q.toLat = Req.num(dest, "latitude", 0);
		q.toLng = Req.num(dest, "longitude", 0);
		q.area = data.areaAt(q.fromLat, q.fromLng);
		if (q.fromLat == 0 && q.fromLng == 0 || q.area == null) {
			q.code = "Q401";
			q.text = "We cannot take bookings online for this pick-up address.";
			return q;
		}
		JsonObject centre = q.area.getAsJsonObject("bookingCentre");
		String call = " Please call " + Req.str(centre, "name", "") + " on " + Req.str(centre, "phoneNumber", "") + ".";
		if (q.area.has("redirectUrl")) {
			q.code = "Q301";
			q.redirectUrl = Req.str(q.area, "redirectUrl", "");
			q.text = "Journeys from here are booked with our partner." + call;
			return q;
		}
		JsonObject vehicle = j.has("vehicleCategory") && j.get("vehicleCategory").isJsonObject() ? j.getAsJsonObject("vehicleCategory") : new JsonObject();
		q.category = data.category((int) Req.num(vehicle, "id", 0));
		List<JsonObject> companies = q.category == null ? List.of()
				: data.companiesServing(q.fromLat, q.fromLng, q.category.get("id").getAsInt());
		if (companies.isEmpty()) {
			q.code = "Q402";
			q.text = "No " + (q.category == null ? "vehicle of this kind" : Req.str(q.category, "name", "vehicle")) + " is available here." + call;
			return q;
		}
		if ((q.toLat == 0 && q.toLng == 0) && q.area.get("requireDestination").getAsBoolean() && !q.metered()) {
			q.code = "Q403";
			q.text = "A drop-off address is needed for a price." + call;
			return q;
		}
		long pickup = date(j);
		double notice = q.category.get("requiredNoticeTime").getAsDouble();
		if (!Req.flag(j, "asap") && pickup > 0 && pickup < Data.now() + (long) (notice * 60000) - 60000) {
			q.code = "Q404";
			q.text = "The " + Req.str(q.category, "name", "") + " needs " + (int) notice + " minutes' notice." + call;
			return q;
		}
		for (JsonObject c : companies) {
			int bits = Integer.parseInt(Req.str(c, "paymentTypesBitmask", "1"));
			q.hasCash |= (bits & 1) != 0;
			q.hasCard |= (bits & 2) != 0;
			q.hasPrepaid |= (bits & 4) != 0;
		}
		boolean hasDest = q.toLat != 0 || q.toLng != 0;
		q.roadKm = hasDest ? data.roadKm(q.fromLat, q.fromLng, q.toLat, q.toLng) : 0;
		q.minutes = data.minutes(q.roadKm);
		JsonObject fare = q.category.getAsJsonObject("fare");
		q.minPrice = fare(fare, q.roadKm, q.minutes);
		q.maxPrice = fare(fare, q.roadKm, q.minutes * data.vehicles.get("trafficFactor").getAsDouble());
		String code = Req.str(j, "voucherCode", "").trim();
		if (!code.isEmpty()) {
			JsonObject v = voucher(code, "journey");
			if (v == null) {
				q.voucherError = "The voucher code " + code + " is not valid.";
			} else {
				q.voucher = v;
			}
		}
		return q;
	}

	private static double fare(JsonObject fare, double km, double minutes) {
		double f = fare.get("base").getAsDouble() + fare.get("perKm").getAsDouble() * km + fare.get("perMinute").getAsDouble() * minutes;
		return Backend.round(Math.max(fare.get("minimum").getAsDouble(), f));
	}

	/** A voucher of this kind with uses left, or null. */
	JsonObject voucher(String code, String kind) {
		for (JsonElement e : Data.array(data.customers, "vouchers")) {
			JsonObject v = e.getAsJsonObject();
			if (Req.str(v, "code", "").equalsIgnoreCase(code) && Req.str(v, "kind", "").equals(kind)
					&& backend.voucherUses.getOrDefault(Req.str(v, "code", ""), 0) > 0) {
				return v;
			}
		}
		return null;
	}

	private Req.Resp quote(Req r) {
		Quote q = price(r.json());
		JsonObject o = new JsonObject();
		if (!q.ok()) {
			o = Req.obj("serverResponseCode", q.code, "text", q.text, "quoteId", 0,
					"displayBookingCentre", q.area != null && q.area.get("displayBookingCentre").getAsBoolean());
			if (q.redirectUrl != null) {
				o.add("responseParams", Req.obj("redirectUrl", q.redirectUrl));
			}
			return Req.json(200, o);
		}
		q.id = nextQuote++;
		quotes.put(q.id, q);
		o = Req.obj("serverResponseCode", "", "quoteId", q.id, "minPrice", q.minPrice, "maxPrice", q.maxPrice,
				"currency", Req.str(data.vehicles, "currency", "GBP"), "fareTypeId", Req.str(q.category, "fareType", ""),
				"estimatedTime", (int) Math.ceil(q.minutes), "hasCash", q.hasCash, "hasCard", q.hasCard, "hasPrepaid", q.hasPrepaid,
				"errorMessage", q.voucherError, "displayBookingCentre", false);
		if (q.voucher != null) {
			o.addProperty("cashDiscount", q.discount("cash"));
			o.addProperty("cardDiscount", q.discount("card_or_epayment"));
			o.addProperty("prepaidDiscount", q.discount("prepaid"));
		}
		return Req.json(200, o);
	}

	// ---- booking

	private Req.Resp book(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Req.text(401, "Bookings are taken from authenticated users only. Please log in again.");
		}
		JsonObject j = r.json();
		if (c.verificationRequiredBeforeBooking && !c.verified) {
			return Req.text(403, "Please verify your phone number before you book.");
		}
		Quote q = price(j);
		if (!q.ok()) {
			return Req.text(403, q.text);
		}
		long pickup = date(j);
		if (pickup <= 0) {
			return Req.text(403, "Please choose a pick-up time.");
		}
		if (pickup < Data.now() - 10 * 60000L) {
			return Req.text(403, "The pick-up time has passed. Please choose another one.");
		}
		int passengers = (int) Req.num(j, "passengers", 1);
		if (passengers > q.category.get("capacityPassengers").getAsInt()) {
			return Req.text(403, "A " + Req.str(q.category, "name", "") + " takes at most " + q.category.get("capacityPassengers").getAsInt() + " passengers.");
		}
		String payment = Req.str(j, "paymentTypeId", "cash");
		boolean noPrice = q.metered() || "true".equals(Req.str(j, "noPrice", "false"));
		Double price = noPrice ? null : q.priceFor(payment);
		Transaction paid = null;
		switch (payment) {
		case "cash":
			if (!q.hasCash) {
				return Req.text(403, "Cash is not taken for this journey. Please pay by card or from your account.");
			}
			break;
		case "prepaid":
			if (!q.hasPrepaid) {
				return Req.text(403, "Account payments are not taken for this journey.");
			}
			if (price != null && c.balance + 0.005 < price) {
				return Req.text(403, "Your account balance is too low for this journey. Please top up your account.");
			}
			break;
		case "card_or_epayment":
			Backend.Card card = card(c, (int) Req.num(j, "paymentProfileId", 0));
			if (!q.hasCard || card == null || !card.checked) {
				return Req.text(403, "This card cannot be used. Please choose another card.");
			}
			Transaction t = transactions.get((int) Req.num(j, "paymentTransactionId", 0));
			boolean checked = Req.flag(j, "securityChecked") && t != null && t.customerId == c.id && t.cardId == card.id && t.authorised
					&& t.bookingId == null && (price == null || t.amount + 0.005 >= price);
			if (!checked) {
				return Req.text(421, "A card check is needed before this booking.");
			}
			paid = t;
			break;
		default:
			return Req.text(400, "Unknown payment type " + payment);
		}
		q.id = nextQuote++;
		quotes.put(q.id, q);
		JsonObject journey = j.deepCopy();
		journey.remove("cv2");
		Booking b = new Booking(nextBooking++, c.id, journey, pickup, q, payment, price);
		bookings.put(b.id, b);
		if (payment.equals("prepaid") && price != null) {
			c.balance = Backend.round(c.balance - price);
		}
		if (paid != null) {
			paid.bookingId = b.id;
			b.paymentTransactionId = paid.id;
		}
		if (price != null && q.voucher != null && q.discount(payment) >= 0) {
			String code = Req.str(q.voucher, "code", "");
			backend.voucherUses.put(code, backend.voucherUses.get(code) - 1);
		}
		for (String end : new String[] { "origin", "destination" }) {
			if (j.has(end) && j.get(end).isJsonObject() && Req.num(j.getAsJsonObject(end), "latitude", 0) != 0) {
				JsonObject place = j.getAsJsonObject(end).deepCopy();
				place.addProperty("isRecent", "1");
				backend.addLocation(c.id, place);
			}
		}
		JsonObject o = json(b);
		o.addProperty("bookingId", b.id);
		return Req.json(201, o);
	}

	/** Moves a booking on by the clock: a company takes it, its driver sets off, and the journey ends. */
	void advance(Booking b) {
		long now = Data.now();
		if (b.statusId == NEW && now >= b.created + (long) (Req.num(data.settings, "allocationSeconds", 2) * 1000)) {
			allocate(b, now);
		}
		long dispatch = b.pickupTime - (long) (Req.num(data.settings, "dispatchMinutesBeforePickup", 15) * 60000);
		if (b.statusId == CONFIRMED && now >= dispatch) {
			b.statusId = LIVE;
			b.dispatchedAt = Math.max(b.allocatedAt, dispatch);
		}
		if (b.statusId == LIVE && now >= arrival(b)) {
			b.statusId = COMPLETED;
			Backend.Customer c = backend.customers.get(b.customerId);
			c.loyaltyTokens++;
		}
	}

	private long arrival(Booking b) {
		return b.pickupTime + (long) (b.quote.minutes * 60000);
	}

	private void allocate(Booking b, long now) {
		int category = b.quote.category.get("id").getAsInt();
		for (JsonObject company : data.companiesServing(b.quote.fromLat, b.quote.fromLng, category)) {
			for (JsonElement d : Data.array(company, "drivers")) {
				JsonObject driver = d.getAsJsonObject();
				if (driver.getAsJsonObject("vehicle").get("categoryId").getAsInt() == category && free(driver.get("id").getAsInt(), b)) {
					b.companyId = Req.str(company, "companyId", "");
					b.driverId = driver.get("id").getAsInt();
					b.allocatedAt = now;
					b.statusId = CONFIRMED;
					JsonObject v = driver.getAsJsonObject("vehicle");
					String at = new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(b.pickupTime));
					backend.push(b.customerId, "Your taxi is confirmed. " + Req.str(company, "companyName", "") + " will pick you up at " + at
							+ " in a " + Req.str(v, "colorDescription", "").toLowerCase(Locale.UK) + " " + Req.str(v, "makeName", "") + " "
							+ Req.str(v, "model", "") + " (" + Req.str(v, "numberPlate", "") + ").", 115, b.id, "Taxi confirmed");
					return;
				}
			}
		}
		b.statusId = EXPIRED;
		backend.push(b.customerId, "Sorry, no taxi could be found for your booking.", 116, b.id, "Booking expired");
	}

	/** A driver is free unless another booking of theirs is confirmed or live. */
	private boolean free(int driverId, Booking except) {
		for (Booking o : bookings.values()) {
			if (o != except && o.driverId == driverId && (o.statusId == CONFIRMED || o.statusId == LIVE)) {
				return false;
			}
		}
		return true;
	}

	/** The booking in the shape BookingData.fromJson reads, with the driver once one is assigned. */
	JsonObject json(Booking b) {
		JsonObject o = b.journey.deepCopy();
		for (String k : new String[] { "paymentProfileId", "cv2", "paymentTransactionId", "securityChecked", "partialPaymentTransactionId", "noPrice" }) {
			o.remove(k);
		}
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
		Req.put(o, "id", b.id);
		Req.put(o, "customerId", b.customerId);
		Req.put(o, "statusId", b.statusId);
		Req.put(o, "date", f.format(new Date(b.pickupTime)));
		Req.put(o, "created", f.format(new Date(b.created)));
		Req.put(o, "quoteId", b.quote.id);
		Req.put(o, "minPrice", b.quote.minPrice);
		Req.put(o, "maxPrice", b.quote.maxPrice);
		if (b.price != null) {
			Req.put(o, "price", b.price);
		}
		Req.put(o, "currency", Req.str(data.vehicles, "currency", "GBP"));
		Req.put(o, "fareTypeId", Req.str(b.quote.category, "fareType", ""));
		Req.put(o, "paymentTypeId", b.paymentType);
		Req.put(o, "estimatedTime", (int) Math.ceil(b.quote.minutes));
		Req.put(o, "hasRating", b.rating != null);
		Req.put(o, "hasLoyaltyToken", b.statusId == COMPLETED);
		Req.put(o, "errorMessage", "");
		JsonObject company = company(b.companyId);
		if (company != null) {
			Req.put(o, "companyName", Req.str(company, "companyName", ""));
			Req.put(o, "companyPhone", Req.str(company, "orderPhone", ""));
			JsonObject driver = driver(b.driverId);
			if (driver != null) {
				JsonObject v = driver.getAsJsonObject("vehicle");
				Req.put(o, "numberPlate", Req.str(v, "numberPlate", ""));
				JsonArray vehicles = new JsonArray();
				vehicles.add(Req.obj("vehicleOnRoad", true, "makeName", v.get("makeName"), "model", v.get("model"),
						"numberPlate", v.get("numberPlate"), "color", Req.obj("colorDescription", v.get("colorDescription"))));
				o.add("driver", Req.obj("id", b.driverId, "firstName", driver.get("firstName"), "lastName", driver.get("lastName"),
						"phonePrefix", driver.get("phonePrefix"), "phone", driver.get("phone"), "averageRating", averageRating(driver),
						"vehicles", Req.obj("vehicle", vehicles)));
			}
		}
		return o;
	}

	private Req.Resp bookingsPath(Req r, String[] p) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		if (p.length == 1) {
			List<Booking> mine = new ArrayList<>();
			for (Booking b : bookings.values()) {
				if (b.customerId == c.id) {
					mine.add(0, b);
				}
			}
			int start = (int) r.qd("start", 0);
			int max = (int) r.qd("max", 20);
			JsonArray out = new JsonArray();
			for (int i = start; i < mine.size() && out.size() < max; i++) {
				out.add(json(mine.get(i)));
			}
			return Req.json(200, Req.obj("booking", out));
		}
		Booking b = bookings.get(parse(p[1]));
		if (b == null || b.customerId != c.id) {
			return Backend.notFound();
		}
		if (p.length > 2 && p[2].equals("cancel")) {
			return cancel(c, b);
		}
		return Req.json(200, json(b));
	}

	private Req.Resp cancel(Backend.Customer c, Booking b) {
		if (b.statusId > LIVE || Data.now() >= b.pickupTime && b.statusId == LIVE) {
			return Req.text(403, "This booking can no longer be cancelled.");
		}
		b.statusId = CANCELLED;
		if (b.paymentType.equals("prepaid") && b.price != null) {
			c.balance = Backend.round(c.balance + b.price);
		}
		if (b.paymentTransactionId != null) {
			transactions.get(b.paymentTransactionId).authorised = false;
		}
		return Req.text(200, "Your booking has been cancelled." + (b.price != null && !b.paymentType.equals("cash") ? " The fare was refunded." : ""));
	}

	// ---- tracking, drivers

	private Req.Resp tracking(Req r, String id) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		Booking b = bookings.get(parse(id));
		if (b == null || b.customerId != c.id) {
			return Backend.notFound();
		}
		JsonObject company = company(b.companyId);
		if (company == null || (b.statusId != CONFIRMED && b.statusId != LIVE)) {
			return Req.text(403, "This booking is not tracked now.");
		}
		long now = Data.now();
		double lat = Data.companyLat(company);
		double lng = Data.companyLng(company);
		int status = DRIVER_ON_THE_WAY;
		if (b.statusId == LIVE && now < b.pickupTime) {
			double f = (double) (now - b.dispatchedAt) / Math.max(1, b.pickupTime - b.dispatchedAt);
			lat += (b.quote.fromLat - lat) * f;
			lng += (b.quote.fromLng - lng) * f;
		} else if (b.statusId == LIVE) {
			boolean hasDest = b.quote.toLat != 0 || b.quote.toLng != 0;
			double f = (double) (now - b.pickupTime) / Math.max(1, arrival(b) - b.pickupTime);
			lat = b.quote.fromLat + (hasDest ? (b.quote.toLat - b.quote.fromLat) * f : 0);
			lng = b.quote.fromLng + (hasDest ? (b.quote.toLng - b.quote.fromLng) * f : 0);
			status = DRIVER_PASSENGER_ON_BOARD;
		}
		return Req.json(200, Req.obj("bookingId", b.id, "driverId", b.driverId, "latitude", lat, "longitude", lng,
				"locationAgeInMillis", (now - b.allocatedAt) % 10000, "status", status));
	}

	/** drivers/{id}/portrait/: a PNG portrait drawn from the driver's record. */
	private Req.Resp portrait(String id) {
		JsonObject driver = driver(parse(id));
		if (driver == null) {
			return Backend.notFound();
		}
		return new Req.Resp(200, "image/png", png(driver.get("id").getAsInt(), Req.str(driver.getAsJsonObject("vehicle"), "colorDescription", "")));
	}

	/** A 64x64 head-and-shoulders figure on a background tinted from the driver id. */
	private static byte[] png(int seed, String colour) {
		int size = 64;
		int bg = 0xFF000000 | (int) ((seed * 2654435761L & 0x7F7F7F) + 0x404040);
		int fg = colour.equalsIgnoreCase("black") ? 0xFF303030 : 0xFFE8E0D8;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				double dx = x - 32, hy = y - 24, by = y - 70;
				boolean head = dx * dx + hy * hy < 12 * 12;
				boolean body = dx * dx / (26.0 * 26.0) + by * by / (28.0 * 28.0) < 1;
				int rgb = head || body ? fg : bg;
				raw.write(rgb >> 16 & 0xFF);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!z.finished()) {
			idat.write(buf, 0, z.deflate(buf));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		int n = body.length;
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(body);
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// ---- ratings

	private Req.Resp ratingFor(Req r, String id) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		Booking b = bookings.get(parse(id));
		if (b == null || b.customerId != c.id) {
			return Backend.notFound();
		}
		return b.rating == null ? Req.text(404, "This booking has no rating yet.") : Req.json(200, b.rating);
	}

	private Req.Resp rate(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonObject j = r.json();
		Booking b = bookings.get((int) Req.num(j, "bookingId", 0));
		if (b == null || b.customerId != c.id) {
			return Backend.notFound();
		}
		long days = (long) Req.num(data.settings, "ratingDays", 14);
		if (b.statusId != COMPLETED || Data.now() > b.pickupTime + days * 86400000L) {
			return Req.text(403, "This booking cannot be rated now.");
		}
		if (b.rating != null) {
			return Req.text(403, "This booking has already been rated.");
		}
		b.rating = j.deepCopy();
		for (JsonElement e : Data.array(j.has("ratingCriterias") ? j.getAsJsonObject("ratingCriterias") : new JsonObject(), "ratingCriteria")) {
			if (Req.str(e.getAsJsonObject(), "criteriaName", "").equals("driver")) {
				driverRatings.computeIfAbsent(b.driverId, k -> new ArrayList<>()).add(Req.num(e.getAsJsonObject(), "criteriaValue", 0));
			}
		}
		return Req.text(201, Req.flag(j, "isComplaint") ? "We are sorry about your journey. Your complaint was passed on to the company."
				: "Thank you for rating your journey.");
	}

	private int averageRating(JsonObject driver) {
		List<Double> given = driverRatings.getOrDefault(driver.get("id").getAsInt(), List.of());
		double sum = driver.get("averageRating").getAsDouble();
		for (double g : given) {
			sum += g;
		}
		return (int) Math.round(sum / (given.size() + 1));
	}

	// ---- cards, transactions, 3-D Secure, top-up

	private static Backend.Card card(Backend.Customer c, int id) {
		for (Backend.Card card : c.cards) {
			if (card.id == id) {
				return card;
			}
		}
		return null;
	}

	private Req.Resp cards(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonArray out = new JsonArray();
		for (Backend.Card card : c.cards) {
			if (card.checked) {
				out.add(Req.obj("paymentProfileId", card.id, "cardType", card.cardType, "lastDigits", card.lastDigits,
						"expiryDate", card.expiryDate, "currency", Req.str(data.vehicles, "currency", "GBP")));
			}
		}
		return Req.json(200, out);
	}

	/** paymentProfiles/ POST: a new card, checked (Luhn, expiry, security code), then sent to its 3-D Secure step. */
	private Req.Resp addCard(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonObject j = r.json();
		String number = Req.str(j, "cardNumber", "").replaceAll("[ -]", "");
		if (!number.matches("\\d{13,19}") || !luhn(number)) {
			return Req.text(403, "The card number is not valid.");
		}
		int month = (int) Req.num(j, "expiryMonth", 0);
		int year = 2000 + (int) Req.num(j, "expiryYear", 0);
		java.time.YearMonth now = java.time.YearMonth.now();
		if (month < 1 || month > 12 || java.time.YearMonth.of(year, month).isBefore(now)) {
			return Req.text(403, "The card has expired.");
		}
		if (!Req.str(j, "cv2", "").matches("\\d{3,4}")) {
			return Req.text(403, "The security code is not valid.");
		}
		String type = number.startsWith("4") ? "VISA" : number.matches("5[1-5].*") ? "MASTERCARD" : number.matches("3[47].*") ? "AMEX" : "CARD";
		Backend.Card card = new Backend.Card(backend.nextCard++, c.id, type, number.substring(number.length() - 4), String.format("%02d/%02d", month, year % 100));
		c.cards.add(card);
		return Req.json(200, secure(card.md, card.id, "paymentProfileId", "https://api.taxiapp.example/resources/paymentProfiles/callback3d/"));
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** The answer that sends the app to the 3-D Secure page (its ACS is /acs/ on this server). */
	private static JsonObject secure(String md, int id, String idName, String termUrl) {
		return Req.obj("securestatus", "OK", "acsurl", "https://api.taxiapp.example/acs/", "md", md,
				"pareq", Base64.getEncoder().encodeToString(("PaReq;" + md).getBytes(StandardCharsets.UTF_8)), "termUrl", termUrl,
				"udid", UUID.nameUUIDFromBytes(md.getBytes(StandardCharsets.UTF_8)).toString(), idName, String.valueOf(id));
	}

	/** The PaRes the ACS gives for a passed check of md. */
	public static String pares(String md) {
		return Base64.getEncoder().encodeToString(("PaRes;" + md + ";Y").getBytes(StandardCharsets.UTF_8));
	}

	private Req.Resp createTransaction(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonObject j = r.json();
		Backend.Card card = card(c, (int) Req.num(j, "paymentProfileId", 0));
		if (card == null || !card.checked) {
			return Req.text(403, "This card is not registered. Please add it again.");
		}
		double amount = Req.num(j, "amount", 0);
		if (amount <= 0) {
			return Req.text(403, "There is no price to pay for this journey.");
		}
		Transaction t = new Transaction(nextTransaction++, c.id, card.id, amount);
		transactions.put(t.id, t);
		return Req.json(200, secure(t.md, t.id, "paymentTransactionId", "https://api.taxiapp.example/resources/paymentTransactions/callback3d/"));
	}

	/** The ACS page: POST (PaReq, MD, TermUrl) answers the check page, whose button hands PaRes and MD to the app's "android" interface. */
	Req.Resp acs(Req r) {
		// Under 3-D Secure the access control server runs at the card issuer, which checks the
		// cardholder and returns its own PaRes. Here the page needs only a known md and the
		// matching PaReq, and its button always passes the fixed string from pares(md), so every
		// check that reaches it succeeds.
		String md = r.form.getOrDefault("MD", "");
		String amount = null;
		for (Transaction t : transactions.values()) {
			if (t.md.equals(md)) {
				amount = String.format(Locale.UK, "%s%.2f", Req.str(data.vehicles, "currencySymbol", "£"), t.amount);
			}
		}
		boolean card = false;
		for (Backend.Customer c : backend.customers.values()) {
			for (Backend.Card k : c.cards) {
				card |= k.md.equals(md);
			}
		}
		String pareq = Base64.getEncoder().encodeToString(("PaReq;" + md).getBytes(StandardCharsets.UTF_8));
		if (amount == null && !card || !pareq.equals(r.form.get("PaReq"))) {
			return Req.page(404, "text/plain", "Unknown payment");
		}
		String what = amount != null ? "Confirm the payment of " + amount + " to London Taxi." : "Confirm that this card is yours.";
		return Req.page(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Card check</title></head><body>"
				+ "<h1>Card check</h1><p>" + Tfl.esc(what) + "</p>"
				+ "<button id=\"confirm\" onclick=\"android.myCallback('" + pares(md) + "', '" + md + "')\">Confirm</button>"
				+ "</body></html>");
	}

	private Req.Resp transactionCallback(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonObject j = r.json();
		Transaction t = transactions.get((int) Req.num(j, "paymentTransactionId", 0));
		if (t == null || t.customerId != c.id || !t.md.equals(Req.str(j, "md", "")) || !pares(t.md).equals(Req.str(j, "pares", ""))) {
			return Req.text(403, "The card check failed. Please try again or use another card.");
		}
		t.authorised = true;
		return Req.text(200, "Your card was checked.");
	}

	private Req.Resp cardCallback(Req r) {
		Backend.Customer c = backend.auth(r);
		if (c == null) {
			return Backend.unauthorised();
		}
		JsonObject j = r.json();
		Backend.Card card = card(c, (int) Req.num(j, "paymentProfileId", 0));
		if (card == null || !card.md.equals(Req.str(j, "md", "")) || !pares(card.md).equals(Req.str(j, "pares", ""))) {
			return Req.text(403, "The card check failed. Please try again or use another card.");
		}
		card.checked = true;
		return Req.text(200, "Your card was added.");
	}

	/** customers/{id}/topupCustomerAccount/: by voucher code (topupVoucher) or by card (topupAmount, paymentProfileId, cv2). */
	Req.Resp topup(Backend.Customer c, JsonObject j) {
		String symbol = Req.str(data.vehicles, "currencySymbol", "£");
		if (j.has("topupVoucher")) {
			String code = Req.str(j, "topupVoucher", "").trim();
			JsonObject v = voucher(code, "topup");
			if (v == null) {
				boolean known = backend.voucherUses.containsKey(code.toUpperCase(Locale.UK));
				return Req.text(403, known ? "This voucher code has already been used." : "This voucher code is not valid.");
			}
			double amount = Req.num(v, "amount", 0);
			backend.voucherUses.put(Req.str(v, "code", ""), backend.voucherUses.get(Req.str(v, "code", "")) - 1);
			c.balance = Backend.round(c.balance + amount);
			return Req.json(200, Req.obj("text", String.format(Locale.UK, "%s%.2f was added to your account.", symbol, amount), "topupAmount", amount));
		}
		Backend.Card card = card(c, (int) Req.num(j, "paymentProfileId", 0));
		double amount = Req.num(j, "topupAmount", 0);
		if (card == null || !card.checked) {
			return Req.text(403, "This card cannot be used. Please choose another card.");
		}
		if (amount <= 0 || !Req.str(j, "cv2", "").matches("\\d{3,4}")) {
			return Req.text(403, "Please give an amount and the card's security code.");
		}
		Transaction t = new Transaction(nextTransaction++, c.id, card.id, amount);
		t.authorised = true;
		transactions.put(t.id, t);
		c.balance = Backend.round(c.balance + amount);
		return Req.json(200, Req.obj("text", String.format(Locale.UK, "%s%.2f was added to your account.", symbol, amount),
				"topupAmount", amount, "paymentTransactionId", String.valueOf(t.id)));
	}

	// ---- cab companies

	boolean companyExists(String id) {
		return company(id) != null;
	}

	private JsonObject company(String id) {
		for (JsonElement e : Data.array(data.companies, "companies")) {
			if (Req.str(e.getAsJsonObject(), "companyId", "").equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject driver(int id) {
		for (JsonElement e : Data.array(data.companies, "companies")) {
			for (JsonElement d : Data.array(e.getAsJsonObject(), "drivers")) {
				if (d.getAsJsonObject().get("id").getAsInt() == id) {
					return d.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** companies/getByLocation/?latitude&longitude&radius&max: the nearest max within radius, nearest first (the app ranks them). */
	private Req.Resp companies(Req r) {
		double lat = r.qd("latitude", 0);
		double lng = r.qd("longitude", 0);
		double radius = r.qd("radius", 50);
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : Data.array(data.companies, "companies")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			double km = Data.km(lat, lng, Data.companyLat(c), Data.companyLng(c));
			if (km <= radius) {
				c.remove("drivers");
				c.remove("serviceRadiusKm");
				c.remove("vehicleCategories");
				c.addProperty("distance", Backend.round(km));
				found.add(c);
			}
		}
		found.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
		JsonArray out = new JsonArray();
		for (JsonObject c : found.subList(0, Math.min(found.size(), (int) r.qd("max", 10)))) {
			out.add(c);
		}
		return Req.json(200, Req.obj("company", out));
	}

	// ---- helpers

	/** The pick-up time of a posted journey ("date", local time), or 0. */
	static long date(JsonObject j) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.UK).parse(Req.str(j, "date", "")).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
