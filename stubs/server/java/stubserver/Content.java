// Stand-in for the park's server (not the real one): the park's read-only content (park info,
// obstacles, news, weather, galleries, podcasts), read from the data files at start and shaped
// into the answers that the app parses.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

final class Content {

    final File imagesDir;
    final int parkId;
    final boolean checkHandshake;
    final String handshakeMd5;
    final TimeZone timeZone;

    private final JsonObject park;
    private final JsonArray obstacles;
    private final JsonArray news;
    private final JsonObject weather;
    private final JsonArray galleries;
    private final JsonArray podcasts;

    Content(File dataDir) {
        imagesDir = new File(dataDir, "images");
        if (!imagesDir.isDirectory()) {
            throw new IllegalStateException("missing image folder " + imagesDir);
        }
        JsonObject settings = Util.readJson(new File(dataDir, "settings.json")).getAsJsonObject();
        parkId = Util.num(settings, "park_id", 18);
        checkHandshake = Util.num(settings, "check_handshake", 0) == 1;
        handshakeMd5 = Util.md5Hex(Util.str(settings, "handshake_secret"));
        String tz = Util.str(settings, "timezone");
        timeZone = TimeZone.getTimeZone(tz.isEmpty() ? "UTC" : tz);

        park = Util.readJson(new File(dataDir, "park.json")).getAsJsonObject();
        obstacles = Util.readJson(new File(dataDir, "obstacles.json")).getAsJsonArray();
        news = Util.readJson(new File(dataDir, "news.json")).getAsJsonArray();
        weather = Util.readJson(new File(dataDir, "weather.json")).getAsJsonObject();
        galleries = Util.readJson(new File(dataDir, "galleries.json")).getAsJsonArray();
        podcasts = Util.readJson(new File(dataDir, "podcasts.json")).getAsJsonArray();
        check();
    }

    /** Fails at start when a data file refers to a missing picture, category or area. */
    private void check() {
        List<String> pics = new ArrayList<>();
        pics.add(Util.str(park, "logo"));
        pics.add(Util.str(Util.obj(park, "promotion"), "image"));
        JsonObject latest = Util.obj(park, "latest_pic");
        pics.add(Util.str(latest, "image"));
        pics.add(Util.str(latest, "thumb"));
        for (JsonElement e : Util.arr(park, "pictures")) {
            pics.add(Util.str(e.getAsJsonObject(), "image"));
            pics.add(Util.str(e.getAsJsonObject(), "thumb"));
        }
        Set<String> categoryIds = new LinkedHashSet<>();
        for (JsonElement e : Util.arr(park, "categories")) {
            categoryIds.add(Util.str(e.getAsJsonObject(), "id"));
            pics.add(Util.str(e.getAsJsonObject(), "icon"));
        }
        Set<String> areas = new LinkedHashSet<>();
        for (JsonElement e : Util.arr(park, "areas")) {
            areas.add(e.getAsString());
        }
        for (JsonElement e : obstacles) {
            JsonObject o = e.getAsJsonObject();
            if (!categoryIds.contains(Util.str(o, "category"))) {
                throw new IllegalStateException("obstacle " + Util.str(o, "id") + ": unknown category " + Util.str(o, "category"));
            }
            if (!Util.str(o, "area").isEmpty() && !areas.contains(Util.str(o, "area"))) {
                throw new IllegalStateException("obstacle " + Util.str(o, "id") + ": unknown area " + Util.str(o, "area"));
            }
            pics.add(Util.str(o, "image"));
            pics.add(Util.str(o, "thumb"));
        }
        for (JsonElement e : news) {
            pics.add(Util.str(e.getAsJsonObject(), "image"));
            pics.add(Util.str(e.getAsJsonObject(), "thumb"));
        }
        for (JsonElement e : galleries) {
            for (JsonElement i : Util.arr(e.getAsJsonObject(), "images")) {
                pics.add(Util.str(i.getAsJsonObject(), "image"));
                pics.add(Util.str(i.getAsJsonObject(), "thumb"));
            }
        }
        for (JsonElement e : podcasts) {
            pics.add(Util.str(e.getAsJsonObject(), "thumb"));
        }
        for (String day : new String[] {"today", "day_1", "day_2"}) {
            int symbol = Util.num(Util.obj(weather, day), "symbol", 0);
            if (symbol < 1 || symbol > 15) {
                throw new IllegalStateException("weather " + day + ": symbol must be 1..15, is " + symbol);
            }
        }
        for (String p : pics) {
            if (!p.isEmpty() && imageFile(p) == null) {
                throw new IllegalStateException("data refers to a missing picture: images/" + p);
            }
        }
    }

