/*
 * Routes each request by host and path. Requests to graph.facebook.com go to the feed handler.
 * Requests to /acs, and /resources/ requests whose first segment this switch does not name, go to
 * Bookings. Any other path gets one of the follow, partner or terms pages. Handlers find the
 * caller from the decrypted Token header and change the in-memory customer, location, push, share
 * and message state directly. That state starts from Data's customers and vouchers. The
 * synchronized accessors return copies of it for tests.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in server: the booking backend behind every api.*.example host (paths under /resources/),
 * with the state it keeps per server instance: customers with their passwords, linked Facebook
 * accounts and payment cards, saved places, push tokens and the push messages sent, the codes sent
 * by e-mail or SMS, logged calls, shared locations and Graph feed posts. Bookings, quotes and
 * payments are in {@link Bookings}. The Token header is checked by decrypting it the way
 * MessageCipher encrypts it (Base64 of IV and AES/CBC/PKCS5Padding ciphertext, key
 * "YOUR_CIPHER_KEY_") into "user;password" or, with TokenType oauth, "user;access token".
 */
public final class Backend {

	static final String CIPHER_KEY = "YOUR_CIPHER_KEY_";

	public static final class Customer {
		public final int id;
		public String email;
		public String password;
		public String firstName = "";
		public String lastName = "";
		public String phoneCountryCode = "44";
		public String phoneNumber = "";
		public boolean verified;
		public boolean verificationRequiredBeforeBooking;
		public int serviceLevelId = 1;
		public double balance;
		public String referralCode;
		public int loyaltyTokens;
		public int invitesSent;
		/** The linked Facebook account's e-mail, "" when none. */
		public String facebookEmail = "";
		/** The Facebook access token of the last Facebook log in. */
		public String facebookToken = "";
		/** The last password reset code and phone validation code sent. */
		public String resetCode;
		public String validationCode;
		public final List<Card> cards = new ArrayList<>();

		Customer(int id) {
			this.id = id;
		}
	}

	/** A payment card (payment profile); usable once its 3-D Secure check passed. */
	public static final class Card {
		public final int id;
		public final int customerId;
		public final String cardType;
		public final String lastDigits;
		public final String expiryDate;
		public boolean checked;
		final String md;

		Card(int id, int customerId, String cardType, String lastDigits, String expiryDate) {
			this.id = id;
			this.customerId = customerId;
			this.cardType = cardType;
			this.lastDigits = lastDigits;
			this.expiryDate = expiryDate;
			this.md = "P" + id + "-" + Integer.toHexString(new Random().nextInt());
		}
	}

	/** A saved place of a customer, in the backend's location shape. */
	public static final class Location {
		public final int id;
		public final int customerId;
		public final JsonObject json;

		Location(int id, int customerId, JsonObject json) {
			this.id = id;
			this.customerId = customerId;
			this.json = json;
			json.addProperty("id", id);
		}
	}

	/** A code or message sent to a customer by e-mail or SMS. */
	public record Message(String channel, String to, String text, String code) {
	}

	/** A push message sent to a device's push token. */
	public static final class Push {
		public final String deviceId;
		public final String token;
		public final String ref;
		public final String payload;
		public boolean acknowledged;

		Push(String deviceId, String token, String ref, String payload) {
			this.deviceId = deviceId;
			this.token = token;
			this.ref = ref;
			this.payload = payload;
		}
	}

	/** A push token uploaded for a device. */
	public record PushToken(String deviceId, int customerId, String token, String platform) {
	}

	/** A call to a cab company, logged from the app. */
	public record Call(String deviceId, String companyId, long time) {
	}

	/** A location share of a customer: for one booking or direct, its key, until when, and the last position. */
	public static final class Share {
		public final int customerId;
		public final int bookingId;
		public final String randomKey;
		public final long until;
		public boolean enabled = true;
		public double lat;
		public double lng;
		public double precision;
		public long at;

		Share(int customerId, int bookingId, String randomKey, long until) {
			this.customerId = customerId;
			this.bookingId = bookingId;
			this.randomKey = randomKey;
			this.until = until;
		}
	}

	/** A post to a Graph feed. */
	public record FeedPost(String id, String userId, String message, String tags) {
	}

	final Data data;
	final Bookings bookings;
	final Map<Integer, Customer> customers = new LinkedHashMap<>();
	final Map<Integer, Location> locations = new LinkedHashMap<>();
	final Map<String, PushToken> pushTokens = new LinkedHashMap<>();
	final List<Push> pushes = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final List<Call> calls = new ArrayList<>();
	final List<Share> shares = new ArrayList<>();
	final List<FeedPost> feedPosts = new ArrayList<>();
	final Map<String, Integer> voucherUses = new LinkedHashMap<>();
	private final Random random = new Random();
	private int nextCustomer = 1001;
	private int nextLocation = 2001;
	int nextCard = 7001;
	private int nextPush = 1;

