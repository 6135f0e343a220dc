// Stand-in for the deals API and its image server, which can't be had here: see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the deals API and its image server, which can't be had here. It listens on
 * 127.0.0.1 and answers from a JSON data file of users (each with its session ids and coupons) and
 * deals, and from what it is sent:
 * <ul>
 * <li>POST /set-location: keeps the form (latitude, longitude, registration_id,
 * last_registration_id) with the id of the user of its sid cookie;</li>
 * <li>GET /deals/current: {"content":{"deals":[...]}}, the deals whose ends_at is still to come;</li>
 * <li>GET /user: {"content":{"user":{"id":...}}} for the user of the sid cookie, else 401;</li>
 * <li>GET /coupons: {"content":{"coupons":[...]}}, that user's coupons, else 401;</li>
 * <li>GET /barcode/ID: a PNG barcode drawn from the code of that coupon;</li>
 * <li>GET /goimage/WxH/NAME: a W by H PNG drawn for an image that a deal or coupon names.</li>
 * </ul>
 * Run: ApiServer PORT DATA_FILE.
 */
public class ApiServer {
    private final HttpServer server;
    private final JSONObject data;
    private final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ApiServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static ApiServer start(int port, File dataFile) throws IOException, JSONException {
        return new ApiServer(port, dataFile);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The forms that set-location was sent, oldest first, each with the sender's "user" id. */
    public List<Map<String, String>> getLocations() {
        return new ArrayList<>(locations);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject user = findUser(exchange.getRequestHeaders().getFirst("Cookie"));
        try {
            if (path.equals("/set-location") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                form.put("user", user == null ? "" : user.getString("id"));
                locations.add(form);
                reply(exchange, 200, "application/json", content("location", new JSONObject(form)));
            } else if (path.equals("/deals/current")) {
                JSONArray current = new JSONArray();
                JSONArray deals = data.getJSONArray("deals");
                for (int i = 0; i < deals.length(); i++) {
                    if (OffsetDateTime.parse(deals.getJSONObject(i).getString("ends_at")).isAfter(OffsetDateTime.now())) {
                        current.put(deals.getJSONObject(i));
                    }
                }
                reply(exchange, 200, "application/json", content("deals", current));
            } else if (user == null && (path.equals("/user") || path.equals("/coupons"))) {
                reply(exchange, 401, "text/plain", "Not signed in".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/user")) {
                reply(exchange, 200, "application/json", content("user", new JSONObject().put("id", user.getString("id"))));
            } else if (path.equals("/coupons")) {
                reply(exchange, 200, "application/json", content("coupons", user.getJSONArray("coupons")));
            } else if (path.startsWith("/barcode/") && findCoupon(path.substring("/barcode/".length())) != null) {
                reply(exchange, 200, "image/png", drawBarcode(findCoupon(path.substring("/barcode/".length())).getString("code")));
            } else if (path.matches("/goimage/\\d+x\\d+/.+") && imageNames().contains(path.replaceFirst("/goimage/[^/]+/", ""))) {
                String[] size = path.split("/")[2].split("x");
                reply(exchange, 200, "image/png", drawImage(path.replaceFirst("/goimage/[^/]+/", ""), Integer.parseInt(size[0]), Integer.parseInt(size[1])));
            } else {
                reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] content(String name, Object value) throws JSONException {
        return new JSONObject().put("content", new JSONObject().put(name, value)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** The user with the cookie header's sid among its sessions, or null. */
    private JSONObject findUser(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        JSONArray users = data.optJSONArray("users");
        for (String cookie : cookieHeader.split(";\\s*")) {
            if (!cookie.startsWith("sid=")) {
                continue;
            }
            for (int i = 0; i < users.length(); i++) {
                JSONArray sessions = users.optJSONObject(i).optJSONArray("sessions");
                for (int j = 0; j < sessions.length(); j++) {
                    if (sessions.optString(j).equals(cookie.substring(4))) {
                        return users.optJSONObject(i);
                    }
                }
            }
        }
        return null;
    }

    private List<JSONObject> allCoupons() {
        List<JSONObject> coupons = new ArrayList<>();
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray userCoupons = users.optJSONObject(i).optJSONArray("coupons");
            for (int j = 0; j < userCoupons.length(); j++) {
                coupons.add(userCoupons.optJSONObject(j));
            }
        }
        return coupons;
    }

    private JSONObject findCoupon(String id) {
        for (JSONObject coupon : allCoupons()) {
            if (coupon.optString("id").equals(id)) {
                return coupon;
            }
        }
        return null;
    }

    /** The images that the deals and the coupons' deals name. */
    private List<String> imageNames() {
        List<String> names = new ArrayList<>();
        JSONArray deals = data.optJSONArray("deals");
        for (int i = 0; i < deals.length(); i++) {
            names.add(deals.optJSONObject(i).optString("image"));
        }
        for (JSONObject coupon : allCoupons()) {
            JSONArray images = coupon.optJSONObject("Deal").optJSONArray("DealImages");
            for (int i = 0; images != null && i < images.length(); i++) {
                names.add(images.optJSONObject(i).optString("image"));
            }
        }
        return names;
    }

    /** A bar for each 1 and a gap for each 0 of the code's characters, between quiet zones. */
    private static byte[] drawBarcode(String code) throws IOException {
        BufferedImage image = new BufferedImage(code.length() * 16 + 20, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((code.charAt(i) >> (7 - bit) & 1) == 1) {
                    g.fillRect(10 + i * 16 + bit * 2, 5, 2, 50);
                }
            }
        }
        return png(image);
    }

    /** A plain picture in a colour taken from the image's name. */
    private static byte[] drawImage(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stub API server at " + server.getUrl() + " with " + args[1]);
    }
}
