// Stand-in for the park's server (not the real one): users, sessions and the photo showroom
// (uploads, votes, follows, comments, shares) plus the devices registered for push messages.
// Seeded from users.json and showroom.json; everything that changes is kept in memory only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Showroom {

    static final class User {
        String id, name, email, gender, salt, passwordHash, facebookId = "", facebookToken = "", profilePic = "";
        final Set<String> facebookFriends = new LinkedHashSet<>();
    }

    static final class Upload {
        String id, userId, title, description, style, date;
        final List<String> categories = new ArrayList<>();
        byte[] jpeg;
    }

    static final class Comment {
        String id, uploadId, userId, text, date;
    }

    private final Content content;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // token -> user id
    private final Map<String, String> categories = new LinkedHashMap<>();  // sca_id -> sca_name
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Map<String, Boolean>> votes = new HashMap<>(); // upload -> user -> up?
    private final Map<String, Set<String>> follows = new HashMap<>();        // user -> users followed
    private final List<JsonObject> shares = new ArrayList<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();   // handy id -> device
    private int nextUserId = 1, nextUploadId = 1, nextCommentId = 1;

    Showroom(File dataDir, Content content) {
        this.content = content;
        for (JsonElement e : Util.readJson(new File(dataDir, "users.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = Util.str(o, "id");
            u.name = Util.str(o, "name");
            u.email = Util.str(o, "email");
            u.gender = Util.str(o, "gender");
            setPassword(u, Util.str(o, "password"));
            u.facebookId = Util.str(o, "facebook_id");
            for (JsonElement f : Util.arr(o, "facebook_friends")) {
                u.facebookFriends.add(f.getAsString());
            }
            u.profilePic = Util.str(o, "profile_pic");
            if (!u.profilePic.isEmpty() && content.imageFile(u.profilePic) == null) {
                throw new IllegalStateException("user " + u.id + ": missing picture images/" + u.profilePic);
            }
            if (u.id.isEmpty() || u.name.isEmpty() || users.containsKey(u.id) || findByName(u.name) != null
                    || (!u.email.isEmpty() && findByEmail(u.email) != null)) {
                throw new IllegalStateException("users.json: user ids, names and emails must be given and unique: " + o);
            }
            users.put(u.id, u);
            if (!Util.str(o, "session").isEmpty()) {
                sessions.put(Util.str(o, "session"), u.id);
            }
            nextUserId = Math.max(nextUserId, idNumber(u.id) + 1);
        }
        JsonObject show = Util.readJson(new File(dataDir, "showroom.json")).getAsJsonObject();
        for (JsonElement e : Util.arr(show, "categories")) {
            categories.put(Util.str(e.getAsJsonObject(), "id"), Util.str(e.getAsJsonObject(), "name"));
        }
        for (JsonElement e : Util.arr(show, "uploads")) {
            JsonObject o = e.getAsJsonObject();
            Upload up = new Upload();
            up.id = Util.str(o, "id");
            up.userId = needUser(Util.str(o, "user"), "upload " + up.id);
            up.title = Util.str(o, "title");
            up.description = Util.str(o, "description");
            up.style = Util.str(o, "style").isEmpty() ? "3" : Util.str(o, "style");
            up.date = Util.str(o, "date");
            for (String c : Util.str(o, "category").split(",")) {
                if (!categories.containsKey(c.trim())) {
                    throw new IllegalStateException("upload " + up.id + ": unknown category " + c);
                }
                up.categories.add(c.trim());
            }
            up.jpeg = content.imageBytes(Util.str(o, "image"));
            if (!Util.isJpeg(up.jpeg)) {
                throw new IllegalStateException("upload " + up.id + ": images/" + Util.str(o, "image") + " is not a JPEG file");
            }
            uploads.put(up.id, up);
            nextUploadId = Math.max(nextUploadId, idNumber(up.id) + 1);
        }
        for (JsonElement e : Util.arr(show, "comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.id = String.valueOf(nextCommentId++);
            c.uploadId = Util.str(o, "upload");
            c.userId = needUser(Util.str(o, "user"), "comment");
            c.text = Util.str(o, "text");
            c.date = Util.str(o, "date");
            needUpload(c.uploadId);
            comments.add(c);
        }
        for (JsonElement e : Util.arr(show, "votes")) {
            JsonObject o = e.getAsJsonObject();
            needUpload(Util.str(o, "upload"));
            votes.computeIfAbsent(Util.str(o, "upload"), k -> new HashMap<>())
                    .put(needUser(Util.str(o, "user"), "vote"), Util.num(o, "thumbs_up", 1) == 1);
        }
        for (JsonElement e : Util.arr(show, "follows")) {
            JsonObject o = e.getAsJsonObject();
            follows.computeIfAbsent(needUser(Util.str(o, "user"), "follow"), k -> new LinkedHashSet<>())
                    .add(needUser(Util.str(o, "follows"), "follow"));
        }
    }

    private String needUser(String id, String where) {
        if (!users.containsKey(id)) {
            throw new IllegalStateException(where + ": unknown user " + id);
        }
        return id;
    }

    private void needUpload(String id) {
        if (!uploads.containsKey(id)) {
            throw new IllegalStateException("showroom.json: unknown upload " + id);
        }
    }

    private static int idNumber(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setPassword(User u, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        u.salt = Util.hex(salt);
        u.passwordHash = password.isEmpty() ? "" : Util.sha256Hex(u.salt + password);
    }

    private User findByName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private User findByEmail(String email) {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private String now() {
        return Util.format("yyyy-MM-dd HH:mm:ss", new Date(), content.timeZone);
    }

    /** The user of a valid session (qpu_user_id + qpu_user_validation), else null. */
    private User sessionUser(JsonObject body) {
        String token = Util.str(body, "qpu_user_validation");
        String id = Util.str(body, "qpu_user_id");
        String owner = sessions.get(token);
        return owner != null && owner.equals(id) ? users.get(id) : null;
    }

    private String newSession(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = Util.hex(b);
        sessions.put(token, u.id);
        return token;
    }

    static String profilePicUrl(String base, User u) {
        return base + "/images/" + (u.profilePic.isEmpty() ? "profile_default.jpg" : u.profilePic);
    }

    private JsonObject userData(String base, User u, String token) {
        JsonObject d = new JsonObject();
        d.addProperty("qpu_id", u.id);
        d.addProperty("qpu_validation", token);
        d.addProperty("qpu_user_name", u.name);
        d.addProperty("qpu_email_adress", u.email);
        d.addProperty("qpu_gender", u.gender);
        d.addProperty("qpu_facebook_id", u.facebookId);
        d.addProperty("qpu_profile_pic_small_path", profilePicUrl(base, u));
        d.addProperty("qpu_upload_count", (int) uploads.values().stream().filter(x -> x.userId.equals(u.id)).count());
        d.addProperty("qpu_following_count", follows.getOrDefault(u.id, Set.of()).size());
        return d;
    }

    private static JsonObject status(boolean complete) {
        JsonObject s = new JsonObject();
        s.addProperty("action_complete", complete);
        return s;
    }

    private static JsonObject failed(String why) {
        JsonObject s = status(false);
        s.addProperty("error", why);
        return wrap(s);
    }

    private static JsonObject wrap(JsonObject postStatus) {
        JsonObject a = new JsonObject();
        a.add("post_status", postStatus);
        return a;
    }

    private boolean isFollowing(String follower, String followed) {
        return follows.getOrDefault(follower, Set.of()).contains(followed);
    }

    private boolean facebookFriends(User a, User b) {
        return (!b.facebookId.isEmpty() && a.facebookFriends.contains(b.facebookId))
                || (!a.facebookId.isEmpty() && b.facebookFriends.contains(a.facebookId));
    }

    private int[] voteCount(String uploadId) {
        int up = 0, down = 0;
        for (boolean v : votes.getOrDefault(uploadId, Map.of()).values()) {
            if (v) {
                up++;
            } else {
                down++;
            }
        }
        return new int[] {up, down};
    }

    /** One upload as the overview and the detail screen read it, seen by viewer (may be null). */
    private JsonObject uploadJson(String base, Upload up, User viewer) {
        User owner = users.get(up.userId);
        JsonObject o = new JsonObject();
        o.addProperty("qup_id", up.id);
        o.addProperty("qup_title", up.title);
        o.addProperty("qup_description", up.description);
        o.addProperty("qup_upload_date", up.date);
        o.addProperty("qup_velvimex_parks_users", up.userId);
        o.addProperty("qup_upload_snowboard_freeski", up.style);
        o.addProperty("sca_id", up.categories.isEmpty() ? "" : up.categories.get(0));
        JsonArray cats = new JsonArray();
        up.categories.forEach(cats::add);
        o.add("module_categories", cats);
        o.addProperty("showroom_path_thumb", base + "/showroom/thumb/" + up.id + ".jpg");
        o.addProperty("showroom_path", base + "/showroom/" + up.id + ".jpg");
        int[] count = voteCount(up.id);
        o.addProperty("qup_module_thumbs_up", count[0]);
        o.addProperty("qup_module_thumbs_down", count[1]);
        o.addProperty("qup_comment_count", (int) comments.stream().filter(c -> c.uploadId.equals(up.id)).count());
        JsonObject ud = new JsonObject();
        ud.addProperty("qpu_id", owner.id);
        ud.addProperty("qpu_user_name", owner.name);
        ud.addProperty("qpu_profile_pic_small_path", profilePicUrl(base, owner));
        o.add("user_data", ud);
        boolean own = viewer != null && viewer.id.equals(owner.id);
        o.addProperty("show_delete_button", own);
        o.addProperty("show_share_button", viewer != null);
        o.addProperty("show_following_button", viewer != null && !own);
        o.addProperty("follow_user_is_following", viewer != null && isFollowing(viewer.id, owner.id) ? "1" : "0");
        Boolean myVote = viewer == null ? null : votes.getOrDefault(up.id, Map.of()).get(viewer.id);
        o.addProperty("user_vote", myVote == null ? "" : myVote ? "1" : "0");
        return o;
    }

    // ---- actions -------------------------------------------------------------------------

    synchronized JsonObject register(JsonObject b) {
        String name = Util.str(b, "qpu_user_name");
        String email = Util.str(b, "qpu_email_adress");
        String password = Util.str(b, "qpu_password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return failed("user name, email and password are needed");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            return failed("email address is not valid");
        }
        if (b.has("qpu_email_adress_repeat") && !Util.str(b, "qpu_email_adress_repeat").equalsIgnoreCase(email)) {
            return failed("emails do not match");
        }
        if (b.has("qpu_password_repeat") && !Util.str(b, "qpu_password_repeat").equals(password)) {
            return failed("passwords do not match");
        }
        if (findByName(name) != null || findByEmail(email) != null) {
            return failed("user name or email already taken");
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.name = name;
        u.email = email;
        u.gender = Util.str(b, "qpu_gender");
        setPassword(u, password);
        users.put(u.id, u);
        return wrap(status(true));
    }

    synchronized JsonObject login(JsonObject b, String base) {
        User u = findByEmail(Util.str(b, "qpu_email_adress"));
        String password = Util.str(b, "qpu_password");
        if (u == null || u.passwordHash.isEmpty() || !u.passwordHash.equals(Util.sha256Hex(u.salt + password))) {
            return failed("wrong email or password");
        }
        JsonObject s = status(true);
        s.add("user_data", userData(base, u, newSession(u)));
        return wrap(s);
    }

    synchronized JsonObject facebookConnect(JsonObject b, String base) {
        String fbId = Util.str(b, "id");
        if (fbId.isEmpty() || Util.str(b, "access_token").isEmpty()) {
            return failed("facebook id and access token are needed");
        }
        String email = Util.str(b, "email");
        User u = null;
        for (User x : users.values()) {
            if (x.facebookId.equals(fbId)) {
                u = x;
            }
        }
        if (u == null && !email.isEmpty()) {
            u = findByEmail(email);
            if (u != null && !u.facebookId.isEmpty()) {
                return failed("this email belongs to another facebook account");
            }
        }
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextUserId++);
            String name = Util.str(b, "name").isEmpty() ? Util.str(b, "username") : Util.str(b, "name");
            if (name.isEmpty()) {
                name = "user" + u.id;
            }
            String unique = name;
            for (int i = 2; findByName(unique) != null; i++) {
                unique = name + " " + i;
            }
            u.name = unique;
            u.email = email;
            u.gender = Util.str(b, "gender");
            setPassword(u, "");
            users.put(u.id, u);
        }
        u.facebookId = fbId;
        u.facebookToken = Util.str(b, "access_token");
        if (b.has("fb_friends")) {
            JsonElement f = b.get("fb_friends");
            JsonArray list = f.isJsonArray() ? f.getAsJsonArray()
                    : f.isJsonObject() ? Util.arr(f.getAsJsonObject(), "data") : new JsonArray();
            u.facebookFriends.clear();
            for (JsonElement e : list) {
                String id = e.isJsonObject() ? Util.str(e.getAsJsonObject(), "id") : e.isJsonPrimitive() ? e.getAsString() : "";
                if (!id.isEmpty()) {
                    u.facebookFriends.add(id);
                }
            }
        }
        JsonObject s = status(true);
        s.add("user_data", userData(base, u, newSession(u)));
        return wrap(s);
    }

    synchronized JsonObject overview(Map<String, String> q, JsonObject b, String base) {
        User viewer = sessionUser(b);
        List<Upload> list = new ArrayList<>(uploads.values());
        list.sort((x, y) -> {
            int c = y.date.compareTo(x.date);
            return c != 0 ? c : Integer.compare(idNumber(y.id), idNumber(x.id));
        });
        String sca = q.getOrDefault("sca_id", "");
        String qpu = q.getOrDefault("qpu_id", "");
        boolean friends = "1".equals(q.get("filter_friend_pics"));
        JsonArray out = new JsonArray();
        for (Upload up : list) {
            if (!sca.isEmpty() && !up.categories.contains(sca)) {
                continue;
            }
            if (!qpu.isEmpty() && !up.userId.equals(qpu)) {
                continue;
            }
            if (friends && (viewer == null || !(isFollowing(viewer.id, up.userId)
                    || facebookFriends(viewer, users.get(up.userId))))) {
                continue;
            }
            out.add(uploadJson(base, up, viewer));
        }
        JsonObject a = new JsonObject();
        a.add("showroom_uploads", out);
        JsonArray cats = new JsonArray();
        for (Map.Entry<String, String> c : categories.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("sca_id", c.getKey());
            o.addProperty("sca_name", c.getValue());
            cats.add(o);
        }
        a.add("showroom_categories", cats);
        if (viewer != null) {
            a.add("user_data", userData(base, viewer, Util.str(b, "qpu_user_validation")));
        }
        return a;
    }

    /** The upload and its comments, or null when there is no such upload. */
    synchronized JsonObject detail(String qupId, JsonObject b, String base) {
        Upload up = uploads.get(qupId);
        if (up == null) {
            return null;
        }
        JsonObject a = new JsonObject();
        a.add("upload_detail_data", uploadJson(base, up, sessionUser(b)));
        JsonArray list = new JsonArray();
        for (Comment c : comments) {
            if (c.uploadId.equals(qupId)) {
                User u = users.get(c.userId);
                JsonObject o = new JsonObject();
                o.addProperty("mco_id", c.id);
                o.addProperty("qpu_id", u.id);
                o.addProperty("qpu_user_name", u.name);
                o.addProperty("mco_text", c.text);
                o.addProperty("mco_text_clean", Util.cleanText(c.text));
                o.addProperty("mco_date", c.date);
                o.addProperty("qpu_profile_pic_small_path", profilePicUrl(base, u));
                list.add(o);
            }
        }
        a.add("upload_comments", list);
        return a;
    }

    synchronized JsonObject like(JsonObject b) {
        User u = sessionUser(b);
        if (u == null) {
            return failed("no valid session");
        }
        String id = Util.str(b, "mli_sys_modules_ref_id");
        if (!uploads.containsKey(id)) {
            return failed("no such upload");
        }
        votes.computeIfAbsent(id, k -> new HashMap<>()).put(u.id, Util.num(b, "mli_is_thumbs_up", 1) == 1);
        int[] count = voteCount(id);
        JsonObject module = new JsonObject();
        module.addProperty("thumbs_up", count[0]);
        module.addProperty("thumbs_down", count[1]);
        JsonObject voteCount = new JsonObject();
        voteCount.add("module", module);
        JsonObject s = status(true);
        s.add("vote_count", voteCount);
        return wrap(s);
    }

    synchronized JsonObject follow(JsonObject b) {
        User u = sessionUser(b);
        if (u == null) {
            return failed("no valid session");
        }
        String other = Util.str(b, "follow_qpu_id");
        if (!users.containsKey(other) || other.equals(u.id)) {
            return failed("cannot follow this user");
        }
        Set<String> set = follows.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        boolean now = !set.remove(other);
        if (now) {
            set.add(other);
        }
        JsonObject s = status(true);
        s.addProperty("follow_status", now);
        return wrap(s);
    }

    synchronized JsonObject share(JsonObject b) {
        User u = sessionUser(b);
        if (u == null) {
            return failed("no valid session");
        }
        String id = Util.str(b, "share_qup_id");
        if (!uploads.containsKey(id)) {
            return failed("no such upload");
        }
        boolean posted = !u.facebookId.isEmpty();
        JsonObject rec = new JsonObject();
        rec.addProperty("qup_id", id);
        rec.addProperty("qpu_id", u.id);
        rec.addProperty("message", Util.str(b, "fb_share_message"));
        rec.addProperty("date", now());
        rec.addProperty("fb_post_complete", posted);
        shares.add(rec);
        JsonObject s = status(true);
        s.addProperty("fb_post_complete", posted);
        return wrap(s);
    }

    synchronized JsonObject comment(JsonObject b) {
        User u = sessionUser(b);
        if (u == null) {
            return failed("no valid session");
        }
        String id = Util.str(b, "mco_sys_modules_ref_id");
        String text = Util.str(b, "mco_text");
        if (!uploads.containsKey(id)) {
            return failed("no such upload");
        }
        if (Util.cleanText(text).isEmpty()) {
            return failed("empty comment");
        }
        Comment c = new Comment();
        c.id = String.valueOf(nextCommentId++);
        c.uploadId = id;
        c.userId = u.id;
        c.text = text;
        c.date = now();
        comments.add(c);
        JsonObject s = status(true);
        s.addProperty("mco_id", c.id);
        return wrap(s);
    }

    synchronized JsonObject delete(JsonObject b) {
        User u = sessionUser(b);
        if (u == null) {
            return failed("no valid session");
        }
        String id = Util.str(b, "qup_id_to_delete");
        Upload up = uploads.get(id);
        if (up == null) {
            return failed("no such upload");
        }
        if (!up.userId.equals(u.id)) {
            return failed("only the owner may delete an upload");
        }
        uploads.remove(id);
        votes.remove(id);
        comments.removeIf(c -> c.uploadId.equals(id));
        return wrap(status(true));
    }

    /** A multipart upload: parts qup_image (JPEG) and post_json (form fields and session). */
    synchronized JsonObject upload(Map<String, Multipart.Part> parts) {
        JsonObject post;
        try {
            Multipart.Part p = parts.get("post_json");
            post = p == null ? new JsonObject() : com.google.gson.JsonParser.parseString(p.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("post_json is not a JSON object");
        }
        User u = sessionUser(post);
        if (u == null) {
            return failed("no valid session");
        }
        Multipart.Part image = parts.get("qup_image");
        if (image == null || !Util.isJpeg(image.data)) {
            return error("qup_image must be a JPEG file");
        }
        String title = Util.str(post, "qup_title");
        if (title.isEmpty()) {
            return error("qup_title is needed");
        }
        List<String> cats = new ArrayList<>();
        JsonElement mc = post.get("module_categories");
        if (mc != null && mc.isJsonArray()) {
            for (JsonElement e : mc.getAsJsonArray()) {
                cats.add(e.getAsString());
            }
        } else if (mc != null && mc.isJsonPrimitive()) {
            cats.add(mc.getAsString());
        }
        if (cats.isEmpty() || !categories.keySet().containsAll(cats)) {
            return error("module_categories must name showroom categories");
        }
        String style = Util.str(post, "qup_upload_snowboard_freeski");
        Upload up = new Upload();
        up.id = String.valueOf(nextUploadId++);
        up.userId = u.id;
        up.title = title;
        up.description = Util.str(post, "qup_description");
        up.style = style.matches("[123]") ? style : "3";
        up.date = now();
        up.categories.addAll(cats);
        up.jpeg = image.data;
        uploads.put(up.id, up);
        JsonObject s = status(true);
        s.addProperty("qup_id", up.id);
        return wrap(s);
    }

    private static JsonObject error(String why) {
        JsonObject a = new JsonObject();
        a.addProperty("error", why);
        return a;
    }

    /** The stored JPEG of an upload, or null. */
    synchronized byte[] uploadImage(String id) {
        Upload up = uploads.get(id);
        return up == null ? null : up.jpeg;
    }

    synchronized JsonObject registerHandy(JsonObject b) {
        String handy = Util.str(b, "qrh_handy_id");
        String reg = Util.str(b, "qrh_android_registration_id");
        if (handy.isEmpty() || reg.isEmpty()) {
            return failed("qrh_handy_id and qrh_android_registration_id are needed");
        }
        boolean known = devices.containsKey(handy);
        JsonObject d = new JsonObject();
        d.addProperty("qrh_handy_id", handy);
        d.addProperty("qrh_android_registration_id", reg);
        d.addProperty("qrh_velvimex_parks", Util.str(b, "qrh_velvimex_parks"));
        d.addProperty("app_type", Util.str(b, "app_type"));
        User u = sessionUser(b);
        d.addProperty("qpu_id", u == null ? "" : u.id);
        d.addProperty("registered", now());
        devices.put(handy, d);
        JsonObject s = status(true);
        s.addProperty("new_device", !known);
        s.addProperty("qrh_handy_id", handy);
        return wrap(s);
    }
}
