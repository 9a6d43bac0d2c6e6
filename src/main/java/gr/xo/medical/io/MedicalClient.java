/*
 * Fetches medical-service data (pharmacies, hospitals, clinics, details, first-aid entries, health
 * news, emergency phones, geocoding and routes) from HTTP back ends and turns the JSON replies
 * into model objects. Each public fetch method follows the same path. It gets a page URL and a
 * query string from the inner URL provider, runs a GET on the one shared DefaultHttpClient with
 * one of two response handlers, checks the boolean "status" field, then parses "result" with a
 * private parse method. The geocode and route requests send an encrypted query and read replies
 * through medicalResponseHandler; the others send a plain query and use gzipResponseHandler.
 * Failures are swallowed and reported to the caller as null or as a default result, never as an
 * exception.
 */
package gr.xo.medical.io;

import android.content.Context;

import com.google.android.maps.GeoPoint;

import gr.xo.medical.model.ActiveTabsResult;
import gr.xo.medical.model.Clinic;
import gr.xo.medical.model.ClinicDuty;
import gr.xo.medical.model.FirstAid;
import gr.xo.medical.model.HealthNews;
import gr.xo.medical.model.Hospital;
import gr.xo.medical.model.MedicalInfo;
import gr.xo.medical.model.Pharmacy;
import gr.xo.medical.model.Photo;
import gr.xo.medical.model.RouteNode;
import gr.xo.medical.model.SimpleLocation;
import gr.xo.medical.model.SosPhone;
import gr.xo.medical.utils.DeviceUuidFactory;
import gr.xo.medical.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns one HTTP client and one URL provider, so the device id helper is created at
 * most once per client; requests run synchronously on the calling thread.
 */
public class MedicalClient {

  /**
   * Three base addresses; each URL getter in the provider pairs a page name with one of them,
   * passed through baseUrl first.
   */
  public static final String backEndUrl = "http://services.backend.example/mobile_pharmacies";
  public static final String backEndUrl2 = "http://www.backend.example/mobile_medical";
  public static final String backEndUrl3 = "http://m.backend.example/mobile2";
  /** The system property "medical.backend", when set, points all three services at that address. */
  public static String baseUrl(String url) {
    // Falls back to the given constant when the property is unset; with the property set to B,
    // getPharmaciesURL() yields "B/search.aspx?".
    return System.getProperty("medical.backend", url);
  }
  /**
   * Milliseconds; the constructor applies this one as the socket read timeout (SO_TIMEOUT), not as
   * the connect timeout.
   */
  public static final int timeoutSocketConnect = 25000;
  /**
   * Milliseconds; the constructor applies this one as the connection-establishment timeout.
   */
  public static final int timeoutNetworkConnect = 20000;
  /**
   * Non-static inner class, so each instance keeps a reference to the MedicalClient that made it;
   * built only by parseGeocodingResult.
   */
  public class GeocodingResult {
    public String address;
    public SimpleLocation location;

    public GeocodingResult(String address, double latitude, double longitude) {
      this.address = address;
      this.location = new SimpleLocation(latitude, longitude);
    }
  }
  /**
   * Filled by getMapDirections from "totalDistance", "totalDuration", the polyline points and the
   * route nodes, in the order the server lists them.
   */
  public class MapDirectionsResult {
    public int distance;
    public int duration;
    public ArrayList<GeoPoint> points;
    public ArrayList<RouteNode> nodes;

    public MapDirectionsResult(int distance, int duration, ArrayList<GeoPoint> points, ArrayList<RouteNode> nodes) {
      this.distance = distance;
      this.duration = duration;
      this.points = points;
      this.nodes = nodes;
    }
  }
  /**
   * One alternative route from getMMMDirections; the three ints come straight from the route's
   * total fields, with no unit conversion here.
   */
  public class MMMRoute {

    public ArrayList<RouteNode> nodes;
    public int duration;
    public int waitingDuration;
    public int walkingDistance;

    public MMMRoute(ArrayList<RouteNode> nodes, int duration, int waitingDuration, int walkingDistance) {
      this.nodes = nodes;
      this.duration = duration;
      this.waitingDuration = waitingDuration;
      this.walkingDistance = walkingDistance;
    }

  }
  /**
   * closingSoon is true when at least one parsed pharmacy reports closingSoon; the list stays
   * empty when citySupported is false.
   */
  public class PharmaciesResults {
    public boolean citySupported = false;
    public boolean closingSoon = false;
    public ArrayList<MedicalInfo> pharmacies = new ArrayList<MedicalInfo>();
  }
  /**
   * Shared by getClinics and getHospitals; only getClinics ever sets closingSoon, so after
   * getHospitals it keeps the default false.
   */
  public class HospitalsResults {
    public boolean citySupported = false;
    public boolean closingSoon;
    public ArrayList<MedicalInfo> hospitals = new ArrayList<MedicalInfo>();
  }