	Backend(Data data) {
		this.data = data;
		for (JsonElement e : Data.array(data.customers, "customers")) {
			JsonObject s = e.getAsJsonObject();
			Customer c = new Customer(s.get("id").getAsInt());
			c.email = Req.str(s, "email", "");
			c.password = Req.str(s, "password", "");
			c.firstName = Req.str(s, "firstName", "");
			c.lastName = Req.str(s, "lastName", "");
			c.phoneCountryCode = Req.str(s, "phoneNumberCountryCode", "44");
			c.phoneNumber = Req.str(s, "phoneNumber", "");
			c.verified = Req.flag(s, "verified");
			c.serviceLevelId = (int) Req.num(s, "serviceLevelId", 1);
			c.balance = Req.num(s, "balance", 0);
			c.referralCode = Req.str(s, "referralCode", "");
			c.loyaltyTokens = (int) Req.num(s, "loyaltyTokens", 0);
			customers.put(c.id, c);
			nextCustomer = Math.max(nextCustomer, c.id + 1);
			for (JsonElement p : Data.array(s, "paymentProfiles")) {
				JsonObject po = p.getAsJsonObject();
				Card card = new Card(po.get("id").getAsInt(), c.id, Req.str(po, "cardType", ""), Req.str(po, "lastDigits", ""),
						Req.str(po, "expiry", ""));
				card.checked = true;
				c.cards.add(card);
				nextCard = Math.max(nextCard, card.id + 1);
			}
			for (JsonElement l : Data.array(s, "locations")) {
				addLocation(c.id, l.getAsJsonObject().deepCopy());
			}
		}
		for (JsonElement v : Data.array(data.customers, "vouchers")) {
			voucherUses.put(Req.str(v.getAsJsonObject(), "code", ""), (int) Req.num(v.getAsJsonObject(), "uses", 1));
		}
		bookings = new Bookings(this, data);
	}

	// ---- state, for tests

	public synchronized List<Customer> customers() {
		return new ArrayList<>(customers.values());
	}

	/** The customer with this e-mail or phone number, or null. */
	public synchronized Customer customer(String userName) {
		return byUserName(userName);
	}

	public Bookings bookings() {
		return bookings;
	}

	public synchronized List<Location> locations() {
		return new ArrayList<>(locations.values());
	}

	public synchronized List<PushToken> pushTokens() {
		return new ArrayList<>(pushTokens.values());
	}

	public synchronized List<Push> pushes() {
		return new ArrayList<>(pushes);
	}

	public synchronized List<Message> messages() {
		return new ArrayList<>(messages);
	}

	public synchronized List<Call> calls() {
		return new ArrayList<>(calls);
	}

	public synchronized List<Share> shares() {
		return new ArrayList<>(shares);
	}

	public synchronized List<FeedPost> feedPosts() {
		return new ArrayList<>(feedPosts);
	}

	// ---- dispatch

	Req.Resp handle(Req r) throws Exception {
		if (r.host.equals("graph.facebook.com")) {
			return graphFeed(r);
		}
		if (r.path.startsWith("/acs")) {
			return bookings.acs(r);
		}
		if (!r.path.startsWith("/resources/")) {
			return site(r);
		}
		String[] p = segments(r.path.substring("/resources/".length()));
		String s0 = p.length > 0 ? p[0] : "";
		String s1 = p.length > 1 ? p[1] : "";
		switch (s0) {
		case "auth":
			switch (s1) {
			case "sendPasswordReminder":
				return sendPasswordReminder(r);
			case "resetPassword":
				return resetPassword(r);
			case "validateUserToken":
				return validateUserToken(r);
			case "changePassword":
				return changePassword(r);
			default:
				break;
			}
			break;
		case "userauth":
			switch (s1) {
			case "login":
				return facebookLogin(r);
			case "link":
				return link(r);
			case "unlink":
				return unlink(r);
			default:
				break;
			}
			break;
		case "customers":
			return customers(r, p);
		case "serviceLevels":
			return serviceLevels();
		case "locations":
			return locations(r, p);
		case "places":
			return publicPlaces(r);
		case "devices":
			return deviceToken(p);
		case "pushNotification":
			return s1.equals("updateNotificationToken") ? updateNotificationToken(r)
					: s1.equals("acknowledgeMessage") && p.length > 2 ? acknowledge(r, p[2]) : notFound();
		case "setting":
			return appParameter(r);
		case "referralService":
			return s1.equals("inviteMessage") ? inviteMessage(r) : referral(r);
		case "countryTimezoneService":
			return timezone(r);
		case "applicationInstanceConfig":
			return applicationConfig(r);
		case "calls":
			return call(r);
		case "tests":
			return p.length > 4 ? testPush(p[4]) : notFound();
		default:
			return bookings.handle(r, p);
		}
		return notFound();
	}

