// Replacement for the app's PHP API server, which can't be had here: see README.
// A small working server on 127.0.0.1: form fields in, JSON out in the shapes of data/response,
// with real state (accounts, one-time codes, circles, invitations, locations, device details) kept
// in memory. parse_phone and mt_findnumber hand phone numbers on to libphonenumber.
// Start: java -cp <classpath> apiserver.ApiServer [port]
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ApiServer {

    /** One person: signed in (userid set) or only invited so far. */
    public static final class Account {
        public final int recid;
        public final String e164;
        public final String countryCode;
        public final String phoneNumber;
        public String name;
        public String userid;
        public String otp;
        public boolean verified;
        public String latitude = "";
        public String longitude = "";
        public String geoAddress = "";
        public long locTime;
        public String battery = "0";
        public String batteryStatus = "";
        public String deviceDetails;
        /** This account's circle: member recid to {status, sharing_allowed}, in joining order. */
        public final Map<Integer, String[]> circle = new LinkedHashMap<>();
        /** Recids of the people whose invitations wait for this account's answer. */
        public final List<Integer> pending = new ArrayList<>();

        Account(int recid, String e164, String countryCode, String phoneNumber, String name) {
            this.recid = recid;
            this.e164 = e164;
            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.name = name;
        }
    }

    private static final PhoneNumberUtil PHONE = PhoneNumberUtil.getInstance();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<JsonObject> locations = new ArrayList<>();
    private int nextRecid = 1;
    private int nextLocationKey = 1;
    private HttpServer http;
    private boolean running;

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server replacement at " + server.url());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
        running = true;
    }

    public void stop() {
        if (running) {
            running = false;
            http.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public synchronized Account account(int recid) {
        return accounts.get(recid);
    }

    public synchronized Account accountByNumber(String e164) {
        for (Account a : accounts.values()) {
            if (a.e164.equals(e164)) {
                return a;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> locationsOf(int recid) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : locations) {
            if (row.get("member").getAsInt() == recid) {
                rows.add(row);
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int code = 200;
        JsonElement answer;
        try {
            synchronized (this) {
                answer = answer(endpoint, form);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = result(1, e.getMessage(), 0);
        }
        if (answer == null) {
            code = 404;
            answer = result(1, "no such endpoint: " + endpoint, 0);
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JsonElement answer(String endpoint, Map<String, String> f) {
        switch (endpoint) {
            case "mt_signin.php":
                return signIn(f);
            case "mt_verifyotp.php":
                return verifyOtp(f);
            case "parse_phone.php":
                return parsePhone(f);
            case "mt_findnumber.php":
                return findNumber(f);
            case "mt_getcircle.php":
                return circle(user(f, "userid"));
            case "mt_invite.php":
                return invite(user(f, "userid"), f);
            case "mt_chkrequest.php":
                return checkRequests(user(f, "userid"));
            case "mt_approve.php":
                return answerInvitation(user(f, "userid"), f, true);
            case "mt_deny.php":
                return answerInvitation(user(f, "userid"), f, false);
            case "mt_deletemember.php":
                return deleteMember(user(f, "userid"), f);
            case "mt_delete.php":
                return deleteAccount(user(f, "userid"));
            case "mt_getlocation.php":
                return getLocations(user(f, "userid"), f);
            case "mt_putlocation.php":
                return putLocation(user(f, "userId"), f);
            case "mt_putdevicedetails.php":
                user(f, "userid").deviceDetails = f.get("json");
                return result(0, "saved", 1);
            default:
                return null;
        }
    }

    private static JsonObject result(int error, String message, int status) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        o.addProperty("status", status);
        return o;
    }

    /** The signed-in account that recid and the token in idField name, else a 401. */
    private Account user(Map<String, String> f, String idField) {
        Account a = accounts.get(toInt(f.get("recid")));
        if (a == null || a.userid == null || !a.userid.equals(f.get(idField))) {
            throw new HttpError(401, "unknown user");
        }
        return a;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static PhoneNumber parse(String number, String region) {
        try {
            PhoneNumber n = PHONE.parse(number, region);
            return PHONE.isPossibleNumber(n) ? n : null;
        } catch (NumberParseException | NullPointerException e) {
            return null;
        }
    }

    private Account findOrCreate(PhoneNumber n, String name) {
        String e164 = PHONE.format(n, PhoneNumberUtil.PhoneNumberFormat.E164);
        Account a = accountByNumber(e164);
        if (a == null) {
            a = new Account(nextRecid++, e164, "+" + n.getCountryCode(), PHONE.getNationalSignificantNumber(n), name);
            accounts.put(a.recid, a);
        }
        return a;
    }

    private JsonElement signIn(Map<String, String> f) {
        String name = f.get("name");
        PhoneNumber n = parse(f.get("country_code") + f.get("phone_number"), null);
        if (name == null || name.trim().isEmpty() || n == null) {
            return result(1, "name and a valid phone number are needed", 0);
        }
        Account a = findOrCreate(n, name);
        a.name = name;
        a.userid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        a.otp = String.format(Locale.US, "%04d", random.nextInt(10000));
        System.out.println("[api] one-time code for " + a.e164 + ": " + a.otp);
        JsonObject o = result(0, "code sent", 1);
        o.addProperty("recid", String.valueOf(a.recid));
        o.addProperty("userid", a.userid);
        return o;
    }

    private JsonElement verifyOtp(Map<String, String> f) {
        Account a = accounts.get(toInt(f.get("recid")));
        if (a == null || a.userid == null || !a.userid.equals(f.get("userid"))) {
            return result(1, "unknown user", 0);
        }
        if (a.otp == null || !a.otp.equals(f.get("otp"))) {
            return result(0, "wrong code", 0);
        }
        a.verified = true;
        a.otp = null;
        return result(0, "verified", 1);
    }

    private JsonElement parsePhone(Map<String, String> f) {
        String region = f.get("country_code") == null ? null : f.get("country_code").toUpperCase(Locale.US);
        PhoneNumber n = parse(f.get("phonenumber"), region);
        if (n == null) {
            return result(1, "can't parse that phone number", 0);
        }
        JsonObject o = result(0, null, 1);
        o.addProperty("country_code", "+" + n.getCountryCode());
        o.addProperty("phone_number", PHONE.getNationalSignificantNumber(n));
        return o;
    }

    private JsonElement findNumber(Map<String, String> f) {
        PhoneNumber n = parse(f.get("phonenumber"), null);
        if (n == null) {
            throw new HttpError(400, "can't parse that phone number");
        }
        String region = PHONE.getRegionCodeForNumber(n);
        String country = region == null ? null : new Locale("", region).getDisplayCountry(Locale.ENGLISH);
        String place = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(n, Locale.ENGLISH);
        String carrier = PhoneNumberToCarrierMapper.getInstance().getNameForNumber(n, Locale.ENGLISH);
        Account a = accountByNumber(PHONE.format(n, PhoneNumberUtil.PhoneNumberFormat.E164));

        JsonObject location = new JsonObject();
        if (!place.isEmpty() && !place.equals(country)) {
            location.addProperty("city", place);
        }
        location.addProperty("country", country);
        JsonObject data = new JsonObject();
        if (a != null) {
            data.addProperty("name", a.name);
            String[] parts = a.name.trim().split("\\s+", 2);
            JsonObject expanded = new JsonObject();
            expanded.addProperty("first", parts[0]);
            expanded.addProperty("last", parts.length > 1 ? parts[1] : "");
            data.add("expanded_name", expanded);
            if (!a.latitude.isEmpty()) {
                data.addProperty("address", a.geoAddress);
                JsonObject geo = new JsonObject();
                geo.addProperty("latitude", a.latitude);
                geo.addProperty("longitude", a.longitude);
                location.add("geo", geo);
            }
        }
        if (!carrier.isEmpty()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", carrier.toLowerCase(Locale.US).replace(' ', '_'));
            c.addProperty("name", carrier);
            data.add("carrier", c);
        }
        data.add("location", location);
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("note", "");
        o.addProperty("type", PHONE.getNumberType(n).name().toLowerCase(Locale.US).replace('_', ' '));
        o.addProperty("error", 0);
        o.addProperty("status", true);
        return o;
    }

    private JsonObject circleRow(Account m, String status, String sharing) {
        JsonObject o = new JsonObject();
        o.addProperty("member_id", String.valueOf(m.recid));
        o.addProperty("name", m.name);
        o.addProperty("phone_number", m.phoneNumber);
        o.addProperty("country_code", m.countryCode);
        o.addProperty("latitude", m.latitude);
        o.addProperty("longitude", m.longitude);
        o.addProperty("geo_address", m.geoAddress);
        o.addProperty("loc_time", m.locTime);
        o.addProperty("battery", m.battery);
        o.addProperty("battery_status", m.batteryStatus);
        o.addProperty("wifi_ssid", "");
        o.addProperty("carrier", "");
        o.addProperty("status", status);
        o.addProperty("sharing_allowed", sharing);
        return o;
    }

    private JsonElement circle(Account me) {
        JsonArray rows = new JsonArray();
        rows.add(circleRow(me, "1", "1"));
        for (Map.Entry<Integer, String[]> e : me.circle.entrySet()) {
            rows.add(circleRow(accounts.get(e.getKey()), e.getValue()[0], e.getValue()[1]));
        }
        return rows;
    }

    private JsonElement invite(Account me, Map<String, String> f) {
        PhoneNumber n = parse(f.get("country_code") + f.get("phone_number"), null);
        if (n == null) {
            return result(1, "can't parse that phone number", 0);
        }
        Account friend = findOrCreate(n, f.get("name"));
        if (friend == me) {
            return result(1, "you can't invite yourself", 0);
        }
        if (me.circle.containsKey(friend.recid)) {
            return result(1, friend.name + " is in your circle already", 0);
        }
        me.circle.put(friend.recid, new String[] {"0", "1"});
        friend.pending.remove((Integer) me.recid);
        friend.pending.add(me.recid);
        return result(0, "invitation sent", 1);
    }

    private JsonElement checkRequests(Account me) {
        JsonArray rows = new JsonArray();
        for (int inviter : me.pending) {
            Account a = accounts.get(inviter);
            JsonObject o = new JsonObject();
            o.addProperty("personId", inviter);
            o.addProperty("personDetails", a.name + " (" + a.e164 + ")");
            rows.add(o);
        }
        return rows;
    }

    /** Approving puts each in the other's circle; denying leaves the inviter a row without access. */
    private JsonElement answerInvitation(Account me, Map<String, String> f, boolean approve) {
        int inviterId = toInt(f.get("member_id"));
        Account inviter = accounts.get(inviterId);
        if (inviter == null || !me.pending.remove((Integer) inviterId)) {
            return result(1, "no such invitation", 0);
        }
        inviter.circle.put(me.recid, new String[] {"1", approve ? "1" : "0"});
        if (approve) {
            me.circle.put(inviterId, new String[] {"1", "1"});
        }
        return result(0, approve ? "approved" : "denied", 1);
    }

    private JsonElement deleteMember(Account me, Map<String, String> f) {
        int memberId = toInt(f.get("member_id"));
        if (me.circle.remove(memberId) == null) {
            return result(1, "not in your circle", 0);
        }
        Account member = accounts.get(memberId);
        member.pending.remove((Integer) me.recid);
        return result(0, "deleted", 1);
    }

    private JsonElement deleteAccount(Account me) {
        accounts.remove(me.recid);
        for (Account a : accounts.values()) {
            a.circle.remove(me.recid);
            a.pending.remove((Integer) me.recid);
        }
        locations.removeIf(row -> row.get("member").getAsInt() == me.recid);
        return result(0, "account deleted", 1);
    }

    private JsonElement getLocations(Account me, Map<String, String> f) {
        Account member = accounts.get(toInt(f.get("member_id")));
        if (member == null) {
            throw new HttpError(404, "no such member");
        }
        String[] link = me.circle.get(member.recid);
        boolean allowed = member == me || (link != null && link[0].equals("1") && link[1].equals("1"));
        int lastKey = toInt(f.get("last_key"));
        JsonArray rows = new JsonArray();
        if (allowed) {
            for (JsonObject row : locationsOf(member.recid)) {
                if (row.get("recid").getAsInt() > lastKey) {
                    JsonObject item = row.deepCopy();
                    item.remove("member");
                    rows.add(item);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("member_id", String.valueOf(member.recid));
        o.addProperty("name", member.name);
        o.addProperty("phone_number", member.phoneNumber);
        o.addProperty("country_code", member.countryCode);
        o.addProperty("status", allowed ? "1" : "0");
        o.add("location", rows);
        JsonArray answer = new JsonArray();
        answer.add(o);
        return answer;
    }

    private JsonElement putLocation(Account me, Map<String, String> f) {
        JsonObject json;
        try {
            json = JsonParser.parseString(f.get("json")).getAsJsonObject();
            Double.parseDouble(json.get("latitude").getAsString());
            Double.parseDouble(json.get("longitude").getAsString());
        } catch (RuntimeException e) {
            return result(1, "a location needs latitude and longitude", 0);
        }
        me.latitude = json.get("latitude").getAsString();
        me.longitude = json.get("longitude").getAsString();
        me.geoAddress = String.format(Locale.US, "%.5f, %.5f", Double.parseDouble(me.latitude), Double.parseDouble(me.longitude));
        me.locTime = json.has("loc_time") ? json.get("loc_time").getAsLong() : System.currentTimeMillis() / 1000;
        if (json.has("battery")) {
            me.battery = json.get("battery").getAsString();
        }
        if (json.has("battery_status")) {
            me.batteryStatus = json.get("battery_status").getAsString();
        }
        JsonObject row = new JsonObject();
        row.addProperty("member", me.recid);
        row.addProperty("recid", nextLocationKey++);
        row.addProperty("latitude", me.latitude);
        row.addProperty("longitude", me.longitude);
        row.addProperty("geo_address", me.geoAddress);
        row.addProperty("ts", String.valueOf(me.locTime));
        locations.add(row);
        return result(0, "saved", 1);
    }
}
