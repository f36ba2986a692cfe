/*
 * Stand-in for the ads web service that the app calls (see README): one small server on
 * 127.0.0.1:80 (http) and :443 (https) for all the service's host names. It keeps accounts,
 * sessions and ads in memory and uploaded images in a temp folder.
 *
 * Run: java -Djava.awt.headless=true stubs/AdsServer.java KEYSTORE.p12 PASSWORD ARRAYS.xml PLACEHOLDER.png
 * (ARRAYS.xml: the app's string arrays, whose "id~name" items name the categories.)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdsServer {
    static final int PAGE = 10;
    static final String ALL = "all-ads-in-sri-lanka";
    static final Map<String, String[]> users = new HashMap<>();   // email -> name, pass
    static final Map<String, String> sessions = new HashMap<>();  // email -> session id
    static final List<Map<String, String>> ads = new ArrayList<>();
    static final Map<String, String> names = new HashMap<>();     // category id -> name
    static Path files;
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        Matcher m = Pattern.compile("<item>([^~<]+)~([^~<]+)").matcher(Files.readString(Path.of(args[2])));
        while (m.find()) names.put(m.group(1), m.group(2));
        files = Files.createTempDirectory("ads");
        Files.createDirectories(files.resolve("uploads/thumb"));
        Files.createDirectories(files.resolve("images"));
        Files.copy(Path.of(args[3]), files.resolve("images/placement-here.png"));

        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(args[0]), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", AdsServer::handle);
            s.start();
        }
        System.out.println("Ads service stand-in on 127.0.0.1:80 and :443, files in " + files);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> form = parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (path.startsWith("uploads/") || path.startsWith("images/")) {
            Path file = files.resolve(path).normalize();
            byte[] data = file.startsWith(files) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            send(ex, data == null ? 404 : 200, "image/" + path.replaceAll(".*\\.", ""), data == null ? new byte[0] : data);
            return;
        }
        Object reply;
        try {
            synchronized (AdsServer.class) {
                reply = route(path, form);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json", json(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Object route(String path, Map<String, byte[]> form) throws IOException {
        Map<String, String> f = new HashMap<>();
        form.forEach((k, v) -> f.put(k, k.endsWith("[postPic][]") ? null : new String(v, StandardCharsets.UTF_8)));
        String email = f.getOrDefault("email", "");
        String[] p = path.split("/");
        switch (p.length > 2 && p[0].equals("ad") && p[1].equals("index") ? "ad/index" : path) {
            case "users/register": {
                if (blank(f.get("name")) || blank(email) || blank(f.get("pass")))
                    return Map.of("response", 0, "message", "Please fill in every field.");
                if (users.containsKey(email))
                    return Map.of("response", 0, "message", "This email is already registered.");
                users.put(email, new String[] {f.get("name"), f.get("pass")});
                return Map.of("response", 1);
            }
            case "users/login": {
                String[] user = users.get(email);
                if (user == null || !user[1].equals(f.get("pass"))) return Map.of("response", 0);
                String sid = UUID.randomUUID().toString();
                sessions.put(email, sid);
                return Map.of("response", 1, "session", json(Map.of("username", user[0], "urole", "user", "pic", "", "session_id", sid)));
            }
            case "ad/index": {
                List<Object> page = new ArrayList<>();
                int skip = (Integer.parseInt(p[p.length - 1]) - 1) * PAGE;
                for (Map<String, String> ad : newestFirst()) {
                    if ((p[2].equals(ALL) || p[2].equals(ad.get("catID"))) && skip-- <= 0 && page.size() < PAGE)
                        page.add(listed(ad));
                }
                return Map.of("Ads", page);
            }
            case "ad/dashboard": {
                if (blank(email) || !f.getOrDefault("session_id", "").equals(sessions.get(email))) return Map.of("response", "0");
                List<Object> own = new ArrayList<>();
                for (Map<String, String> ad : newestFirst()) if (ad.get("email").equals(email)) own.add(listed(ad));
                return Map.of("Ads", own);
            }
            case "ad/viewAdApi": {
                Map<String, String> ad = find(f.get("adid"), null);
                if (ad == null) return Map.of("response", "1");
                return Map.of("response", Map.ofEntries(Map.entry("title", ad.get("title")), Map.entry("description", ad.get("description")),
                        Map.entry("email", ad.get("email")), Map.entry("category", name(ad.get("catID"))),
                        Map.entry("subcategory", name(ad.get("subCatID"))), Map.entry("price", ad.get("price")),
                        Map.entry("sellTypeName", ad.get("sellType")), Map.entry("district_name", ad.get("districtName")),
                        Map.entry("city_name", ad.get("cityName")), Map.entry("mobile", ad.get("mobile")),
                        Map.entry("images", ad.get("images").isEmpty() ? "images/placement-here.png" : ad.get("images"))));
            }
            case "ad/editAdApi": {
                if (!sessions.containsKey(email)) return Map.of("response", "0");
                Map<String, String> ad = find(f.get("adid"), email);
                if (ad == null) return Map.of("response", "1");
                return Map.of("response", Map.ofEntries(Map.entry("title", ad.get("title")), Map.entry("description", ad.get("description")),
                        Map.entry("price", ad.get("price")), Map.entry("priceOption", ad.get("priceOption")),
                        Map.entry("images", ad.get("images")), Map.entry("mobile", ad.get("mobile")),
                        Map.entry("cityID", ad.get("cityID")), Map.entry("cityName", ad.get("cityName")),
                        Map.entry("districtID", ad.get("districtID")), Map.entry("districtName", ad.get("districtName")),
                        Map.entry("catID", ad.get("catID")), Map.entry("subCatID", ad.get("subCatID")),
                        Map.entry("sellTypeName", ad.get("sellType"))));
            }
            case "ad/deleteAdApi": {
                if (!sessions.containsKey(email)) return Map.of("response", "0");
                return Map.of("response", ads.remove(find(f.get("adID"), email)) ? "1" : "2");
            }
            case "ad/imgUpload":
                return Map.of("response", upload(form.get("post[postPic][]")));
            case "ad/savePostPermanent":
                return Map.of("response", save(f) ? "1" : "0");
            default:
                return null;
        }
    }

    /** "1" over 10 MB, "2" not an image format, "3" no file, "4" not decodable, else the stored path. */
    static String upload(byte[] part) throws IOException {
        if (part == null || part.length == 0) return "3";
        if (part.length > 10 * 1024 * 1024) return "1";
        String head = new String(part, 0, Math.min(part.length, 16), StandardCharsets.ISO_8859_1);
        String type = head.startsWith("\u0089PNG") ? "png" : head.startsWith("\u00ff\u00d8") ? "jpg" : head.startsWith("GIF8") ? "gif" : null;
        if (type == null) return "2";
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(part));
        if (img == null) return "4";
        String name = UUID.randomUUID() + "." + type;
        Files.write(files.resolve("uploads/" + name), part);
        int w = Math.min(120, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ImageIO.write(thumb, type, files.resolve("uploads/thumb/" + name).toFile());
        return "uploads/" + name;
    }

    /** Inserts (post[id] "new") or updates one of the publisher's own ads. */
    static boolean save(Map<String, String> f) {
        String email = f.getOrDefault("post[publisher][uemail]", "");
        String id = f.getOrDefault("post[id]", "");
        if (!sessions.containsKey(email) || blank(f.get("post[attrib][title]"))) return false;
        Map<String, String> ad = id.equals("new") ? new HashMap<>() : find(id, email);
        if (ad == null) return false;
        List<String> images = new ArrayList<>(), mobile = new ArrayList<>();
        for (int i = 0; !blank(f.get("post[AddedPic][" + i + "]")); i++) images.add(f.get("post[AddedPic][" + i + "]"));
        for (String number : f.getOrDefault("post[publisher][mobile]", "").split("~")) if (!blank(number)) mobile.add(number);
        ad.put("email", email);
        ad.put("title", f.get("post[attrib][title]"));
        ad.put("description", f.getOrDefault("post[attrib][description]", ""));
        ad.put("price", f.getOrDefault("post[attrib][price]", ""));
        ad.put("priceOption", f.getOrDefault("post[attrib][priceStatus][type]", ""));
        ad.put("catID", f.getOrDefault("post[adcategory][maincat]", ""));
        ad.put("subCatID", f.getOrDefault("post[adcategory][subcat]", ""));
        ad.put("sellType", f.getOrDefault("post[adcategory][rdbadtype]", ""));
        String[] district = (f.getOrDefault("post[publisher][location][district]", "") + "~").split("~", -1);
        String[] city = (f.getOrDefault("post[publisher][location][city]", "") + "~").split("~", -1);
        ad.put("districtID", district[0]);
        ad.put("districtName", district[1]);
        ad.put("cityID", city[0]);
        ad.put("cityName", city[1]);
        ad.put("mobile", String.join("~", mobile));
        ad.put("images", String.join("~", images));
        if (id.equals("new")) {
            ad.put("id", String.valueOf(nextId++));
            ads.add(ad);
        }
        return true;
    }

    static Map<String, Object> listed(Map<String, String> ad) {
        String first = ad.get("images").isEmpty() ? "default.png" : ad.get("images").split("~")[0];
        return Map.of("id", Integer.parseInt(ad.get("id")), "title", ad.get("title"),
                "category", name(ad.get("catID")), "subcategory", name(ad.get("subCatID")),
                "district_name", ad.get("districtName"), "city_name", ad.get("cityName"), "sell_type_name", ad.get("sellType"),
                "image_data", json(List.of(first)),
                "attrib_data", json(Map.of("price", ad.get("price"), "description", ad.get("description"))));
    }

    static List<Map<String, String>> newestFirst() {
        List<Map<String, String>> list = new ArrayList<>(ads);
        java.util.Collections.reverse(list);
        return list;
    }

    /** The ad with that id, of that owner unless owner is null. */
    static Map<String, String> find(String id, String owner) {
        for (Map<String, String> ad : ads)
            if (ad.get("id").equals(id) && (owner == null || ad.get("email").equals(owner))) return ad;
        return null;
    }

    static String name(String id) {
        return names.getOrDefault(id, id);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Form fields of a url-encoded or multipart/form-data body (file parts keep their bytes). */
    static Map<String, byte[]> parse(String type, byte[] body) {
        Map<String, byte[]> form = new LinkedHashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            String b = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String s = new String(body, StandardCharsets.ISO_8859_1);
            for (int at = s.indexOf(b); at >= 0; ) {
                int next = s.indexOf("\r\n" + b, at + b.length());
                if (next < 0) break;
                String part = s.substring(at + b.length() + 2, next);
                int split = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split >= 0 && m.find() && m.start() < split)
                    form.put(m.group(1), part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
                at = next + 2;
            }
        } else {
            String s = new String(body, StandardCharsets.UTF_8);
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(e));
            return sb.append(']').toString();
        }
        if (o instanceof Number) return o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