	static String[] segments(String path) {
		List<String> out = new ArrayList<>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				out.add(s);
			}
		}
		return out.toArray(new String[0]);
	}

	static Req.Resp notFound() {
		return Req.text(404, "Not found");
	}

	static Req.Resp unauthorised() {
		return Req.text(401, "The user name or password is not correct");
	}

	// ---- the token header

	/** The customer the request's Token header names, or null when it is missing or wrong. */
	Customer auth(Req r) {
		String token = r.header("Token");
		if (token == null || token.isEmpty()) {
			return null;
		}
		String plain;
		try {
			byte[] all = Base64.getMimeDecoder().decode(token);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(all, 0, 16));
			plain = new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
		int i = plain.indexOf(';');
		if (i <= 0) {
			return null;
		}
		String user = plain.substring(0, i);
		String secret = plain.substring(i + 1);
		if ("oauth".equals(r.header("TokenType"))) {
			if (!"Facebook".equals(r.header("AuthProvider")) || secret.isEmpty()) {
				return null;
			}
			Customer c = byFacebookEmail(user);
			return c != null && secret.equals(c.facebookToken) ? c : null;
		}
		Customer c = byUserName(user);
		return c != null && c.password != null && !c.password.isEmpty() && c.password.equals(secret) ? c : null;
	}

	/** The logged-in customer, who must be the one the path names. */
	private Customer authFor(Req r, String id) {
		Customer c = auth(r);
		return c != null && String.valueOf(c.id).equals(id) ? c : null;
	}

	Customer byUserName(String user) {
		if (user == null || user.isBlank()) {
			return null;
		}
		String phone = nationalNumber(user);
		for (Customer c : customers.values()) {
			if (user.trim().equalsIgnoreCase(c.email) || (!phone.isEmpty() && !user.contains("@") && phone.equals(nationalNumber(c.phoneNumber)))) {
				return c;
			}
		}
		return null;
	}

	private Customer byFacebookEmail(String email) {
		for (Customer c : customers.values()) {
			if (!c.facebookEmail.isEmpty() && c.facebookEmail.equalsIgnoreCase(email)) {
				return c;
			}
		}
		return null;
	}

	/** A UK phone number without its country code, leading zero or punctuation: "+44 (0)7700 900001" gives 7700900001. */
	static String nationalNumber(String phone) {
		String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		if (d.startsWith("44") && d.length() > 10) {
			d = d.substring(2);
		}
		while (d.startsWith("0")) {
			d = d.substring(1);
		}
		return d;
	}

	// ---- auth/

	private Req.Resp sendPasswordReminder(Req r) {
		String user = r.q("username");
		Customer c = byUserName(user);
		if (c == null || c.password == null) {
			return Req.text(404, "No account was found for " + (user == null ? "" : user));
		}
		c.resetCode = String.format("%06d", random.nextInt(1000000));
		boolean email = user.contains("@");
		String text = "Your password reset code is " + c.resetCode;
		messages.add(new Message(email ? "email" : "sms", email ? c.email : "+" + c.phoneCountryCode + c.phoneNumber, text, c.resetCode));
		return Req.text(200, "A reset code was sent by " + (email ? "e-mail" : "SMS"));
	}

	private Req.Resp resetPassword(Req r) {
		JsonObject b = r.json();
		Customer c = byUserName(Req.str(b, "username", ""));
		String code = Req.str(b, "resetCode", "").trim();
		String password = Req.str(b, "newPassword", "");
		if (c == null || c.resetCode == null || !c.resetCode.equals(code)) {
			return Req.text(403, "The reset code is not correct");
		}
		if (password.length() < minPassword()) {
			return Req.text(403, "The password must be at least " + minPassword() + " characters long");
		}
		c.password = password;
		c.resetCode = null;
		return Req.text(200, "Your password was changed");
	}

	private Req.Resp validateUserToken(Req r) {
		Customer c = auth(r);
		return c == null ? unauthorised() : Req.text(200, c.id + ";" + c.email);
	}

	private Req.Resp changePassword(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		JsonObject b = r.json();
		if (!Req.str(b, "oldPassword", "").equals(c.password)) {
			return Req.text(403, "The current password is not correct");
		}
		String password = Req.str(b, "newPassword", "");
		if (password.length() < minPassword()) {
			return Req.text(403, "The new password must be at least " + minPassword() + " characters long");
		}
		c.password = password;
		return Req.text(201, "Your password was changed");
	}

	private int minPassword() {
		return (int) Req.num(data.settings, "passwordMinLength", 5);
	}

	// ---- userauth/ (Facebook)

	/** Facebook log in: the linked customer (200), a new customer for a new e-mail (201), or 403 when the e-mail belongs to an unlinked account. */
	private Req.Resp facebookLogin(Req r) {
		String[] user = oauthUser(r);
		if (user == null) {
			return unauthorised();
		}
		JsonObject b = r.json();
		Customer c = byFacebookEmail(user[0]);
		if (c != null) {
			c.facebookToken = user[1];
			return Req.text(200, c.id + ";" + user[0]);
		}
		if (byUserName(user[0]) != null) {
			return Req.text(403, "A user already exists with the e-mail " + user[0] + ". Log in with your password and link Facebook in your profile.");
		}
		c = new Customer(nextCustomer++);
		c.email = user[0];
		c.facebookEmail = user[0];
		c.facebookToken = user[1];
		c.firstName = Req.str(b, "firstName", "");
		c.lastName = Req.str(b, "lastName", "");
		c.phoneNumber = nationalNumber(Req.str(b, "phoneNumber", ""));
		c.referralCode = referralCodeFor(c);
		customers.put(c.id, c);
		return Req.text(201, c.id + ";" + user[0]);
	}

	/** user and access token of an oauth Facebook Token header, unchecked (Facebook vouches for it). */
	private String[] oauthUser(Req r) {
		if (!"oauth".equals(r.header("TokenType")) || !"Facebook".equals(r.header("AuthProvider"))) {
			return null;
		}
		try {
			byte[] all = Base64.getMimeDecoder().decode(r.header("Token"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(all, 0, 16));
			String plain = new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
			int i = plain.indexOf(';');
			return i > 0 && i < plain.length() - 1 ? new String[] { plain.substring(0, i), plain.substring(i + 1) } : null;
		} catch (Exception e) {
			return null;
		}
	}

	private Req.Resp link(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		String email = Req.str(r.json(), "email", "");
		if (email.isEmpty() || !"Facebook".equals(Req.str(r.json(), "authProviderName", ""))) {
			return Req.text(400, "An e-mail and the provider Facebook are needed");
		}
		Customer other = byFacebookEmail(email);
		Customer owner = byUserName(email);
		if ((other != null && other != c) || (owner != null && owner != c)) {
			return Req.text(403, "The Facebook account " + email + " belongs to another user");
		}
		c.facebookEmail = email;
		return Req.text(200, "Facebook account linked");
	}

	private Req.Resp unlink(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		String email = r.q("email") != null ? r.q("email") : Req.str(r.json(), "email", "");
		if (c.facebookEmail.isEmpty() || !c.facebookEmail.equalsIgnoreCase(email)) {
			return Req.text(404, "No Facebook account " + email + " is linked");
		}
		if (c.password == null) {
			return Req.text(403, "Set a password before unlinking the account you log in with");
		}
		c.facebookEmail = "";
		c.facebookToken = "";
		return Req.text(200, "Facebook account unlinked");
	}

	// ---- customers/

	private Req.Resp customers(Req r, String[] p) {
		if (p.length == 1 && r.method.equals("POST")) {
			return register(r);
		}
		if (p.length < 2) {
			return notFound();
		}
		Customer c = authFor(r, p[1]);
		if (c == null) {
			return unauthorised();
		}
		if (p.length == 2) {
			return r.method.equals("PUT") ? amend(c, r.json()) : Req.json(200, profile(c));
		}
		switch (p[2]) {
		case "extendedProfile":
			return Req.json(200, profile(c));
		case "topupCustomerAccount":
			return bookings.topup(c, r.json());
		case "myLocation":
			return myLocation(c, r.json());
		case "shareLocation":
			return shareLocation(c, r, p);
		case "sendValidationCode":
			c.validationCode = String.format("%04d", random.nextInt(10000));
			messages.add(new Message("sms", "+" + c.phoneCountryCode + c.phoneNumber, "Your validation code is " + c.validationCode,
					c.validationCode));
			return Req.text(200, "A validation code was sent to +" + c.phoneCountryCode + c.phoneNumber);
		case "validatePhoneNumber":
			if (c.validationCode == null || !c.validationCode.equals(Req.str(r.json(), "validationCode", "").trim())) {
				return Req.text(403, "The validation code is not correct");
			}
			c.verified = true;
			c.validationCode = null;
			return Req.text(200, "Your phone number is verified");
		default:
			return notFound();
		}
	}

	private Req.Resp register(Req r) {
		JsonObject b = r.json();
		String email = Req.str(b, "email", "").trim();
		String phone = Req.str(b, "phoneNumber", "").trim();
		String password = Req.str(b, "password", "");
		if (email.isEmpty() || !email.contains("@") || phone.isEmpty() || Req.str(b, "firstName", "").isBlank()
				|| Req.str(b, "lastName", "").isBlank() || password.length() < minPassword()) {
			return Req.text(400, "Please give an e-mail, a phone number, your names and a password of at least " + minPassword() + " characters");
		}
		if (byUserName(email) != null || byUserName(phone) != null || byFacebookEmail(email) != null) {
			return Req.text(403, "A user already exists with this e-mail or phone number");
		}
		Customer c = new Customer(nextCustomer++);
		c.email = email;
		c.password = password;
		c.firstName = Req.str(b, "firstName", "").trim();
		c.lastName = Req.str(b, "lastName", "").trim();
		c.phoneNumber = nationalNumber(phone);
		c.referralCode = referralCodeFor(c);
		customers.put(c.id, c);
		return Req.text(201, c.id + ";" + c.email);
	}

	private String referralCodeFor(Customer c) {
		String base = (c.firstName.isEmpty() ? "RIDE" : c.firstName.toUpperCase(Locale.UK).replaceAll("[^A-Z]", ""));
		return (base.length() > 5 ? base.substring(0, 5) : base) + c.id;
	}

	private Req.Resp amend(Customer c, JsonObject b) {
		String email = Req.str(b, "email", c.email).trim();
		String phone = Req.str(b, "phoneNumber", c.phoneNumber).trim();
		Customer byEmail = byUserName(email);
		Customer byPhone = byUserName(phone);
		if ((byEmail != null && byEmail != c) || (byPhone != null && byPhone != c)) {
			return Req.text(403, "Another user has this e-mail or phone number");
		}
		if (!email.isEmpty()) {
			c.email = email;
		}
		c.firstName = Req.str(b, "firstName", c.firstName).trim();
		c.lastName = Req.str(b, "lastName", c.lastName).trim();
		if (!nationalNumber(phone).equals(nationalNumber(c.phoneNumber))) {
			c.phoneNumber = nationalNumber(phone);
			c.verified = false;
		}
		c.serviceLevelId = (int) Req.num(b, "defaultServiceLevel", c.serviceLevelId);
		return Req.text(200, "Your profile was updated");
	}

	/** The customer's extended profile, as Customer.downloadCustomerDetailsFromServer reads it. */
	JsonObject profile(Customer c) {
		JsonObject o = Req.obj("id", c.id, "email", c.email, "firstName", c.firstName, "lastName", c.lastName,
				"phoneNumber", c.phoneNumber, "phoneNumberCountryCode", c.phoneCountryCode, "verified", c.verified,
				"loyaltyTokens", c.loyaltyTokens, "verificationRequiredBeforeBooking", c.verificationRequiredBeforeBooking);
		for (JsonElement s : Data.array(data.vehicles, "serviceLevels")) {
			if (s.getAsJsonObject().get("id").getAsInt() == c.serviceLevelId) {
				o.add("serviceLevel", Req.obj("id", c.serviceLevelId, "name", Req.str(s.getAsJsonObject(), "name", ""),
						"description", Req.str(s.getAsJsonObject(), "description", "")));
			}
		}
		for (Location l : locations.values()) {
			if (l.customerId == c.id && Req.flag(l.json, "isHome")) {
				o.add("homeLocation", l.json);
			}
		}
		if (!c.facebookEmail.isEmpty()) {
			JsonArray auths = new JsonArray();
			auths.add(Req.obj("authProviderName", "Facebook", "userAuthEmail", c.facebookEmail));
			o.add("userAuths", Req.obj("userAuth", auths));
		}
		JsonArray accounts = new JsonArray();
		accounts.add(Req.obj("balance", round(c.balance), "currency",
				Req.obj("currencyCode", Req.str(data.vehicles, "currency", "GBP"), "currencySymbol", Req.str(data.vehicles, "currencySymbol", "£"))));
		o.add("customerAccounts", Req.obj("customerAccount", accounts));
		JsonObject referral = data.settings.getAsJsonObject("referral");
		int joins = 0;
		o.add("referralCode", Req.obj("referralCodeValue", c.referralCode, "totalInviteCount", c.invitesSent,
				"totalJoinCount", joins, "totalRewardCount", joins, "totalRewardAmount", joins * Req.num(referral, "referrerAmount", 0)));
		return o;
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private Req.Resp myLocation(Customer c, JsonObject b) {
		String key = Req.str(b, "randomKey", "");
		long now = Data.now();
		for (Share s : shares) {
			if (s.customerId == c.id && s.enabled && s.randomKey.equals(key) && now < s.until) {
				s.lat = Req.num(b, "customerLocationLatitude", 0);
				s.lng = Req.num(b, "customerLocationLongitude", 0);
				s.precision = Req.num(b, "customerLocationPrecision", 0);
				s.at = now - (long) Req.num(b, "customerLocationAgeInMillis", 0);
				return Req.text(200, "Location shared");
			}
		}
		return Req.text(403, "Location sharing is not on");
	}

	/** shareLocation/enableForBooking/{id}, enableDirectSharing, disableForBooking/{id}, disableDirectSharing. */
	private Req.Resp shareLocation(Customer c, Req r, String[] p) {
		String action = p.length > 3 ? p[3] : "";
		int bookingId = p.length > 4 ? Integer.parseInt(p[4]) : 0;
		if (action.startsWith("disable")) {
			for (Share s : shares) {
				if (s.customerId == c.id && s.bookingId == bookingId) {
					s.enabled = false;
				}
			}
			return Req.text(200, "Location sharing stopped");
		}
		if (!action.startsWith("enable")) {
			return notFound();
		}
		if (bookingId != 0 && !bookings.owns(c, bookingId)) {
			return notFound();
		}
		String key = Req.str(r.json(), "randomKey", "");
		if (key.isEmpty()) {
			return Req.text(400, "A random key is needed");
		}
		long until = (long) Req.num(r.json(), "sharedUntil", Data.now() + 3600000L);
		shares.add(new Share(c.id, bookingId, key, until));
		return Req.json(200, Req.obj("text", "Location sharing started", "messageText",
				c.firstName + " shares the journey with you: https://www.taxiapp.example/follow/" + key));
	}

	// ---- service levels, places, locations

	private Req.Resp serviceLevels() {
		JsonArray levels = new JsonArray();
		for (JsonElement s : Data.array(data.vehicles, "serviceLevels")) {
			JsonObject so = s.getAsJsonObject();
			levels.add(Req.obj("id", so.get("id").getAsInt(), "name", Req.str(so, "name", ""), "description", Req.str(so, "description", "")));
		}
		return Req.json(200, Req.obj("serviceLevel", levels));
	}

	Location addLocation(int customerId, JsonObject json) {
		double lat = Req.num(json, "latitude", 0);
		double lng = Req.num(json, "longitude", 0);
		if (Req.flag(json, "isHome")) {
			for (Location l : locations.values()) {
				if (l.customerId == customerId) {
					l.json.addProperty("isHome", "0");
				}
			}
		}
		// a location without a position (0, 0), such as a typed home address, is always a new one
		for (Location l : locations.values()) {
			if ((lat != 0 || lng != 0) && l.customerId == customerId && Data.km(lat, lng, Req.num(l.json, "latitude", 0), Req.num(l.json, "longitude", 0)) < 0.02) {
				// the same place again: its flags are set, and details it lacks are filled in
				for (Map.Entry<String, JsonElement> e : json.entrySet()) {
					boolean flag = e.getKey().equals("isHome") || e.getKey().equals("isFavourite") || e.getKey().equals("isRecent");
					if (flag ? !Req.str(json, e.getKey(), "").isEmpty() : Req.str(l.json, e.getKey(), "").isEmpty()) {
						l.json.add(e.getKey(), e.getValue());
					}
				}
				l.json.addProperty("id", l.id);
				return l;
			}
		}
		json.remove("id");
		Location l = new Location(nextLocation++, customerId, json);
		locations.put(l.id, l);
		return l;
	}

	private Req.Resp locations(Req r, String[] p) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		if (r.method.equals("POST")) {
			if (p.length > 1) {
				Location l = locations.get(Integer.parseInt(p[1]));
				if (l == null || l.customerId != c.id) {
					return notFound();
				}
				for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
					l.json.add(e.getKey(), e.getValue());
				}
				l.json.addProperty("id", l.id);
				return Req.json(200, l.json);
			}
			return Req.json(201, addLocation(c.id, r.json().deepCopy()).json);
		}
		JsonArray out = new JsonArray();
		int max = (int) r.qd("max", 30);
		for (Location l : locations.values()) {
			double lat = Req.num(l.json, "latitude", 0);
			double lng = Req.num(l.json, "longitude", 0);
			if (l.customerId == c.id && out.size() < max && lat >= r.qd("latLow", -90) && lat <= r.qd("latHigh", 90)
					&& lng >= r.qd("lngLow", -180) && lng <= r.qd("lngHigh", 180)) {
				out.add(l.json);
			}
		}
		return Req.json(200, Req.obj("location", out));
	}

	/** places/search/?lat&long[&q]: the public places within 50 km, nearest first, that hold every word of q. */
	private Req.Resp publicPlaces(Req r) {
		double lat = r.qd("lat", 0);
		double lng = r.qd("long", 0);
		String q = r.q("q");
		List<Data.Place> found = new ArrayList<>();
		for (Data.Place p : data.places) {
			if (p.category().equals("address") || Data.km(lat, lng, p.lat(), p.lng()) > 50) {
				continue;
			}
			boolean match = true;
			if (q != null) {
				for (String w : q.toLowerCase(Locale.UK).replace("'", "").split("\\s+")) {
					match &= p.searchText().replace("'", "").contains(w);
				}
			}
			if (match) {
				found.add(p);
			}
		}
		if (found.isEmpty() && q == null) {
			return Req.status(204);
		}
		found.sort((a, b) -> Double.compare(Data.km(lat, lng, a.lat(), a.lng()), Data.km(lat, lng, b.lat(), b.lng())));
		JsonArray out = new JsonArray();
		for (Data.Place p : found) {
			// a search answers one category (the app shows the first); a listing sorts the places into theirs
			String category = q != null ? "Search Results"
					: p.category().equals("airport") ? "Airport" : p.category().equals("station") ? "Train Station" : "Place of Interest";
			out.add(Req.obj("id", 0, "name", p.name(), "poi", p.name(), "category", category, "addressDetails", "",
					"streetNumber", p.number().isEmpty() ? "NA" : p.number(), "street", p.street(), "city", p.town(),
					"postcode", p.postcode(), "country", "GB", "countryFullName", "United Kingdom", "latitude", p.lat(), "longitude", p.lng()));
		}
		return Req.json(200, Req.obj("location", out));
	}

	// ---- push

	private Req.Resp deviceToken(String[] p) {
		String udid = p.length > 2 ? p[2] : "";
		return pushTokens.containsKey(udid) ? Req.status(204) : Req.text(404, "No push token for this device");
	}

	private Req.Resp updateNotificationToken(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		String token = r.form.getOrDefault("notificationToken", "");
		if (token.isEmpty()) {
			return Req.text(400, "A notification token is needed");
		}
		String device = r.header("DeviceId") == null ? "" : r.header("DeviceId");
		pushTokens.put(device, new PushToken(device, c.id, token, r.form.getOrDefault("platform", "")));
		return Req.text(200, "Notification token saved");
	}

	/** Sends a push message to every device of the customer. */
	void push(int customerId, String message, int type, int bookingId, String title) {
		for (PushToken t : pushTokens.values()) {
			if (t.customerId() == customerId) {
				String ref = "N" + nextPush++;
				pushes.add(new Push(t.deviceId(), t.token(), ref,
						"$M" + message + "$I" + type + "$N" + ref + "$A0$D0$B" + bookingId + "$T" + title));
			}
		}
	}

	private Req.Resp acknowledge(Req r, String ref) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		for (Push p : pushes) {
			PushToken t = pushTokens.get(p.deviceId);
			if (p.ref.equals(ref) && t != null && t.customerId() == c.id) {
				p.acknowledged = true;
				return Req.text(200, "Message acknowledged");
			}
		}
		return notFound();
	}

	/** A test message to the device's push token; it asks to be acknowledged (A1). */
	private Req.Resp testPush(String deviceId) {
		PushToken t = pushTokens.get(deviceId);
		if (t == null) {
			return Req.text(404, "No push token for this device");
		}
		String ref = "N" + nextPush++;
		pushes.add(new Push(deviceId, t.token(), ref, "$MThis is a test message.$I0$N" + ref + "$A1$D0$B0$TTest"));
		return Req.text(200, "Test message sent");
	}

	// ---- settings, referral, time zones, app config, calls

	private Req.Resp appParameter(Req r) {
		String name = r.q("paramName");
		JsonObject params = data.settings.getAsJsonObject("appParameters");
		if (name == null || !params.has(name)) {
			return Req.text(404, "Unknown parameter " + name);
		}
		return Req.json(200, Req.obj("parameterName", name, "parameterValue", params.get(name)));
	}

	private Req.Resp referral(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		JsonObject ref = data.settings.getAsJsonObject("referral");
		return Req.json(200, Req.obj("referralAmount", ref.get("referralAmount"), "referrerAmount", ref.get("referrerAmount"),
				"currency", Req.str(data.vehicles, "currencySymbol", "£"), "referralCode", c.referralCode));
	}

	private Req.Resp inviteMessage(Req r) {
		Customer c = auth(r);
		if (c == null) {
			return unauthorised();
		}
		JsonObject ref = data.settings.getAsJsonObject("referral");
		c.invitesSent++;
		String amount = String.format(Locale.UK, "%.0f", Req.num(ref, "referralAmount", 0));
		return Req.json(200, Req.obj("messageText", Req.str(ref, "inviteMessage", "").replace("{code}", c.referralCode)
				.replace("{currency}", Req.str(data.vehicles, "currencySymbol", "£")).replace("{amount}", amount)));
	}

	private Req.Resp timezone(Req r) {
		JsonObject area = data.areaAt(r.qd("lat", 0), r.qd("lng", 0));
		String zone = area != null ? Req.str(area, "timezone", null) : null;
		JsonObject zones = data.coverage.getAsJsonObject("countryTimezones");
		String country = r.q("country") == null ? "" : r.q("country");
		if (zone == null && zones.has(country.toUpperCase(Locale.UK))) {
			zone = zones.get(country.toUpperCase(Locale.UK)).getAsString();
		}
		if (zone == null) {
			return Req.text(404, "Unknown country " + country);
		}
		String time = ZonedDateTime.now(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		return Req.json(200, Req.obj("country", country, "timezone", zone, "currentTime", time));
	}

	/** The configuration; when the app's copy (lastUpdateDate) is as new as ours, the lists come empty. */
	private Req.Resp applicationConfig(Req r) {
		JsonObject config = data.settings.getAsJsonObject("applicationConfig").deepCopy();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		try {
			String known = r.q("lastUpdateDate");
			if (known != null && !known.equals("0") && !f.parse(known).before(f.parse(Req.str(config, "lastUpdateDate", "")))) {
				config.add("applicationConfigParameters", new JsonArray());
				config.add("applicationInstanceParameters", new JsonArray());
				config.add("publisherParameters", new JsonArray());
			}
		} catch (ParseException e) {
			// an unreadable date is an old one: send everything
		}
		return Req.json(200, config);
	}

	private Req.Resp call(Req r) {
		String company = Req.str(r.json(), "companyId", "");
		if (!bookings.companyExists(company)) {
			return Req.text(404, "Unknown company " + company);
		}
		calls.add(new Call(Req.str(r.json(), "DeviceId", ""), company, Data.now()));
		return Req.text(201, "Call logged");
	}

	// ---- Graph feed and the web pages on www.taxiapp.example

	private Req.Resp graphFeed(Req r) {
		String[] p = segments(r.path);
		// Only a POST to a path of exactly two segments, {id}/feed, is served. The Graph API also
		// accepts a version-prefixed path, which gets this error here.
		if (!r.method.equals("POST") || p.length != 2 || !p[1].equals("feed")) {
			return Req.json(404, Req.obj("error", Req.obj("message", "Unsupported request", "type", "GraphMethodException", "code", 100)));
		}
		// Any non-empty access_token is accepted. Nothing checks it against the user id in the
		// path, unlike the Graph API, which rejects a token it did not issue or one that may not
		// post to that feed.
		if (r.q("access_token") == null || r.q("access_token").isEmpty()) {
			return Req.json(400, Req.obj("error", Req.obj("message", "An active access token must be used", "type", "OAuthException", "code", 2500)));
		}
		FeedPost post = new FeedPost(p[0] + "_" + (feedPosts.size() + 1), p[0], r.q("message"), r.q("tags"));
		feedPosts.add(post);
		return Req.json(200, Req.obj("id", post.id()));
	}

	private Req.Resp site(Req r) {
		String[] p = segments(r.path);
		if (p.length == 2 && p[0].equals("follow")) {
			for (Share s : shares) {
				if (s.randomKey.equals(p[1])) {
					boolean live = s.enabled && Data.now() < s.until && s.at > 0;
					return Req.page(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Follow the journey</h1><p>"
							+ (live ? "Last position: " + s.lat + ", " + s.lng + " (within " + Math.round(s.precision) + " m)" : "No position is shared now.")
							+ "</p></body></html>");
				}
			}
			return Req.page(404, "text/plain", "Unknown journey");
		}
		if (p.length >= 1 && p[0].equals("partner")) {
			for (JsonElement e : Data.array(data.coverage, "areas")) {
				JsonObject a = e.getAsJsonObject();
				if (Req.str(a, "redirectUrl", "").contains("/partner/" + (p.length > 1 ? p[1] : ""))) {
					JsonObject centre = a.getAsJsonObject("bookingCentre");
					return Req.page(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>" + Tfl.esc(Req.str(a, "name", ""))
							+ "</h1><p>Journeys here are booked with " + Tfl.esc(Req.str(centre, "name", "")) + ": call "
							+ Tfl.esc(Req.str(centre, "phoneNumber", "")) + ".</p></body></html>");
				}
			}
		}
		if (p.length == 1 && p[0].equals("terms")) {
			return Req.page(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Terms and conditions</h1>"
					+ "<p>Bookings are passed to licensed taxi companies, who carry out the journeys on their own terms.</p></body></html>");
		}
		return Req.page(404, "text/plain", "Not found");
	}
}
