// Stand-in for the app's back end (which can't be had here): answers MedicalClient from stubs/backend/data.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import gr.xo.medical.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackEnd {

  /** The app's key and cipher (gr.xo.medical.utils.Utils), mirrored here. */
  private static final String KEY = "xoMedicalKey2026";
  /** Day names of data.json, indexed by Calendar.DAY_OF_WEEK - 1. */
  private static final String[] DAYS = {"Κυρ", "Δευ", "Τρι", "Τετ", "Πεμ", "Παρ", "Σαβ"};
  private static final int WEEK = 7 * 1440;
  // Route node actions used here: 0 start, 1 straight on, 3 turn left, 6 turn right, 10 walk,
  // 11 bus, 12 metro, 13 get off, 14 arrival.

  private final HttpServer server;
  private final JSONObject data;

  private BackEnd() throws IOException {
    try {
      data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
          StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IOException(e);
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static BackEnd start() throws IOException {
    return new BackEnd();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String host = "http://" + ex.getRequestHeaders().getFirst("Host");
    byte[] body = null;
    String type = "application/json; charset=utf-8";
    try {
      if (path.startsWith("/img/")) {
        body = Files.readAllBytes(Paths.get("stubs/backend/img", path.substring(5)));
        type = "image/png";
      } else if (path.startsWith("/page/") || path.equals("/banner.aspx")) {
        String page = path.equals("/banner.aspx") ? "banner" : path.substring(6).replace(".html", "");
        body = data.getJSONObject("pages").getString(page).getBytes(StandardCharsets.UTF_8);
        type = "text/html; charset=utf-8";
      } else if (path.equals("/getlocation.aspx") || path.equals("/getroute.aspx")
          || path.equals("/getRoutePublicTran.aspx")) {
        JSONObject reply;
        try {
          Cipher c = cipher(Cipher.DECRYPT_MODE);
          String a = args(ex.getRequestURI().getRawQuery()).get("a");
          reply = answer(path, args(new String(c.doFinal(Base64.getUrlDecoder().decode(a)),
              StandardCharsets.UTF_8)), host);
        } catch (Exception e) {
          reply = new JSONObject().put("status", false);
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        gz.close();
        body = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(zipped.toByteArray()))
            .getBytes(StandardCharsets.US_ASCII);
        type = "text/plain; charset=us-ascii";
      } else {
        JSONObject reply;
        try {
          reply = answer(path, args(ex.getRequestURI().getRawQuery()), host);
        } catch (Exception e) {
          reply = new JSONObject().put("status", false);
        }
        if (reply != null) {
          body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
      }
    } catch (Exception e) {
      body = null;
    }
    if (body == null) {
      ex.sendResponseHeaders(404, -1);
    } else {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
    }
    ex.close();
  }

  private static Cipher cipher(int mode) throws Exception {
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
    return c;
  }

  private static Map<String, String> args(String query) throws Exception {
    Map<String, String> map = new HashMap<String, String>();
    for (String pair : (query == null ? "" : query).split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
      }
    }
    return map;
  }

  /** Text given by the app in Utils.attributeForURL's URL-safe Base64. */
  private static String text(String b64) {
    return new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8);
  }

  private JSONObject answer(String path, Map<String, String> q, String host) throws Exception {
    switch (path) {
      case "/components_active.aspx":
        return ok(data.getJSONObject("components"));
      case "/search.aspx":
        return onDuty(q, "pharmacies", -1);
      case "/hospitals_clinicsonduty.aspx":
        return onDuty(q, "hospitals", 0);
      case "/clinicsonduty_search.aspx":
        return onDuty(q, "hospitals", Integer.parseInt(q.get("clinic")));
      case "/details.aspx":
        return details(data.getJSONArray("pharmacies"), q.get("id"), host);
      case "/clinics_details.aspx":
        return details(data.getJSONArray("hospitals"), q.get("id"), host);
      case "/info.aspx":
        return info(q.get("type"), host);
      case "/getlocation.aspx":
        return geocode(text(q.get("address")));
      case "/getroute.aspx":
        return route(q);
      case "/getRoutePublicTran.aspx":
        return publicTransport(q);
    }
    return null;
  }

  private static JSONObject ok(Object result) throws Exception {
    return new JSONObject().put("status", true).put("result", result);
  }

  private static int distance(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
  }

  private static int distance(JSONObject o, double lat, double lng) throws Exception {
    return distance(lat, lng, o.getDouble("latitude"), o.getDouble("longitude"));
  }

  /** A weekly opening or duty period: start in minutes from Sunday 00:00, length in minutes. */
  private static class Slot {
    int start, length, clinic;
    boolean duty;
    String text;
  }

  private static int minutes(String hhmm) {
    return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
  }

  /** Adds the slots of array (only those of clinic, when clinic > 0). */
  private static void addSlots(List<Slot> slots, JSONArray array, boolean duty, int clinic)
      throws Exception {
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      if (clinic > 0 && o.getInt("clinic") != clinic) {
        continue;
      }
      JSONArray days = o.getJSONArray("days");
      for (int d = 0; d < days.length(); d++) {
        Slot s = new Slot();
        s.start = Arrays.asList(DAYS).indexOf(days.getString(d)) * 1440
            + minutes(o.getString("from"));
        s.length = (minutes(o.getString("to")) - minutes(o.getString("from")) + 1440) % 1440;
        if (s.length == 0) {
          s.length = 1440;
        }
        s.duty = duty;
        s.clinic = o.optInt("clinic");
        s.text = o.getString("from") + " - " + o.getString("to");
        slots.add(s);
      }
    }
  }

  private static boolean covers(Slot s, int when) {
    return ((when - s.start) % WEEK + WEEK) % WEEK < s.length;
  }

  private static Slot covering(List<Slot> slots, int when) {
    for (Slot s : slots) {
      if (covers(s, when)) {
        return s;
      }
    }
    return null;
  }

  /** Minutes from when until s ends, joining the slots that start where the previous one ends. */
  private static int minutesLeft(List<Slot> slots, Slot s, int when) {
    int left = s.length - ((when - s.start) % WEEK + WEEK) % WEEK;
    int end = (s.start + s.length) % WEEK;
    for (boolean joined = true; joined && left < WEEK;) {
      joined = false;
      for (Slot t : slots) {
        if (t.start == end) {
          left += t.length;
          end = (end + t.length) % WEEK;
          joined = true;
          break;
        }
      }
    }
    return left;
  }

  /**
   * Pharmacies (clinic -1), hospitals with their clinics on duty (clinic 0) or the hospitals where
   * one clinic is on duty (as clinic rows), open at "when", within the city radius, nearest first.
   */
  private JSONObject onDuty(Map<String, String> q, String kind, int clinic) throws Exception {
    double lat = Double.parseDouble(q.get("latitude"));
    double lng = Double.parseDouble(q.get("longitude"));
    Calendar c = Calendar.getInstance();
    c.setTime(Utils.getDateParser().parse(q.get("when")));
    int when = (c.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + c.get(Calendar.HOUR_OF_DAY) * 60
        + c.get(Calendar.MINUTE);
    boolean citySupported = false;
    List<JSONObject> rows = new ArrayList<JSONObject>();
    JSONArray all = data.getJSONArray(kind);
    for (int i = 0; i < all.length(); i++) {
      JSONObject o = all.getJSONObject(i);
      int distance = distance(o, lat, lng);
      if (distance > data.getInt("cityRadius")) {
        continue;
      }
      citySupported = true;
      JSONObject row = new JSONObject().put("id", o.getString("id")).put("name", o.getString("name"))
          .put("address", o.getString("address")).put("distance", distance)
          .put("latitude", o.getDouble("latitude")).put("longitude", o.getDouble("longitude"))
          .put("paid", o.getBoolean("paid"));
      List<Slot> slots = new ArrayList<Slot>();
      if (clinic == -1) {
        addSlots(slots, o.getJSONArray("duty"), true, 0);
        addSlots(slots, o.getJSONArray("hours"), false, 0);
        Slot s = covering(slots, when);
        if (s != null) {
          rows.add(row.put("onDuty", s.duty).put("onDutyTxt", s.text)
              .put("closingSoon", minutesLeft(slots, s, when) <= 30));
        }
      } else if (clinic == 0) {
        addSlots(slots, o.getJSONArray("duty"), true, 0);
        JSONArray clinics = new JSONArray();
        for (Slot s : slots) {
          if (covers(s, when)) {
            clinics.put(new JSONObject().put("clinic",
                data.getJSONObject("clinics").getString(String.valueOf(s.clinic))).put("hours", s.text));
          }
        }
        if (clinics.length() > 0) {
          rows.add(row.put("clinics", clinics));
        }
      } else {
        addSlots(slots, o.getJSONArray("duty"), true, clinic);
        Slot s = covering(slots, when);
        if (s != null) {
          rows.add(row.put("onDuty", true).put("onDutyTxt", s.text)
              .put("closingSoon", minutesLeft(slots, s, when) <= 30));
        }
      }
    }
    rows.sort((a, b) -> a.optInt("distance") - b.optInt("distance"));
    return ok(new JSONObject().put("citySupported", citySupported)
        .put(kind, new JSONArray(rows)));
  }

  private JSONObject details(JSONArray all, String id, String host) throws Exception {
    for (int i = 0; i < all.length(); i++) {
      JSONObject o = all.getJSONObject(i);
      if (o.getString("id").equals(id)) {
        JSONObject result = new JSONObject().put("phone", o.getString("phone"))
            .put("email", o.getString("email")).put("url", o.getString("url"))
            .put("infoTxt", o.getString("infoTxt"));
        if (o.has("hours")) {
          StringBuilder hours = new StringBuilder("<html><body>");
          for (String key : new String[] {"hours", "duty"}) {
            JSONArray slots = o.getJSONArray(key);
            for (int j = 0; j < slots.length(); j++) {
              JSONObject s = slots.getJSONObject(j);
              hours.append("<p>").append(s.getJSONArray("days").join(", ").replace("\"", ""))
                  .append(": ").append(s.getString("from")).append(" - ").append(s.getString("to"))
                  .append(key.equals("duty") ? " (εφημερία)" : "").append("</p>");
            }
          }
          result.put("openHours", hours.append("</body></html>").toString())
              .put("extraInfo", o.getString("extraInfo"));
        }
        JSONArray photos = new JSONArray();
        JSONArray p = o.getJSONArray("photos");
        for (int j = 0; j < p.length(); j++) {
          photos.put(new JSONObject().put("caption", p.getJSONObject(j).getString("caption"))
              .put("url", host + "/img/" + p.getJSONObject(j).getString("img")));
        }
        return ok(result.put("photos", photos));
      }
    }
    return new JSONObject().put("status", false);
  }

  private JSONObject info(String type, String host) throws Exception {
    JSONArray list = new JSONArray();
    if ("help".equals(type)) {
      JSONArray a = data.getJSONArray("firstAid");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        list.put(new JSONObject().put("title", o.getString("title"))
            .put("helpImage", host + "/img/" + o.getString("img"))
            .put("details", host + "/page/" + o.getString("page") + ".html")
            .put("category", o.getString("category")));
      }
    } else if ("news".equals(type)) {
      JSONArray a = data.getJSONArray("news");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        list.put(new JSONObject().put("title", o.getString("title"))
            .put("image", host + "/img/" + o.getString("img"))
            .put("details", o.getString("details")).put("date", o.getString("date")));
      }
    } else if ("phones".equals(type)) {
      JSONArray a = data.getJSONArray("phones");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        list.put(new JSONObject().put("name", o.getString("name")).put("phone", o.getString("phone"))
            .put("image", host + "/img/" + o.getString("img")));
      }
    } else {
      return new JSONObject().put("status", false);
    }
    return ok(new JSONObject().put("list", list));
  }

  private JSONObject geocode(String address) throws Exception {
    JSONArray locations = new JSONArray();
    JSONArray places = data.getJSONArray("places");
    for (int i = 0; i < places.length(); i++) {
      JSONObject p = places.getJSONObject(i);
      if (p.getString("address").toLowerCase(Locale.ROOT)
          .contains(address.trim().toLowerCase(Locale.ROOT))) {
        locations.put(p);
      }
    }
    return ok(new JSONObject().put("locations", locations));
  }

  private static JSONObject node(double lat, double lng, int action, String description)
      throws Exception {
    return new JSONObject().put("latitude", lat).put("longitude", lng).put("action", action)
        .put("description", description);
  }

  private static String turn(double cross, int metres) {
    return (cross > 0 ? "Στρίψτε αριστερά" : cross < 0 ? "Στρίψτε δεξιά" : "Συνεχίστε ευθεία")
        + " για " + metres + " μ.";
  }

  private static int turnAction(double cross) {
    return cross > 0 ? 3 : cross < 0 ? 6 : 1;
  }

  /** Car (transit 0) or walking (transit 1): north/south, east/west, north/south to the end. */
  private JSONObject route(Map<String, String> q) throws Exception {
    double sLat = Double.parseDouble(q.get("startLat")), sLng = Double.parseDouble(q.get("startLng"));
    double eLat = Double.parseDouble(q.get("endLat")), eLng = Double.parseDouble(q.get("endLng"));
    int transit = Integer.parseInt(q.get("transit"));
    String startDescription = text(q.get("startDescription"));
    String endDescription = text(q.get("endDescription"));
    if (transit != 0 && transit != 1) {
      return new JSONObject().put("status", false);
    }
    int total = (int) Math.round(distance(sLat, sLng, eLat, eLng) * 1.3);
    double mLat = (sLat + eLat) / 2;
    JSONArray polyline = new JSONArray();
    JSONArray nodes = new JSONArray();
    // No walking route is offered over 50 km: empty polyline and nodes.
    if (transit == 0 || total <= 50000) {
      double[][] points = {{sLat, sLng}, {mLat, sLng}, {mLat, eLng}, {eLat, eLng}};
      for (double[] p : points) {
        polyline.put(new JSONObject().put("latitude", p[0]).put("longitude", p[1]));
      }
      double cross = -(mLat - sLat) * (eLng - sLng);
      nodes.put(node(sLat, sLng, 0, startDescription));
      nodes.put(node(mLat, sLng, turnAction(cross), turn(cross, distance(mLat, sLng, mLat, eLng))));
      nodes.put(node(mLat, eLng, turnAction(-cross), turn(-cross, distance(mLat, eLng, eLat, eLng))));
      nodes.put(node(eLat, eLng, 14, endDescription));
    }
    return ok(new JSONObject().put("totalDistance", total)
        .put("totalDuration", (int) Math.round(total / (transit == 0 ? 8.3 : 1.4)))
        .put("routePolyline", polyline).put("routeNodes", nodes));
  }

  private List<JSONObject> stopsNear(double lat, double lng) throws Exception {
    List<JSONObject> near = new ArrayList<JSONObject>();
    JSONArray stops = data.getJSONArray("stops");
    for (int i = 0; i < stops.length(); i++) {
      if (distance(stops.getJSONObject(i), lat, lng) <= 1000) {
        near.add(stops.getJSONObject(i));
      }
    }
    return near;
  }

  /** Up to three routes: walk to a stop near the start, ride to a stop near the end, walk on. */
  private JSONObject publicTransport(Map<String, String> q) throws Exception {
    double sLat = Double.parseDouble(q.get("startLat")), sLng = Double.parseDouble(q.get("startLng"));
    double eLat = Double.parseDouble(q.get("endLat")), eLng = Double.parseDouble(q.get("endLng"));
    // {stop near the start, stop near the end, walk to the first, walk from the second}
    List<Object[]> pairs = new ArrayList<Object[]>();
    for (JSONObject a : stopsNear(sLat, sLng)) {
      for (JSONObject b : stopsNear(eLat, eLng)) {
        if (a != b) {
          pairs.add(new Object[] {a, b, distance(a, sLat, sLng), distance(b, eLat, eLng)});
        }
      }
    }
    pairs.sort((x, y) -> (int) x[2] + (int) x[3] - (int) y[2] - (int) y[3]);
    JSONArray routes = new JSONArray();
    for (Object[] p : pairs.subList(0, Math.min(3, pairs.size()))) {
      JSONObject a = (JSONObject) p[0], b = (JSONObject) p[1];
      boolean metro = a.getString("vehicle").equals("metro");
      int walkA = (int) p[2], walkB = (int) p[3];
      int ride = (int) Math.round(distance(a, b.getDouble("latitude"), b.getDouble("longitude")) * 1.3);
      int waiting = metro ? 240 : 600;
      JSONArray nodes = new JSONArray();
      nodes.put(node(sLat, sLng, 10, "Περπατήστε " + walkA + " μ. ως τη στάση " + a.getString("name")));
      nodes.put(node(a.getDouble("latitude"), a.getDouble("longitude"), metro ? 12 : 11,
          "Επιβιβαστείτε στο " + (metro ? "μετρό" : "λεωφορείο") + " στη στάση " + a.getString("name")));
      nodes.put(node(b.getDouble("latitude"), b.getDouble("longitude"), 13,
          "Αποβιβαστείτε στη στάση " + b.getString("name") + " και περπατήστε " + walkB + " μ."));
      nodes.put(node(eLat, eLng, 14, "Άφιξη"));
      routes.put(new JSONObject().put("routeNodes", nodes)
          .put("totalDuration", (int) Math.round((walkA + walkB) / 1.4 + ride / (metro ? 10.0 : 6.0)) + waiting)
          .put("totalWaitingDuration", waiting).put("totalWalkingDistance", walkA + walkB));
    }
    return ok(new JSONObject().put("routes", routes));
  }
}