    /** A picture in the data folder, or null (also for names that try to leave the folder). */
    File imageFile(String name) {
        if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")) {
            return null;
        }
        File f = new File(imagesDir, name);
        return f.isFile() ? f : null;
    }

    byte[] imageBytes(String name) {
        File f = imageFile(name);
        try {
            return f == null ? null : Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Adds PREFIX_media_path_thumb, _media_path and, when asked, _media_width/_height. */
    private void putImage(JsonObject target, String prefix, String image, String thumb, boolean size) {
        target.addProperty(prefix + "_media_path_thumb", thumb.isEmpty() ? image : thumb);
        target.addProperty(prefix + "_media_path", image);
        if (size) {
            int[] wh = Util.jpegSize(imageBytes(image));
            target.addProperty(prefix + "_media_width", wh == null ? 0 : wh[0]);
            target.addProperty(prefix + "_media_height", wh == null ? 0 : wh[1]);
        }
    }

    private JsonObject image(String prefix, String image, String thumb) {
        JsonObject o = new JsonObject();
        putImage(o, prefix, image, thumb, false);
        return o;
    }

    private int openCount() {
        int n = 0;
        for (JsonElement e : obstacles) {
            if (Util.num(e.getAsJsonObject(), "open", 0) == 1) {
                n++;
            }
        }
        return n;
    }

    /** The park fields that both info and status carry. */
    private JsonObject parkStatusFields() {
        JsonObject p = new JsonObject();
        p.addProperty("qpa_id", String.valueOf(parkId));
        p.addProperty("qpa_title", Util.str(park, "title"));
        p.addProperty("qpa_is_open", Util.num(park, "is_open", 0));
        p.addProperty("obstacle_count", obstacles.size());
        p.addProperty("obstacle_open_count", openCount());
        p.addProperty("qpa_open_from", Util.str(park, "open_from"));
        p.addProperty("qpa_open_till", Util.str(park, "open_till"));
        p.addProperty("qpa_status_text", Util.str(park, "status_text"));
        JsonObject latest = Util.obj(park, "latest_pic");
        if (!Util.str(latest, "image").isEmpty()) {
            String prefix = "image__qpa_latest_pic";
            JsonObject pic = image(prefix, Util.str(latest, "image"), Util.str(latest, "thumb"));
            pic.addProperty(prefix + "_media_upload_date", Util.str(latest, "date"));
            pic.addProperty(prefix + "_media_upload_date_time", Util.str(latest, "time"));
            p.add(prefix, pic);
        }
        return p;
    }

    JsonObject info(String imagePath) {
        JsonObject p = parkStatusFields();
        JsonObject promo = Util.obj(park, "promotion");
        if (!Util.str(promo, "image").isEmpty()) {
            JsonObject one = new JsonObject();
            one.add("image__promotion_image_1", image("image__promotion_image_1", Util.str(promo, "image"), ""));
            one.addProperty("qpr_link", Util.str(promo, "link"));
            JsonObject promotions = new JsonObject();
            promotions.add("1", one);
            p.add("promotions", promotions);
        }
        if (!Util.str(park, "logo").isEmpty()) {
            p.add("image__qpa_logo", image("image__qpa_logo", Util.str(park, "logo"), ""));
        }
        p.addProperty("qpa_homepage", Util.str(park, "homepage"));
        JsonArray pictures = Util.arr(park, "pictures");
        for (int i = 0; i < pictures.size() && i < 4; i++) {
            JsonObject pic = pictures.get(i).getAsJsonObject();
            String prefix = "image__qpa_image_" + (i + 1);
            p.add(prefix, image(prefix, Util.str(pic, "image"), Util.str(pic, "thumb")));
        }
        p.addProperty("qpa_length", Util.str(park, "length"));
        p.addProperty("qpa_sea_height", Util.str(park, "sea_height"));
        p.addProperty("qpa_park_size", Util.str(park, "park_size"));
        p.addProperty("qpa_description", Util.str(park, "description"));
        p.addProperty("qpa_about_text", Util.str(park, "about_text"));
        JsonObject prices = Util.obj(park, "prices");
        JsonObject region = new JsonObject();
        region.addProperty("price_currency", Util.str(prices, "currency"));
        region.addProperty("price_one_day", Util.str(prices, "one_day"));
        region.addProperty("price_five_days", Util.str(prices, "five_days"));
        region.addProperty("snow_valley", Util.str(Util.obj(park, "snow"), "valley"));
        region.addProperty("snow_mountain", Util.str(Util.obj(park, "snow"), "mountain"));
        p.add("bergfex_region_data", region);
        JsonObject cats = new JsonObject();
        for (JsonElement e : Util.arr(park, "categories")) {
            JsonObject c = e.getAsJsonObject();
            int count = 0;
            for (JsonElement o : obstacles) {
                if (Util.str(o.getAsJsonObject(), "category").equals(Util.str(c, "id"))) {
                    count++;
                }
            }
            JsonObject cat = new JsonObject();
            cat.addProperty("id", Util.str(c, "id"));
            cat.addProperty("title", Util.str(c, "title"));
            cat.addProperty("count", count);
            cat.addProperty("cat_image_small", Util.str(c, "icon"));
            cats.add(Util.str(c, "id"), cat);
        }
        p.add("obstacle_categories", cats);
        JsonObject answer = new JsonObject();
        answer.add("park", p);
        answer.addProperty("image_path", imagePath);
        return answer;
    }

    JsonObject status(String imagePath) {
        JsonObject p = parkStatusFields();
        JsonArray list = new JsonArray();
        for (JsonElement e : obstacles) {
            JsonObject o = e.getAsJsonObject();
            JsonObject cat = category(Util.str(o, "category"));
            JsonObject ob = new JsonObject();
            ob.addProperty("qpo_id", Util.str(o, "id"));
            ob.addProperty("qob_id", Util.str(cat, "id"));
            ob.addProperty("qob_title", Util.str(cat, "title"));
            ob.addProperty("cat_image_small", Util.str(cat, "icon"));
            if (!Util.str(o, "area").isEmpty()) {
                ob.addProperty("qpt_title", Util.str(o, "area"));
            }
            ob.addProperty("qog_title", Util.str(o, "geometry"));
            ob.addProperty("qpo_length", Util.str(o, "length"));
            ob.addProperty("qpo_height", Util.str(o, "height"));
            ob.addProperty("qpo_is_open", Util.num(o, "open", 0));
            ob.addProperty("qpo_description", Util.str(o, "description"));
            if (!Util.str(o, "image").isEmpty()) {
                putImage(ob, "image__qpo_image", Util.str(o, "image"), Util.str(o, "thumb"), true);
            }
            list.add(ob);
        }
        p.add("obstacle_list", list);
        JsonArray types = new JsonArray();
        int id = 1;
        for (JsonElement e : Util.arr(park, "areas")) {
            JsonObject t = new JsonObject();
            t.addProperty("qpt_id", String.valueOf(id++));
            t.addProperty("qpt_title", e.getAsString());
            types.add(t);
        }
        p.add("park_types", types);
        JsonObject answer = new JsonObject();
        answer.add("park", p);
        answer.addProperty("image_path", imagePath);
        return answer;
    }

    private JsonObject category(String id) {
        for (JsonElement e : Util.arr(park, "categories")) {
            if (Util.str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** News and events, newest first. */
    JsonObject news(String imagePath) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : news) {
            JsonObject n = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("mne_id", Util.str(n, "id"));
            item.addProperty("mne_news_is_event", Util.num(n, "is_event", 0) == 1 ? 1 : 0);
            item.addProperty("mne_date", Util.str(n, "date"));
            item.addProperty("mtf_title", Util.str(n, "title"));
            item.addProperty("mtf_short_text", Util.str(n, "short_text"));
            item.addProperty("mtf_text", Util.str(n, "text"));
            if (!Util.str(n, "image").isEmpty()) {
                putImage(item, "image__module_list_image", Util.str(n, "image"), Util.str(n, "thumb"), true);
                item.addProperty("image_path_module", imagePath);
            }
            items.add(item);
        }
        items.sort((a, b) -> Util.str(b, "mne_date").compareTo(Util.str(a, "mne_date")));
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("news", list);
        answer.addProperty("image_path", imagePath);
        return answer;
    }

    /** Today, tomorrow and the day after; the day names follow the server's calendar. */
    JsonObject weather() {
        Date now = new Date();
        String unit = Util.str(weather, "temperature_unit");
        JsonObject today = Util.obj(weather, "today");
        JsonObject t = new JsonObject();
        String updated = Util.str(weather, "updated");
        t.addProperty("today_date", Util.format("yyyy-MM-dd", now, timeZone));
        t.addProperty("today_time", updated.isEmpty() ? Util.format("HH:mm", now, timeZone) : updated);
        t.addProperty("today_status", Util.str(today, "status"));
        t.addProperty("today_temperature", Util.str(today, "temperature"));
        t.addProperty("today_temperature_unit", unit);
        t.addProperty("today_symbol", Util.num(today, "symbol", 1));
        t.addProperty("today_snow_valley", Util.str(Util.obj(park, "snow"), "valley"));
        t.addProperty("today_snow_mountain", Util.str(Util.obj(park, "snow"), "mountain"));
        JsonObject w = new JsonObject();
        w.add("weather_today", t);
        for (int d = 1; d <= 2; d++) {
            JsonObject src = Util.obj(weather, "day_" + d);
            String p = "day_" + d + "_";
            Date day = new Date(now.getTime() + d * 24L * 3600 * 1000);
            JsonObject o = new JsonObject();
            o.addProperty(p + "day", Util.format("EEEE", day, timeZone));
            o.addProperty(p + "date", Util.format("yyyy-MM-dd", day, timeZone));
            o.addProperty(p + "status", Util.str(src, "status"));
            o.addProperty(p + "temperature", Util.str(src, "temperature"));
            o.addProperty(p + "temperature_unit", unit);
            o.addProperty(p + "symbol", Util.num(src, "symbol", 1));
            w.add("weather_day_" + d, o);
        }
        JsonObject answer = new JsonObject();
        answer.add("weather", w);
        return answer;
    }

    private static JsonObject galleryImage(JsonObject i) {
        JsonObject o = new JsonObject();
        String image = Util.str(i, "image");
        String thumb = Util.str(i, "thumb");
        o.addProperty("media_path", image);
        o.addProperty("media_path_thumb", thumb.isEmpty() ? image : thumb);
        return o;
    }

    JsonObject galleries(String imagePath) {
        JsonArray list = new JsonArray();
        for (JsonElement e : galleries) {
            JsonObject g = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("sca_id", Util.str(g, "id"));
            o.addProperty("sca_name", Util.str(g, "name"));
            JsonArray images = Util.arr(g, "images");
            o.addProperty("image_count", images.size());
            if (images.size() > 0) {
                o.add("image", galleryImage(images.get(0).getAsJsonObject()));
            }
            list.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("galleries", list);
        answer.addProperty("image_path", imagePath);
        return answer;
    }

    /** One gallery's pictures, or null when there is no gallery with that id. */
    JsonObject galleryDetail(String id, String imagePath) {
        for (JsonElement e : galleries) {
            JsonObject g = e.getAsJsonObject();
            if (Util.str(g, "id").equals(id)) {
                JsonArray images = new JsonArray();
                for (JsonElement i : Util.arr(g, "images")) {
                    images.add(galleryImage(i.getAsJsonObject()));
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("sca_id", id);
                answer.addProperty("sca_name", Util.str(g, "name"));
                answer.add("images", images);
                answer.addProperty("image_path", imagePath);
                return answer;
            }
        }
        return null;
    }

    /** Podcasts with their embed link, the video's id on its site and an embed snippet. */
    JsonObject podcasts(String imagePath) {
        JsonArray list = new JsonArray();
        for (JsonElement e : podcasts) {
            JsonObject p = e.getAsJsonObject();
            String link = Util.str(p, "embed_link");
            String ref = Util.str(p, "video_id");
            if (ref.isEmpty()) {
                String path = link.replaceAll("[?#].*$", "");
                ref = path.substring(path.lastIndexOf('/') + 1);
            }
            JsonObject o = new JsonObject();
            o.addProperty("mpo_id", Util.str(p, "id"));
            o.addProperty("mtf_title", Util.str(p, "title"));
            if (!Util.str(p, "thumb").isEmpty()) {
                o.addProperty("image__module_list_image_media_path_thumb", Util.str(p, "thumb"));
            }
            o.addProperty("mpo_embed_code_link", link);
            o.addProperty("mpo_embed_players_ref_id", ref);
            o.addProperty("mpo_embed_code", "<iframe width=\"560\" height=\"315\" src=\"" + link
                    + "\" frameborder=\"0\" allowfullscreen></iframe>");
            list.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("podcasts", list);
        answer.addProperty("image_path", imagePath);
        return answer;
    }
}