  /**
   * Result-code values with distinct signs and magnitudes, so a caller can tell success, failure,
   * missing GPS and an empty result apart.
   */
  public static final int SUCCESS = 1;
  public static final int FAILURE = -1;
  public static final int GPS_NOT_AVAILABLE = -2;
  public static final int NO_RESULTS = 0;
  /**
   * Created once in the constructor and reused by every request method.
   */
  private DefaultHttpClient client;
  /**
   * Built with the instance; all URLs and query strings come from this helper.
   */
  private BackEndServicesURLProvider _urlProvider = new BackEndServicesURLProvider();
  // Response bodies are encrypted and gzip-compressed
  ResponseHandler<String> medicalResponseHandler = new ResponseHandler<String>() {

    @Override
    public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
      // Any status of 300 or above, redirects included, becomes an HttpResponseException, which
      // each caller's catch turns into a null or default result.
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() >= 300) {
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
      }
      HttpEntity entity = response.getEntity();
      String res = null;
      // The whole body is read as raw bytes, because the text only exists after
      // Utils.decryptString and Utils.inflateGzipString have run on it.
      byte[] temp = EntityUtils.toByteArray(entity);
      byte[] resArray = Utils.decryptString(temp);
      // When decryption yields null the handler returns null. The caller's new JSONObject(null)
      // then throws, so the fetch method takes its failure branch.
      if (resArray != null) {
        res = Utils.inflateGzipString(resArray);
      }
      return res;
    }
  };
  /**
   * Reads plain JSON replies, decompressing only when the server labels the body as gzip.
   */
  ResponseHandler<String> gzipResponseHandler = new ResponseHandler<String>() {

    @Override
    public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
      StatusLine statusLine = response.getStatusLine();
      if (statusLine.getStatusCode() >= 300) {
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
      }
      String ret;
      // The match is case-insensitive, so "GZIP" and "gzip" both take the decompressing branch;
      // any other or missing encoding is read as text.
      Header contentEncoding = response.getFirstHeader("Content-Encoding");
      if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
        InputStream instream = response.getEntity().getContent();
        instream = new GZIPInputStream(instream);
        // convertStreamToString returns null if reading fails, which makes the caller's JSON parse
        // fail.
        ret = convertStreamToString(instream);
      } else {
        HttpEntity e = response.getEntity();
        // UTF-8 is the fallback charset, used when the entity declares none; a missing entity
        // gives null.
        ret = (e == null) ? null : EntityUtils.toString(e, "UTF-8");
      }
      return ret;
    }
  };

  /**
   * Both timeouts are set on one params object, and setParams installs it on the client before any
   * request runs.
   */
  public MedicalClient() {
    client = new DefaultHttpClient();
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = timeoutNetworkConnect;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    int timeoutSocket = timeoutSocketConnect;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    client.setParams(httpParameters);
  }

  /**
   * Never returns null. On any failure the flags keep the values ActiveTabsResult starts with, and
   * only an unknown host also clears isInternetActive.
   */
  public ActiveTabsResult getActiveTabs(Context ctx) {
    ActiveTabsResult res = new ActiveTabsResult();
    try {
      String url = _urlProvider.getActiveTabsURL() + _urlProvider.buildActiveTabsArgs(ctx);
      HttpGet getMethod = new HttpGet(url);
      // Uses the plain handler with an unencrypted query of just the language and device id.
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      // With status false the result is returned as freshly constructed; each flag defaults to
      // false when its key is missing.
      if (status == true) {
        JSONObject result = response.getJSONObject("result");
        res.isDealsActive = result.optBoolean("dealsActive", false);
        res.isNewsActive = result.optBoolean("newsActive", false);
        res.isFirstAidActive = result.optBoolean("firstAidActive", false);
        res.isBannerActive = result.optBoolean("bannersActive", false);
      }
    } catch (Exception e) {
      // Only a DNS failure is read as no connectivity; timeouts, HTTP errors and bad JSON leave
      // isInternetActive untouched.
      if (e instanceof UnknownHostException) {
        res.isInternetActive = false;
      }
    }
    return res;
  }

  /**
   * Decodes the stream as UTF-8.
   */
  private static String convertStreamToString(InputStream is) {
    return convertStreamToString(is, "UTF-8");
  }

  /**
   * Reads the whole stream into memory in 64K-char chunks and returns it as one String.
   */
  private static String convertStreamToString(InputStream is, String charset) {
    StringBuilder sb = new StringBuilder();
    try {
      char[] buffer = new char[65536];
      int read;
      Reader in = new InputStreamReader(is, charset);
      // read returns -1 at end of stream, so a zero-length read keeps looping and only -1 ends it.
      do {
        read = in.read(buffer, 0, buffer.length);
        if (read > 0) {
          sb.append(buffer, 0, read);
        }
      } while (read >= 0);
      // The reader is closed only on the normal path; a failure leaves the stream to the caller's
      // handling.
      in.close();
    } catch (IOException e) {
      // a body cut short is no answer
      return null;
    } catch (Exception e) {
    }
    return sb.toString();
  }

  /**
   * Returns null on status false or on any error, and an empty list when "locations" is an empty
   * array, so callers can tell no match from failure.
   */
  public ArrayList<GeocodingResult> geocode(Context ctx, String address) {
    ArrayList<GeocodingResult> results = new ArrayList<GeocodingResult>();
    try {
      String url = _urlProvider.getGeocodeURL() + _urlProvider.buildGeocodeArgs(ctx, address);
      HttpGet getMethod = new HttpGet(url);
      // The geocode query is encrypted by the provider, so the reply goes through the decrypting
      // handler.
      String responseBody = client.execute(getMethod, medicalResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        JSONArray locations = result.getJSONArray("locations");
        JSONObject object;
        GeocodingResult g;
        // Keeps the server's order. If one entry fails to parse, the exception discards the whole
        // list and null is returned.
        for (int i = 0; i < locations.length(); i += 1) {
          object = locations.getJSONObject(i);
          g = this.parseGeocodingResult(object);
          results.add(g);
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * Returns null on status false or on any error, since result starts as null and the empty catch
   * leaves it so.
   */
  public MapDirectionsResult getMapDirections(Context ctx, double startLat, double startLng,
      String startDescription, double endLat, double endLng, String endDescription, int transit) {
    MapDirectionsResult result = null;
    try {
      String url = _urlProvider.getMapDirectionsURL()
          + _urlProvider.buildMapDirectionsArgs(ctx, startLat, startLng, startDescription, endLat,
              endLng, endDescription, transit);
      HttpGet getMethod = new HttpGet(url);

      // Encrypted query and encrypted reply, like geocode.
      String responseBody = client.execute(getMethod, medicalResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        result = null;
      } else {
        JSONObject result1 = response.getJSONObject("result");
        int distance = result1.getInt("totalDistance");
        int duration = result1.getInt("totalDuration");

        JSONArray routePolyline = result1.getJSONArray("routePolyline");
        JSONObject object;
        GeoPoint p;
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        // parseRoutePoint uses getDouble with no defaults, so a point missing a coordinate aborts
        // the whole directions result.
        for (int i = 0; i < routePolyline.length(); i += 1) {
          object = routePolyline.getJSONObject(i);
          p = this.parseRoutePoint(object);
          points.add(p);
        }

        JSONArray routeNodes = result1.getJSONArray("routeNodes");
        RouteNode n;
        ArrayList<RouteNode> nodes = new ArrayList<RouteNode>();
        for (int i = 0; i < routeNodes.length(); i += 1) {
          object = routeNodes.getJSONObject(i);
          n = this.parseRouteNode(object);
          nodes.add(n);
        }

        // The result is built only after both arrays parse, so a caller never sees a half-filled
        // route.
        result = new MapDirectionsResult(distance, duration, points, nodes);
      }
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Returns at most three routes, null on status false or error, and an empty list when "routes"
   * is empty.
   */
  public ArrayList<MMMRoute> getMMMDirections(Context ctx, double startLat, double startLng,
      double endLat, double endLng) {
    ArrayList<MMMRoute> results = new ArrayList<MMMRoute>();
    try {
      String url = _urlProvider.getMMMDirectionsURL()
          + _urlProvider.buildMMMDirectionsArgs(ctx, startLat, startLng, endLat, endLng);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, medicalResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        JSONArray routes = result.getJSONArray("routes");
        JSONObject object;
        JSONObject obj;
        JSONArray routeArray;
        MMMRoute route;
        RouteNode n;
        for (int i = 0; i < routes.length(); i += 1) {
          // Breaks before index 3, so only routes 0, 1 and 2 are kept; with five routes in the
          // reply the list holds three.
          if (i == 3) {
            break;
          }
          object = routes.getJSONObject(i);
          routeArray = object.getJSONArray("routeNodes");
          ArrayList<RouteNode> routeNodes = new ArrayList<RouteNode>();
          for (int j = 0; j < routeArray.length(); j += 1) {
            obj = routeArray.getJSONObject(j);
            n = this.parseRouteNode(obj);
            routeNodes.add(n);
          }
          // These three totals are required keys, so a route without any of them fails the whole
          // call with null.
          int duration = object.getInt("totalDuration");
          int waitingDuration = object.getInt("totalWaitingDuration");
          int walkingDistance = object.getInt("totalWalkingDistance");
          route = new MMMRoute(routeNodes, duration, waitingDuration, walkingDistance);
          results.add(route);
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * Returns null on status false or any error. When citySupported is false it returns a result
   * with an empty list rather than null.
   */
  public PharmaciesResults getPharmacies(Context ctx, double latitude, double longitude, Date when) {
    PharmaciesResults results = new PharmaciesResults();
    try {
      String url = _urlProvider.getPharmaciesURL()
          + _urlProvider.buildPharmaciesSearchArgs(ctx, latitude, longitude, when);
      HttpGet getMethod = new HttpGet(url);
      // Sets an empty Accept-Encoding value on this request only; the handler still decompresses
      // if the reply says gzip.
      getMethod.setHeader("Accept-Encoding", "");
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        results.citySupported = result.getBoolean("citySupported");
        // The "pharmacies" array is read only for supported cities, so it may be absent otherwise
        // without causing an error.
        if (results.citySupported == true) {
          JSONArray pharmacies = result.getJSONArray("pharmacies");
          JSONObject object;
          Pharmacy p;
          for (int i = 0; i < pharmacies.length(); i += 1) {
            object = pharmacies.getJSONObject(i);
            p = this.parsePharmacy(object);
            // One closing-soon pharmacy is enough to raise the summary flag; the flag is never
            // reset inside the loop.
            if (p.closingSoon) {
              results.closingSoon = true;
            }
            results.pharmacies.add(p);
          }
        }
      }
    } catch (Exception e) {
      // Any parse failure after some pharmacies were added still yields null, not a partial list.
      results = null;
    }
    return results;
  }

  /**
   * Same flow as getPharmacies, but the extra clinic int goes into the query and the entries are
   * read from "hospitals" as Clinic objects.
   */
  public HospitalsResults getClinics(Context ctx, double latitude, double longitude, Date when,
      int clinic) {
    HospitalsResults results = new HospitalsResults();
    try {
      String url = _urlProvider.getClinicsURL()
          + _urlProvider.buildClinicsSearchArgs(ctx, latitude, longitude, when, clinic);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        results.citySupported = result.getBoolean("citySupported");
        if (results.citySupported == true) {
          JSONArray clinics = result.getJSONArray("hospitals");
          JSONObject object;
          Clinic c;
          for (int i = 0; i < clinics.length(); i += 1) {
            object = clinics.getJSONObject(i);
            c = this.parseClinic(object);
            // Sets the summary flag the same way as for pharmacies: any single entry is enough.
            if (c.closingSoon) {
              results.closingSoon = true;
            }
            results.hospitals.add(c);
          }
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * Same flow as getClinics with Hospital entries. There is no closingSoon aggregation here, and
   * the query is built by buildPharmaciesSearchArgs.
   */
  public HospitalsResults getHospitals(Context ctx, double latitude, double longitude, Date when) {
    HospitalsResults results = new HospitalsResults();
    try {
      String url = _urlProvider.getHospitalsURL()
          + _urlProvider.buildPharmaciesSearchArgs(ctx, latitude, longitude, when);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        results.citySupported = result.getBoolean("citySupported");
        // For an unsupported city the hospitals list stays empty and citySupported is false.
        if (results.citySupported == true) {
          JSONArray hospitals = result.getJSONArray("hospitals");
          JSONObject object;
          Hospital h;
          for (int i = 0; i < hospitals.length(); i += 1) {
            object = hospitals.getJSONObject(i);
            h = this.parseHospital(object);
            results.hospitals.add(h);
          }
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * Fills the given object in place and returns it. Status false returns it unchanged without
   * details, while any error returns null instead.
   */
  public Pharmacy getPharmacyDetails(Context ctx, Pharmacy pharmacy) {
    try {
      String serviceUrl = _urlProvider.getPharmacyDetailsURL()
          + _urlProvider.buildDetailsArgs(ctx, pharmacy.id);

      HttpGet getMethod = new HttpGet(serviceUrl);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      // Details are attached only on success; on status false attachDetails is never called.
      if (status == true) {
        JSONObject result = response.getJSONObject("result");
        // Each text field defaults to "" when its key is missing or JSON null, so attachDetails
        // never receives null strings.
        String email = "", url = "", infoTxt = "", openHours = "", extraInfo = "", phone = "";

        if (result.isNull("email") == false) {
          email = result.getString("email");
        }
        if (result.isNull("url") == false) {
          url = result.getString("url");
        }
        if (result.isNull("infoTxt") == false) {
          infoTxt = result.getString("infoTxt");
        }
        if (result.isNull("openHours") == false) {
          openHours = result.getString("openHours");
        }
        if (result.isNull("extraInfo") == false) {
          extraInfo = result.getString("extraInfo");
        }
        if (result.isNull("phone") == false) {
          phone = result.getString("phone");
        }

        ArrayList<Photo> photos = new ArrayList<Photo>();
        // A missing or null "photos" key gives an empty list; each photo's caption and url also
        // default to "".
        if (result.isNull("photos") == false) {
          JSONArray array = result.getJSONArray("photos");
          JSONObject obj;
          String caption, _url;
          for (int i = 0; i < array.length(); i += 1) {
            obj = array.getJSONObject(i);
            caption = "";
            _url = "";
            if (obj.isNull("caption") == false) {
              caption = obj.getString("caption");
            }
            if (obj.isNull("url") == false) {
              _url = obj.getString("url");
            }
            photos.add(new Photo(caption, _url));
          }
        }
        // Mutates the caller's object, so any other holder of this reference sees the details as
        // well.
        pharmacy.attachDetails(email, url, infoTxt, openHours, extraInfo, phone, photos);
      }
    } catch (Exception e) {
      // Only the returned reference becomes null; the caller's original object is untouched apart
      // from any earlier attach.
      pharmacy = null;
    }
    return pharmacy;
  }

  /**
   * Works for both Hospital and Clinic through the common MedicalInfo type, using the same details
   * endpoint for each.
   */
  public MedicalInfo getHospitalDetails(Context ctx, MedicalInfo medicalInfo) {
    try {
      String serviceUrl = _urlProvider.getHospitalDetailsURL()
          + _urlProvider.buildDetailsArgs(ctx, medicalInfo.id);

      HttpGet getMethod = new HttpGet(serviceUrl);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == true) {
        JSONObject result = response.getJSONObject("result");
        String email = "", url = "", infoTxt = "", phone = "";

        if (result.isNull("email") == false) {
          email = result.getString("email");
        }
        if (result.isNull("url") == false) {
          url = result.getString("url");
        }
        if (result.isNull("infoTxt") == false) {
          infoTxt = result.getString("infoTxt");
        }
        if (result.isNull("phone") == false) {
          phone = result.getString("phone");
        }

        // Anything that is not a Hospital is cast to Clinic; another subtype throws there, and the
        // catch makes the method return null.
        if (medicalInfo instanceof Hospital) {
          ((Hospital) medicalInfo).attachDetails(email, url, infoTxt, phone);
        } else {
          ((Clinic) medicalInfo).attachDetails(email, url, infoTxt, phone);
        }
      }
    } catch (Exception e) {
      // Also taken when medicalInfo itself is null, since reading its id throws first.
      medicalInfo = null;
    }
    return medicalInfo;
  }

  /**
   * Returns category mapped to that category's entries, with keys in ascending category order;
   * null on status false or any error.
   */
  public Map<String, ArrayList<FirstAid>> getFirstAids(Context ctx) {
    Map<String, ArrayList<FirstAid>> map = null;
    ArrayList<FirstAid> results = new ArrayList<FirstAid>();
    try {
      String url = _urlProvider.getFirstAidURL() + _urlProvider.buildFirstAidArgs(ctx);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        map = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        JSONArray firstaids = result.getJSONArray("list");
        JSONObject object;
        FirstAid firstaid;
        for (int i = 0; i < firstaids.length(); i += 1) {
          object = firstaids.getJSONObject(i);
          firstaid = this.parseFirstAid(object);
          results.add(firstaid);
        }
        // Category is never null here because parseFirstAid turns a missing one into "". The ""
        // group therefore sorts first, and the sort is stable, so entries keep server order within
        // a category.
        Collections.sort(results, new Comparator<FirstAid>() {

          @Override
          public int compare(FirstAid o1, FirstAid o2) {
            return o1.category.compareTo(o2.category);
          }
        });
        // LinkedHashMap keeps insertion order, which after the sort is ascending category order; a
        // HashMap would lose it.
        map = new LinkedHashMap<String, ArrayList<FirstAid>>();
        ArrayList<FirstAid> firstAidForCategory;
        // Sorted input makes equal categories adjacent, so for categories [B, A, B] the map
        // becomes A→[A] then B→[B, B].
        for (FirstAid firstAid : results) {
          firstAidForCategory = map.get(firstAid.category);
          if (firstAidForCategory == null) {
            firstAidForCategory = new ArrayList<FirstAid>();
            map.put(firstAid.category, firstAidForCategory);
          }
          firstAidForCategory.add(firstAid);
        }
      }
    } catch (Exception e) {
      map = null;
    }
    return map;
  }

  /**
   * Returns null on status false or any error; the list keeps server order and is not sorted.
   */
  public ArrayList<HealthNews> getHealthNews(Context ctx) {
    ArrayList<HealthNews> results = new ArrayList<HealthNews>();
    try {
      String url = _urlProvider.getHealthNewsURL() + _urlProvider.buildHealthNewsArgs(ctx);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        JSONArray healthnews = result.getJSONArray("list");
        JSONObject object;
        HealthNews news;
        for (int i = 0; i < healthnews.length(); i += 1) {
          object = healthnews.getJSONObject(i);
          news = this.parseHealthNews(object);
          results.add(news);
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * Same path as getHealthNews but with type=phones; reads "list" into SosPhone objects in server
   * order.
   */
  public ArrayList<SosPhone> getSosPhones(Context ctx) {
    ArrayList<SosPhone> results = new ArrayList<SosPhone>();
    try {
      String url = _urlProvider.getSosPhonesURL() + _urlProvider.buildSosPhonesArgs(ctx);
      HttpGet getMethod = new HttpGet(url);
      String responseBody = client.execute(getMethod, gzipResponseHandler);
      JSONObject response = new JSONObject(responseBody);
      boolean status = response.getBoolean("status");
      if (status == false) {
        results = null;
      } else {
        JSONObject result = response.getJSONObject("result");
        JSONArray phones = result.getJSONArray("list");
        JSONObject object;
        SosPhone phone;
        for (int i = 0; i < phones.length(); i += 1) {
          object = phones.getJSONObject(i);
          phone = this.parseSosPhone(object);
          results.add(phone);
        }
      }
    } catch (Exception e) {
      results = null;
    }
    return results;
  }

  /**
   * A missing or null coordinate becomes 0.0, so a bad entry yields the point 0,0 instead of
   * failing the geocode call.
   */
  private GeocodingResult parseGeocodingResult(JSONObject object) throws Exception {
    String address;
    if (object.isNull("address")) {
      address = "";
    } else {
      address = object.getString("address");
    }
    double latitude;
    if (object.isNull("latitude")) {
      latitude = 0.0;
    } else {
      latitude = object.getDouble("latitude");
    }
    double longitude;
    if (object.isNull("longitude")) {
      longitude = 0.0;
    } else {
      longitude = object.getDouble("longitude");
    }
    GeocodingResult geocodingResult = new GeocodingResult(address, latitude, longitude);
    return geocodingResult;
  }

  /**
   * Every field has a default ("", 0, 0.0 or false) for missing or JSON-null keys. A present value
   * of the wrong type still throws and fails the whole list.
   */
  private Pharmacy parsePharmacy(JSONObject object) throws Exception {
    String id;
    if (object.isNull("id")) {
      id = "";
    } else {
      id = object.getString("id");
    }
    String name;
    if (object.isNull("name")) {
      name = "";
    } else {
      name = object.getString("name");
    }
    String address;
    if (object.isNull("address")) {
      address = "";
    } else {
      address = object.getString("address");
    }
    String onDutyTxt;
    if (object.isNull("onDutyTxt")) {
      onDutyTxt = "";
    } else {
      onDutyTxt = object.getString("onDutyTxt");
    }
    int distance;
    // getInt also accepts a numeric string or a double from the JSON, truncating 12.7 to 12.
    if (object.isNull("distance")) {
      distance = 0;
    } else {
      distance = object.getInt("distance");
    }
    double latitude;
    if (object.isNull("latitude")) {
      latitude = 0.0;
    } else {
      latitude = object.getDouble("latitude");
    }
    double longitude;
    if (object.isNull("longitude")) {
      longitude = 0.0;
    } else {
      longitude = object.getDouble("longitude");
    }
    boolean onDuty;
    if (object.isNull("onDuty")) {
      onDuty = false;
    } else {
      onDuty = object.getBoolean("onDuty");
    }
    boolean closingSoon;
    if (object.isNull("closingSoon")) {
      closingSoon = false;
    } else {
      closingSoon = object.getBoolean("closingSoon");
    }
    boolean paid;
    if (object.isNull("paid")) {
      paid = false;
    } else {
      paid = object.getBoolean("paid");
    }
    // The argument order differs from parseClinic's Clinic constructor, where onDutyTxt comes
    // after paid.
    Pharmacy pharmacy = new Pharmacy(id, name, address, onDutyTxt, distance, latitude, longitude,
        onDuty, closingSoon, paid);
    return pharmacy;
  }

  /**
   * Unlike parsePharmacy, no onDuty, onDutyTxt or closingSoon is read, which is why getHospitals
   * has nothing to aggregate.
   */
  private Hospital parseHospital(JSONObject object) throws Exception {
    String id;
    if (object.isNull("id")) {
      id = "";
    } else {
      id = object.getString("id");
    }
    String name;
    if (object.isNull("name")) {
      name = "";
    } else {
      name = object.getString("name");
    }
    String address;
    if (object.isNull("address")) {
      address = "";
    } else {
      address = object.getString("address");
    }
    int distance;
    if (object.isNull("distance")) {
      distance = 0;
    } else {
      distance = object.getInt("distance");
    }
    double latitude;
    if (object.isNull("latitude")) {
      latitude = 0.0;
    } else {
      latitude = object.getDouble("latitude");
    }
    double longitude;
    if (object.isNull("longitude")) {
      longitude = 0.0;
    } else {
      longitude = object.getDouble("longitude");
    }
    boolean paid;
    if (object.isNull("paid")) {
      paid = false;
    } else {
      paid = object.getBoolean("paid");
    }
    // A missing or null "clinics" key gives an empty list; each duty defaults clinic name and
    // hours to "".
    ArrayList<ClinicDuty> clinics = new ArrayList<ClinicDuty>();
    if (object.isNull("clinics") == false) {
      JSONArray array = object.getJSONArray("clinics");
      JSONObject clinic;
      String clinicName, hours;
      ClinicDuty duty;
      for (int i = 0; i < array.length(); i += 1) {
        clinic = array.getJSONObject(i);
        clinicName = "";
        hours = "";
        if (clinic.isNull("clinic") == false) {
          clinicName = clinic.getString("clinic");
        }
        if (clinic.isNull("hours") == false) {
          hours = clinic.getString("hours");
        }
        duty = new ClinicDuty(clinicName, hours);
        clinics.add(duty);
      }
    }
    Hospital hospital = new Hospital(id, name, address, distance, latitude, longitude, paid,
        clinics);
    return hospital;
  }

  private Clinic parseClinic(JSONObject object) throws Exception {
    String id;
    if (object.isNull("id")) {
      id = "";
    } else {
      id = object.getString("id");
    }
    String name;
    if (object.isNull("name")) {
      name = "";
    } else {
      name = object.getString("name");
    }
    String address;
    if (object.isNull("address")) {
      address = "";
    } else {
      address = object.getString("address");
    }
    String onDutyTxt;
    if (object.isNull("onDutyTxt")) {
      onDutyTxt = "";
    } else {
      onDutyTxt = object.getString("onDutyTxt");
    }
    int distance;
    if (object.isNull("distance")) {
      distance = 0;
    } else {
      distance = object.getInt("distance");
    }
    double latitude;
    if (object.isNull("latitude")) {
      latitude = 0.0;
    } else {
      latitude = object.getDouble("latitude");
    }
    double longitude;
    if (object.isNull("longitude")) {
      longitude = 0.0;
    } else {
      longitude = object.getDouble("longitude");
    }
    boolean onDuty;
    if (object.isNull("onDuty")) {
      onDuty = false;
    } else {
      onDuty = object.getBoolean("onDuty");
    }
    boolean closingSoon;
    if (object.isNull("closingSoon")) {
      closingSoon = false;
    } else {
      closingSoon = object.getBoolean("closingSoon");
    }
    boolean paid;
    if (object.isNull("paid")) {
      paid = false;
    } else {
      paid = object.getBoolean("paid");
    }
    // Same fields as parsePharmacy, but the constructor takes onDutyTxt, onDuty and closingSoon
    // after paid.
    Clinic clinic = new Clinic(id, name, address, distance, latitude, longitude, paid, onDutyTxt,
        onDuty, closingSoon);
    return clinic;
  }

  /**
   * The image comes from the "helpImage" key, not "image" as in news and phones.
   */
  private FirstAid parseFirstAid(JSONObject object) throws Exception {
    String title;
    if (object.isNull("title")) {
      title = "";
    } else {
      title = object.getString("title");
    }
    String image;
    if (object.isNull("helpImage")) {
      image = "";
    } else {
      image = object.getString("helpImage");
    }
    String details;
    if (object.isNull("details")) {
      details = "";
    } else {
      details = object.getString("details");
    }
    String category;

    // The "" default keeps the category non-null, which the sort and map grouping in getFirstAids
    // rely on.
    if (object.isNull("category")) {
      category = "";
    } else {
      category = object.getString("category");
    }
    FirstAid firstAid = new FirstAid(title, image, details, category);
    return firstAid;
  }

  /**
   * Title, image and details default to ""; the date is re-formatted for display.
   */
  private HealthNews parseHealthNews(JSONObject object) throws Exception {
    String title;
    if (object.isNull("title")) {
      title = "";
    } else {
      title = object.getString("title");
    }
    String image;
    if (object.isNull("image")) {
      image = "";
    } else {
      image = object.getString("image");
    }
    String details;
    if (object.isNull("details")) {
      details = "";
    } else {
      details = object.getString("details");
    }
    // The date stays "" if the key is missing, is JSON null or fails to parse, without failing the
    // news item.
    String date = "";
    try {
      // Utils.getDateParser() is the same parser that formats the "when" query value, so the
      // server's date format is read back with it here.
      Date _date = Utils.getDateParser().parse(object.getString("date"));
      date = Utils.dateFormatter.format(_date);
    } catch (Exception e) {
    }
    HealthNews news = new HealthNews(title, date, image, details);
    return news;
  }

  /**
   * All three fields default to "" for missing or JSON-null keys.
   */
  private SosPhone parseSosPhone(JSONObject object) throws Exception {
    String name;
    if (object.isNull("name")) {
      name = "";
    } else {
      name = object.getString("name");
    }
    String phone;
    if (object.isNull("phone")) {
      phone = "";
    } else {
      phone = object.getString("phone");
    }
    String image;
    if (object.isNull("image")) {
      image = "";
    } else {
      image = object.getString("image");
    }
    SosPhone p = new SosPhone(name, phone, image);
    return p;
  }

  /**
   * Both coordinates are required; a missing one throws and aborts the directions call.
   */
  private GeoPoint parseRoutePoint(JSONObject object) throws Exception {
    double latitude = object.getDouble("latitude");
    double longitude = object.getDouble("longitude");
    // GeoPoint takes integer micro-degrees, so 37.9755 becomes 37975500; the cast truncates toward
    // zero and drops anything finer than 1e-6 degree.
    GeoPoint p = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    return p;
  }

  /**
   * All four keys are required; one missing field fails the whole route list it belongs to.
   */
  private RouteNode parseRouteNode(JSONObject object) throws Exception {
    double latitude = object.getDouble("latitude");
    double longitude = object.getDouble("longitude");
    String description = object.getString("description");
    int action = object.getInt("action");
    RouteNode n = new RouteNode(latitude, longitude, description, action);
    return n;
  }

  /**
   * Contains methods that build the URLs and query arguments for the back-end API.
   */
  private class BackEndServicesURLProvider {

    /**
     * Created lazily on first use and then kept for the provider's life.
     */
    private DeviceUuidFactory _uuidFactory;

    public BackEndServicesURLProvider() {
    }

    /**
     * Each getter joins a base address, after the system-property override, with a page name
     * ending in "?", so the built arguments can be appended directly.
     */
    public String getActiveTabsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "components_active.aspx?");
    }

    public String getGeocodeURL() {
      return String.format("%s/%s", baseUrl(backEndUrl3), "getlocation.aspx?");
    }

    public String getMapDirectionsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl3), "getroute.aspx?");
    }

    public String getMMMDirectionsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl3), "getRoutePublicTran.aspx?");
    }

    public String getPharmaciesURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "search.aspx?");
    }

    public String getHospitalsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "hospitals_clinicsonduty.aspx?");
    }

    public String getClinicsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "clinicsonduty_search.aspx?");
    }

    public String getPharmacyDetailsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "details.aspx?");
    }

    public String getHospitalDetailsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl), "clinics_details.aspx?");
    }

    /**
     * First aid, news and phones share one page and are told apart only by the type argument.
     */
    public String getFirstAidURL() {
      return String.format("%s/%s", baseUrl(backEndUrl2), "info.aspx?");
    }

    public String getHealthNewsURL() {
      return String.format("%s/%s", baseUrl(backEndUrl2), "info.aspx?");
    }

    public String getSosPhonesURL() {
      return String.format("%s/%s", baseUrl(backEndUrl2), "info.aspx?");
    }

    /**
     * The Context passed on the first call creates the factory; later calls reuse it and ignore
     * their own ctx.
     */
    private DeviceUuidFactory getUuidFactory(Context ctx) {
      if (this._uuidFactory == null) {
        _uuidFactory = new DeviceUuidFactory(ctx);
      }
      return this._uuidFactory;
    }

    /**
     * Appends language and device id to every query. Each pair starts with "&", so the query must
     * already hold a parameter or start with "&".
     */
    private void appendExtraInfo(Context ctx, StringBuilder sb, boolean encodeBase64) {
      sb.append("&lang=");
      // When the flag is set, both values go through Utils.attributeForURL, matching the other
      // values of the encrypted queries.
      if (encodeBase64) {
        sb.append(Utils.attributeForURL(Utils.getLang(ctx)));
      } else {
        sb.append(Utils.getLang(ctx));
      }
      sb.append("&deviceid=");
      if (encodeBase64) {
        sb.append(Utils.attributeForURL(getUuidFactory(ctx).getDeviceUuid().toString()));
      } else {
        sb.append(getUuidFactory(ctx).getDeviceUuid());
      }
    }

    /**
     * Holds only the extra info, so the final URL reads "components_active.aspx?&lang=...".
     */
    public String buildActiveTabsArgs(Context ctx) {
      StringBuilder sb = new StringBuilder();
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    /**
     * Builds the full plain query, then hands all of it to Utils.encryptString and sends it as the
     * single parameter "a".
     */
    public String buildGeocodeArgs(Context ctx, String address) {
      StringBuilder sb = new StringBuilder();
      // String concatenation gives "initFrom=-1".
      sb.append("initFrom=" + -1);
      sb.append("&format=");
      sb.append(Utils.attributeForURL("json"));
      sb.append("&address=");
      sb.append(Utils.attributeForURL(address));
      appendExtraInfo(ctx, sb, true);
      String args = sb.toString();
      // Always true here because the builder already holds "initFrom=-1". The "a=" prefix is added
      // only when encryption returns a non-empty string.
      if (sb.length() != 0) {
        args = Utils.encryptString(sb.toString());
        if (args.length() != 0) {
          args = "a=" + args;
        }
      }
      return args;
    }

    /**
     * Coordinates are appended with Java's default double formatting, for example 37.98 becomes
     * "37.98". Only the description texts pass through attributeForURL before encryption.
     */
    public String buildMapDirectionsArgs(Context ctx, double startLat, double startLng,
        String startDescription, double endLat, double endLng, String endDescription, int transit) {
      StringBuilder sb = new StringBuilder();
      sb.append("startLat=");
      sb.append(startLat);
      sb.append("&startLng=");
      sb.append(startLng);
      sb.append("&startDescription=");
      sb.append(Utils.attributeForURL(startDescription));
      sb.append("&endLat=");
      sb.append(endLat);
      sb.append("&endLng=");
      sb.append(endLng);
      sb.append("&endDescription=");
      sb.append(Utils.attributeForURL(endDescription));
      sb.append("&transit=");
      sb.append(transit);
      sb.append("&format=");
      sb.append(Utils.attributeForURL("json"));
      appendExtraInfo(ctx, sb, true);
      String args = sb.toString();
      if (sb.length() != 0) {
        args = Utils.encryptString(sb.toString());
        if (args.length() != 0) {
          args = "a=" + args;
        }
      }
      return args;
    }

    /**
     * Coordinates come from the caller; the remaining parameters are fixed values.
     */
    public String buildMMMDirectionsArgs(Context ctx, double startLat, double startLng,
        double endLat, double endLng) {
      StringBuilder sb = new StringBuilder();
      sb.append("startLat=");
      sb.append(startLat);
      sb.append("&startLng=");
      sb.append(startLng);
      sb.append("&endLat=");
      sb.append(endLat);
      sb.append("&endLng=");
      sb.append(endLng);
      // These three values are constants written into every request, not taken from any argument.
      sb.append("&onevehicle=");
      sb.append(0);
      sb.append("&dayofweek=");
      sb.append(1);
      sb.append("&vehicles=");
      sb.append(111111);
      sb.append("&format=");
      sb.append(Utils.attributeForURL("json"));
      appendExtraInfo(ctx, sb, true);
      String args = sb.toString();
      if (sb.length() != 0) {
        args = Utils.encryptString(sb.toString());
        if (args.length() != 0) {
          args = "a=" + args;
        }
      }
      return args;
    }

    /**
     * Plain query, not encrypted. Coordinates use default double formatting, and the date is
     * formatted with Utils.getDateParser().
     */
    public String buildPharmaciesSearchArgs(Context ctx, double latitude, double longitude,
        Date when) {
      StringBuilder sb = new StringBuilder();
      sb.append("latitude=");
      sb.append(latitude);
      sb.append("&longitude=");
      sb.append(longitude);
      sb.append("&when=");
      // The same parser reads news dates in parseHealthNews, so the query and reply date formats
      // stay the same.
      sb.append(Utils.getDateParser().format(when));
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    /**
     * Same as buildPharmaciesSearchArgs plus the clinic int appended as a plain number.
     */
    public String buildClinicsSearchArgs(Context ctx, double latitude, double longitude, Date when,
        int clinic) {
      StringBuilder sb = new StringBuilder();
      sb.append("latitude=");
      sb.append(latitude);
      sb.append("&longitude=");
      sb.append(longitude);
      sb.append("&when=");
      sb.append(Utils.getDateParser().format(when));
      sb.append("&clinic=");
      sb.append(clinic);
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    /**
     * The details request for both pharmacies and hospitals or clinics is built here.
     */
    public String buildDetailsArgs(Context ctx, String id) {
      StringBuilder sb = new StringBuilder();
      sb.append("id=");
      // The id is appended as given, without passing through attributeForURL.
      sb.append(id);
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    /**
     * The type value chooses which list the shared info page returns: help, news or phones.
     */
    public String buildFirstAidArgs(Context ctx) {
      StringBuilder sb = new StringBuilder();
      sb.append("type=help");
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    public String buildHealthNewsArgs(Context ctx) {
      StringBuilder sb = new StringBuilder();
      sb.append("type=news");
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

    public String buildSosPhonesArgs(Context ctx) {
      StringBuilder sb = new StringBuilder();
      sb.append("type=phones");
      appendExtraInfo(ctx, sb, false);
      return sb.toString();
    }

  }

}
