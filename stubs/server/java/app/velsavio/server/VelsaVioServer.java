// Stands in for the VelsaVio backend, which can't be had: a small working replacement on the JDK's HTTP server.
// Every route of the app answers from the in-memory Store and the request (multipart POST to API_BASE_URL + route);
// images it stores are served back at img/<name>.jpg (and img/<name>_notif.jpg). Catalogue data comes from seed.json.
package app.velsavio.server;

import static app.velsavio.server.Json.obj;

import app.velsavio.server.Store.Collection;
import app.velsavio.server.Store.Comment;
import app.velsavio.server.Store.Find;
import app.velsavio.server.Store.Notification;
import app.velsavio.server.Store.Quest;
import app.velsavio.server.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VelsaVioServer {
    static final int PAGE = 15;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store;

    private VelsaVioServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        store = new Store("http://localhost:" + http.getAddress().getPort() + "/", Store.seedPath());
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on the port (0 = any free one). */
    public static VelsaVioServer start(int port) throws IOException {
        return new VelsaVioServer(port);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server's state, for tests to read. Lock on it while reading. */
    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("VelsaVio backend replacement listening on http://localhost:" + port + "/");
    }

    // ---------------------------------------------------------------------------------------------------- transport

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if (route.startsWith("img/")) {
                serveImage(ex, route.substring(4));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Object answer;
            try {
                Form f = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestURI().getRawQuery(), body);
                answer = answer(route, f);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = err("Server error: " + e.getMessage());
            }
            if (answer == null) return; // no answer: the connection closes unanswered, as when the backend's parser gave up on a page
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveImage(HttpExchange ex, String file) throws IOException {
        String name = file.replaceAll("\\.jpg$", "");
        byte[] bytes;
        synchronized (store) {
            bytes = store.images.get(name);
            if (bytes == null && name.endsWith("_notif")) bytes = store.images.get(name.substring(0, name.length() - 6));
        }
        if (bytes == null) send(ex, 404, "application/json", Json.write(err("No such image")).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private Object answer(String route, Form f) {
        if (route.equals("url_parser")) return urlParser(f.get("url").trim());
        int[] findImageSize = route.equals("add_find") ? imageSizeAt(f.get("image").trim()) : null; // fetched outside the lock
        synchronized (store) {
            User me = store.users.get(intOr(f.get("user_id"), 0));
            switch (route) {
                case "login": return login(f);
                case "register": return register(f);
                case "forgot_password": return forgotPassword(f);
                case "change_password": return changePassword(me, f);
                case "update_gcm_key": return updateGcmKey(me, f);
                case "get_feed_builder": return feedBuilder(me);
                case "set_feed": case "update_user_feed": return setFeed(me, f);
                case "get_edit_feed_builder": return editFeedBuilder(me);
                case "user_feed_quests": case "trending_quests": return cards(route, me, f);
                case "has_unread_notif": return obj("status", "1", "res", notifications(me, "U").stream().anyMatch(n -> !isRead(me, n))
                        || notifications(me, "F").stream().anyMatch(n -> !isRead(me, n)) ? 1 : 0);
                case "quest_data": return questData(me, f);
                case "get_similar_quests": return similarQuests(me, f);
                case "get_trending_searches": return trendingSearches(f);
                case "add_find": return addFind(me, f, findImageSize);
                case "is_submission_saved": return isSubmissionSaved(me, f);
                case "follow_quest": case "heart": return save(me, f, route.equals("heart"));
                case "unfollow_quest": case "unheart": return unsave(me, f, route.equals("unheart"));
                case "get_user_coll_info_for_save_form": return saveFormCollections(me);
                case "start_quest": return startQuest(me, f);
                case "desc_suggester": return descSuggester(f);
                case "get_comments": return getComments(me, f);
                case "comments_add": return addComment(me, f);
                case "delete_comments": return deleteComment(me, f);
                case "get_notif": return getNotifications(me, f);
                case "mark_notif_read": return markRead(me, f);
                case "follow_user": case "unfollow_user": return followUser(me, f, route.equals("follow_user"));
                case "followers": case "following": return followList(me, f, route);
                case "user_profile": return profile(me, f);
                case "dp_upload": return dpUpload(me, f);
                case "get_user_coll_profile": return profileCollections(f);
                case "get_coll_items": return collectionItems(me, f);
                case "rename_coll": return renameCollection(me, f);
                case "delete_coll": return deleteCollection(me, f);
                case "delete_quest": return deleteQuest(me, f);
                case "vote": return vote(me, f);
                case "search_suggester": return searchSuggester(f);
                case "search_results": return searchResults(me, f);
                case "explore_show": return explore(me, f);
                case "get_all_videos": return videos(f);
                case "get_video_products": return videoProducts(f);
                case "get_all_contests": return contests();
                default: return err("Unknown route: " + route);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------- helpers

    static Map<String, Object> err(String reason) {
        return obj("status", "0", "result", reason);
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", "1");
        m.putAll(obj(kv));
        return m;
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Comma list -> trimmed non-empty entries ("[a, b]" and "a,b," both work). */
    static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        for (String p : s.replace("[", "").replace("]", "").split(",")) if (!p.trim().isEmpty()) l.add(p.trim());
        return l;
    }

    /** {from, to, later}: "start"/"limit" when sent, else "page" of 15. */
    static int[] range(Form f, int size) {
        int from, count = PAGE;
        if (!f.get("start").isEmpty() || !f.get("limit").isEmpty()) {
            from = intOr(f.get("start"), 0);
            count = intOr(f.get("limit"), PAGE);
        } else from = intOr(f.get("page"), 0) * PAGE;
        from = Math.max(0, from);
        return new int[]{Math.min(from, size), Math.min(size, from + count), from > 0 ? 1 : 0};
    }

    static String ago(long millis) {
        long s = (System.currentTimeMillis() - millis) / 1000;
        if (s < 60) return "just now";
        if (s < 3600) return s / 60 + "m";
        if (s < 86400) return s / 3600 + "h";
        return s / 86400 + "d";
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> seedList(String key) {
        return (List<Map<String, Object>>) store.seed.get(key);
    }

    private Map<String, Object> photo(User u) {
        return obj("small", store.photo(u), "normal", store.photo(u));
    }

    private String genderTag(Quest q) {
        for (Map.Entry<String, String> e : store.genderTags.entrySet()) if (e.getValue().equalsIgnoreCase(q.gender)) return e.getKey();
        return null;
    }

    private boolean live(Quest q) {
        return q != null && q.active.equals("Y");
    }

    private List<Quest> liveQuests() {
        List<Quest> l = new ArrayList<>();
        for (Quest q : store.quests.values()) if (live(q)) l.add(0, q);
        return l;
    }

    private Quest quest(Form f) {
        return store.quests.get(intOr(f.get("quest_id"), -1));
    }

    // -------------------------------------------------------------------------------------------------------- shapes

    /** Quest summary (feed/trending cards, similar, explore, search, board items): IMAGE a string, VOTECOUNT always. */
    private Map<String, Object> summary(Quest q, User me) {
        int yay = 0, nay = 0;
        for (int v : q.votes.values()) if (v == 1) yay++; else nay++;
        int per1 = yay + nay == 0 ? 0 : Math.round(100f * yay / (yay + nay)), per2 = yay + nay == 0 ? 0 : 100 - per1;
        Integer myVote = me == null ? null : q.votes.get(me.id);
        User owner = store.users.get(q.ownerId);
        return obj("ID", String.valueOf(q.id), "DESCRIPTION", q.description, "TITLE", q.title, "IMAGE", q.image,
                "IMAGE_WIDTH", q.width, "IMAGE_HEIGHT", q.height, "ITEM_RELATION", q.itemRelation, "ACTIVE", q.active,
                "USERID", String.valueOf(q.ownerId), "USER_HANDLE", owner.handle,
                "NUMBER_OF_FINDS", String.valueOf(store.findsOf(q).size()), "NUMBER_OF_VIEWS", String.valueOf(q.views),
                "NUMBER_OF_FOLLOWERS", String.valueOf(store.savers("q" + q.id).size()),
                "USER_FOLLOWSTATUS", me != null && store.savers("q" + q.id).contains(me.id) ? "1" : "0",
                "USER_VOTESTATUS", myVote == null ? 0 : myVote, "VOTEPER1", per1, "VOTEPER2", per2,
                "VOTECOUNT", obj("TYPE1_COUNT", String.valueOf(yay), "TYPE2_COUNT", String.valueOf(nay)));
    }

    /** Find ("submission"), also a board item (TYPE "find"). */
    private Map<String, Object> find(Find f, User me) {
        Set<Integer> savers = store.savers("f" + f.id);
        return obj("TYPE", "find", "ID", String.valueOf(f.id), "QUEST_ID", String.valueOf(f.questId), "TITLE", f.title,
                "IMAGE", f.image, "WIDTH", f.width, "HEIGHT", f.height, "URL", f.url, "HEARTS", String.valueOf(savers.size()),
                "USER_FOLLOWSTATUS", me != null && savers.contains(me.id) ? "1" : "0", "USERID", String.valueOf(f.userId),
                "store_details", obj("NAME", f.store, "INTERNATIONAL", "N", "OFFER_QUOTE",
                        ((Map<String, Object>) store.seed.get("store_offers")).getOrDefault(f.store, "null")));
    }

    private Map<String, Object> comment(Comment c) {
        User u = store.users.get(c.userId);
        return obj("ID", String.valueOf(c.id), "USERID", String.valueOf(c.userId), "HANDLE", u.handle, "PROFILE_PHOTO", photo(u),
                "COMMENT", c.text, "TIME", ago(c.created), "TAGUSERID", c.tagUserIds);
    }

    private Map<String, Object> item(String key, User me) {
        if (key.startsWith("q")) {
            Map<String, Object> m = summary(store.quests.get(Integer.parseInt(key.substring(1))), me);
            m.put("TYPE", "quest");
            return m;
        }
        return find(store.finds.get(Integer.parseInt(key.substring(1))), me);
    }

    private String itemImage(String key) {
        return key.startsWith("q") ? store.quests.get(Integer.parseInt(key.substring(1))).image
                : store.finds.get(Integer.parseInt(key.substring(1))).image;
    }

    // ---------------------------------------------------------------------------------------------------------- auth

    private Object login(Form f) {
        User u = store.userByEmail(f.get("email").trim());
        if (u == null || u.password == null || !u.password.equalsIgnoreCase(f.get("password")))
            return obj("status", "200", "feed_exists", "0", "result", obj("status", "0", "message", "Wrong username/password"));
        if (!f.get("gcm_regid").isEmpty()) u.gcm = f.get("gcm_regid");
        return obj("status", "200", "feed_exists", u.feedExists ? "1" : "0",
                "result", obj("status", "1", "ID", String.valueOf(u.id), "HANDLE", u.handle, "EMAIL", u.email));
    }

    private Object register(Form f) {
        String email = f.get("email").trim(), handle = f.get("handle").trim();
        boolean social = !f.get("sid").isEmpty();
        if (!email.contains("@")) return err("Please enter a valid email");
        if (handle.isEmpty() || handle.contains(" ")) return err("Please choose a handle without spaces");
        if (!social && f.get("password").isEmpty()) return err("Please enter a password");
        if (store.userByEmail(email) != null) return err("This email is already registered");
        if (store.userByHandle(handle) != null) return err("The handle " + handle + " is taken");
        User u = store.newUser();
        u.email = email;
        u.handle = handle;
        u.password = social ? null : f.get("password");
        u.accountType = f.get("account_type").isEmpty() ? "email" : f.get("account_type");
        u.sid = f.get("sid");
        u.gcm = f.get("gcm_regid");
        u.firstName = f.get("first_name");
        u.lastName = f.get("last_name");
        u.gender = f.get("gender");
        if (f.get("picture").startsWith("http")) u.photo = f.get("picture");
        return ok("result", obj("ID", String.valueOf(u.id), "EMAIL", u.email, "HANDLE", u.handle));
    }

    private Object forgotPassword(Form f) {
        User u = store.userByEmail(f.get("email").trim());
        return u == null ? err("No account found with this email") : ok("result", "Reset link sent to " + u.email);
    }

    private Object changePassword(User me, Form f) {
        if (me == null) return err("Please sign in again");
        String p = f.get("password").trim();
        if (p.isEmpty()) return err("Please enter a new password");
        me.password = md5(p);
        return ok("result", "Password updated");
    }

    private Object updateGcmKey(User me, Form f) {
        User u = me;
        if (u == null) for (User x : store.users.values()) if (!x.gcm.isEmpty() && x.gcm.equals(f.get("old_gcm_key"))) u = x;
        if (u == null) return err("Unknown device");
        if (f.get("new_gcm_key").isEmpty()) return err("Missing key");
        u.gcm = f.get("new_gcm_key");
        return ok();
    }

    // -------------------------------------------------------------------------------------------------- feed builder

    private Object feedBuilder(User me) {
        List<Object> options = new ArrayList<>();
        for (Map<String, Object> i : seedList("interests")) options.add(obj("display_name", i.get("display_name"), "tags", i.get("tags")));
        return ok("feed_exists", me != null && me.feedExists ? "1" : "0", "result", options);
    }

    private Object setFeed(User me, Form f) {
        if (me == null) return err("Please sign in again");
        List<String> tags = new ArrayList<>();
        for (String t : split(f.get("tags"))) if (store.tagLabels.containsKey(t)) tags.add(t);
        if (tags.isEmpty()) return err("Pick at least one interest");
        me.tags.clear();
        me.tags.addAll(tags);
        me.genderTags.clear();
        for (String g : split(f.get("gender_tags"))) if (store.genderTags.containsKey(g)) me.genderTags.add(g);
        me.feedExists = true;
        return ok();
    }

    private Object editFeedBuilder(User me) {
        if (me == null) return err("Please sign in again");
        List<Object> options = new ArrayList<>();
        for (Map<String, Object> i : seedList("interests"))
            options.add(obj("display_name", i.get("display_name"), "tags", i.get("tags"),
                    "is_checked", me.tags.containsAll(split((String) i.get("tags")))));
        return ok("feed_tags", options, "gender_tags", new ArrayList<>(me.genderTags));
    }

    // ------------------------------------------------------------------------------------------ feed and trending cards

    private boolean inFeedOf(Quest q, User me) {
        if (me == null || q.tags.keySet().stream().noneMatch(me.tags::contains)) return false;
        String g = genderTag(q);
        return me.genderTags.isEmpty() || g == null || me.genderTags.contains(g);
    }

    private int score(Quest q) {
        return 3 * store.savers("q" + q.id).size() + 2 * q.votes.size() + 2 * store.findsOf(q).size() + store.commentsOf(q).size() + q.views;
    }

    /** Page 0 fixes the session's list (keys "q<id>" / "s<seed card>"), so later pages never repeat an id. */
    private Object cards(String route, User me, Form f) {
        int page = intOr(f.get("page"), 0);
        String key = (me == null ? 0 : me.id) + "/" + route;
        List<String> keys = store.pageSnapshots.get(key);
        if (page == 0 || keys == null) {
            boolean feed = route.equals("user_feed_quests");
            List<Quest> quests = liveQuests();
            if (feed) quests.removeIf(q -> !inFeedOf(q, me));
            else quests.sort(Comparator.comparingInt(this::score).reversed());
            List<String> seedCards = new ArrayList<>();
            List<Map<String, Object>> all = seedList("feed_cards");
            for (int i = 0; i < all.size(); i++) if (feed || !"video".equals(all.get(i).get("CARD_TYPE"))) seedCards.add("s" + i);
            keys = new ArrayList<>();
            for (int i = 0; i < quests.size(); i++) {
                keys.add("q" + quests.get(i).id);
                if (i % 4 == 3 && !seedCards.isEmpty()) keys.add(seedCards.remove(0));
            }
            keys.addAll(seedCards);
            store.pageSnapshots.put(key, keys);
        }
        List<Object> result = new ArrayList<>();
        for (String k : keys.subList(Math.min(keys.size(), page * PAGE), Math.min(keys.size(), page * PAGE + PAGE))) {
            if (k.startsWith("s")) result.add(seedCard(seedList("feed_cards").get(Integer.parseInt(k.substring(1)))));
            else if (live(store.quests.get(Integer.parseInt(k.substring(1))))) {
                Map<String, Object> card = summary(store.quests.get(Integer.parseInt(k.substring(1))), me);
                card.put("CARD_TYPE", "quest");
                result.add(card);
            }
        }
        return obj("status", result.isEmpty() && page > 0 ? "0" : "1", "result", result);
    }

    private Map<String, Object> seedCard(Map<String, Object> seedCard) {
        Map<String, Object> c = new LinkedHashMap<>(seedCard);
        if ("collection".equals(c.get("CARD_TYPE"))) {
            List<String> images = new ArrayList<>();
            for (Quest q : liveQuests()) if (q.tags.values().stream().anyMatch(l -> l.equalsIgnoreCase((String) c.get("TAG")))) images.add(q.image);
            while (images.size() < 6) images.add((String) c.get("IMAGE"));
            c.put("QUEST_IMAGES", images.subList(0, 6));
        } else if ("video".equals(c.get("CARD_TYPE"))) {
            Map<String, Object> v = video((String) c.remove("VIDEO_ID"));
            c.put("ID", v.get("VIDEO_ID"));
            c.put("TITLE", v.get("TITLE"));
            c.put("YOUTUBE_ID", v.get("YOUTUBE_ID"));
            c.put("IMAGE", v.get("PLACEHOLDER_IMAGE"));
        }
        return c;
    }

    // ---------------------------------------------------------------------------------------------------- quest pages

    private Object questData(User me, Form f) {
        Quest q = quest(f);
        if (q == null) return err("No such quest");
        q.views++;
        Map<String, Object> m = summary(q, me);
        m.put("IMAGE", List.of(q.image));
        m.put("TAGS", new LinkedHashMap<>(q.tags));
        User owner = store.users.get(q.ownerId);
        m.put("USER_PROFILE", obj("ID", String.valueOf(owner.id), "HANDLE", owner.handle, "PROFILE_PHOTO", photo(owner)));
        m.put("ENABLE_ADD_FIND", ((List<?>) store.seed.get("sponsors")).contains(owner.handle) ? "0" : "1"); // a sponsor's quest takes no finds
        List<Object> findImages = new ArrayList<>(), submissions = new ArrayList<>(), comments = new ArrayList<>();
        for (Find x : store.findsOf(q)) {
            findImages.add(x.image);
            submissions.add(find(x, me));
        }
        for (Comment c : store.commentsOf(q)) comments.add(comment(c));
        m.put("LATEST_FIND_IMAGES", findImages);
        m.put("COMMENTS", comments);
        m.put("submissions", submissions);
        if (me != null)
            for (Quest mine : store.quests.values())
                if (mine.ownerId == me.id && mine.srcQid.equals(String.valueOf(q.id)) && !mine.active.equals("D")) m.put("SAQ_QID", String.valueOf(mine.id));
        return m;
    }

    private Object similarQuests(User me, Form f) {
        Quest q = quest(f);
        if (q == null) return err("No such quest");
        List<Object> all = new ArrayList<>();
        for (Quest o : liveQuests())
            if (o.id != q.id && o.tags.keySet().stream().anyMatch(q.tags::containsKey)) all.add(summary(o, me));
        return paged(all, f, "No more quests");
    }

    /** A slice of the list; an empty slice after the first page answers status "0" with the reason. */
    private Object paged(List<Object> all, Form f, String endReason) {
        int[] r = range(f, all.size());
        if (r[0] == r[1] && r[2] == 1) return err(endReason);
        return ok("result", new ArrayList<>(all.subList(r[0], r[1])));
    }

    private Object vote(User me, Form f) {
        if (me == null) return err("Please sign in to vote");
        Quest q = quest(f);
        if (q == null) return err("No such quest");
        int v = intOr(f.get("vote"), 0);
        if (v != 1 && v != 2) return err("Vote 1 (yay) or 2 (nay)");
        if (!q.votes.containsKey(me.id)) {
            q.votes.put(me.id, v);
            store.notify("vote", me.id, q.ownerId, q.id);
        }
        Map<String, Object> s = summary(q, me);
        return ok("USER_VOTESTATUS", s.get("USER_VOTESTATUS"), "VOTEPER1", s.get("VOTEPER1"), "VOTEPER2", s.get("VOTEPER2"), "VOTECOUNT", s.get("VOTECOUNT"));
    }

    private Object deleteQuest(User me, Form f) {
        Quest q = quest(f);
        if (q == null || q.active.equals("D")) return err("No such quest");
        if (me == null || q.ownerId != me.id) return err("Only its owner can delete this quest");
        q.active = "D";
        for (Collection c : store.collections.values()) c.items.remove("q" + q.id);
        return ok();
    }

    private Object startQuest(User me, Form f) {
        if (me == null) return err("Please sign in to start a quest");
        byte[] image = f.files.get("image");
        if (image == null || image.length == 0) return err("Please select a valid image.");
        if (f.get("description").trim().isEmpty()) return err("Please describe what you are looking for");
        Object target = targetCollection(me, f);
        if (target instanceof Map) return target;
        Quest q = store.newQuest(me.id);
        q.description = f.get("description").trim();
        q.itemRelation = f.get("item_relation").isEmpty() ? "2" : f.get("item_relation");
        q.gender = f.get("gender");
        for (String label : split(f.get("tags"))) {
            String id = store.tagId(label);
            q.tags.put(id, store.tagLabels.get(id));
        }
        q.title = q.tags.isEmpty() ? q.description : String.join(", ", q.tags.values());
        int[] size = Store.imageSize(image);
        q.width = intOr(f.get("image_width"), 0) > 0 ? f.get("image_width").trim() : String.valueOf(size != null ? size[0] : 300);
        q.height = intOr(f.get("image_height"), 0) > 0 ? f.get("image_height").trim() : String.valueOf(size != null ? size[1] : 300);
        q.image = store.saveImage("q" + q.id, image);
        if (store.quests.containsKey(intOr(f.get("src_qid"), -1))) q.srcQid = f.get("src_qid").trim();
        if (target != null) ((Collection) target).items.add(0, "q" + q.id);
        store.notify("quest", me.id, 0, q.id);
        return ok("result", obj("d", String.valueOf(q.id)));
    }

    private Object descSuggester(Form f) {
        String text = " " + f.get("text").toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        List<String> found = new ArrayList<>();
        for (String label : store.tagLabels.values()) if (text.contains(" " + label.toLowerCase() + " ")) found.add(label);
        return found.isEmpty() ? err("No tags found") : ok("res", String.join(",", found));
    }

    // ---------------------------------------------------------------------------------------------------------- finds

    /** Size of the image at a URL (own images read from the store), or null. */
    private int[] imageSizeAt(String url) {
        if (url.isEmpty()) return null;
        if (url.startsWith(store.base + "img/")) {
            synchronized (store) {
                byte[] b = store.images.get(url.substring(store.base.length() + 4).replaceAll("\\.jpg$", ""));
                return b == null ? null : Store.imageSize(b);
            }
        }
        try {
            return Store.imageSize(fetch(url).body);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Object addFind(User me, Form f, int[] size) {
        if (me == null) return err("Please sign in to add a find");
        Quest q = quest(f);
        if (q == null || q.active.equals("D")) return err("No such quest");
        String url = f.get("url").trim(), host;
        try {
            host = new URL(url).getHost().replaceFirst("^www\\.", "");
        } catch (IOException e) {
            return err("Not a valid link");
        }
        Find x = store.newFind(q.id, me.id);
        x.url = url;
        x.store = host;
        x.title = f.get("title").trim().isEmpty() ? host : f.get("title").trim();
        x.price = f.get("price").trim();
        x.image = f.get("image").trim().isEmpty() ? store.imageUrl("avatar") : f.get("image").trim();
        x.width = String.valueOf(size != null ? size[0] : 300);
        x.height = String.valueOf(size != null ? size[1] : 300);
        x.tags.addAll(split(f.get("tags")));
        store.notify("find", me.id, q.ownerId, q.id);
        return ok("result", obj("ID", String.valueOf(x.id)));
    }

    private Object isSubmissionSaved(User me, Form f) {
        Find x = store.finds.get(intOr(f.get("sub_id"), -1));
        if (x == null) return err("No such find");
        Set<Integer> savers = store.savers("f" + x.id);
        return ok("res", me != null && savers.contains(me.id) ? 1 : 0, "total_count", String.valueOf(savers.size()));
    }

    static final class Page {
        String url;
        byte[] body;
        String charset;
    }

    static Page fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (VelsaVio url parser)");
        if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
        Page p = new Page();
        p.url = c.getURL().toString();
        Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(c.getContentType()));
        p.charset = cs.find() ? cs.group(1) : "UTF-8";
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0 && out.size() < 8 << 20; ) out.write(buf, 0, n);
            p.body = out.toByteArray();
        }
        return p;
    }

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PRICE = Pattern.compile("(?:₹|Rs\\.?|INR|\\$)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)");
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Fetches the page and reads its title, price and images; a page it can't fetch gets no answer. */
    private Object urlParser(String url) {
        Page page;
        try {
            page = fetch(url);
        } catch (IOException | RuntimeException e) {
            return null; // a page it can't read leaves the call unanswered, so the app offers to submit the link as it is
        }
        String html = new String(page.body, Charset.isSupported(page.charset) ? Charset.forName(page.charset) : StandardCharsets.UTF_8);
        Map<String, String> meta = new LinkedHashMap<>();
        Matcher m = META.matcher(html);
        while (m.find()) {
            Map<String, String> attrs = new LinkedHashMap<>();
            Matcher a = ATTR.matcher(m.group());
            while (a.find()) attrs.put(a.group(1).toLowerCase(), a.group(3) != null ? a.group(3) : a.group(4));
            String key = attrs.getOrDefault("property", attrs.getOrDefault("name", attrs.get("itemprop")));
            if (key != null && attrs.containsKey("content")) meta.putIfAbsent(key.toLowerCase(), unescape(attrs.get("content")));
        }
        Matcher t = TITLE.matcher(html);
        String title = meta.containsKey("og:title") ? meta.get("og:title") : t.find() ? unescape(t.group(1).trim()) : "";
        String price = meta.getOrDefault("og:price:amount", meta.getOrDefault("product:price:amount", meta.getOrDefault("price", "")));
        if (price.isEmpty()) {
            Matcher p = PRICE.matcher(html.replaceAll("<[^>]*>", " ").replace("&#8377;", "₹"));
            if (p.find()) price = p.group(1).replace(",", "");
        }
        Set<String> imgs = new LinkedHashSet<>();
        if (meta.containsKey("og:image")) imgs.add(absolute(page.url, meta.get("og:image")));
        Matcher i = IMG.matcher(html);
        while (i.find() && imgs.size() < 6) {
            String src = absolute(page.url, unescape(i.group(1)));
            if (src.startsWith("http")) imgs.add(src);
        }
        List<Object> tags = new ArrayList<>();
        String words = " " + title.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        synchronized (store) {
            for (String label : store.tagLabels.values()) if (words.contains(" " + label.toLowerCase() + " ")) tags.add(obj("TAG_LABEL", label));
        }
        return ok("result", obj("title", title, "price", price, "imgs", new ArrayList<>(imgs), "url", page.url, "tags", tags));
    }

    private static String absolute(String base, String src) {
        try {
            return new URL(new URL(base), src).toString();
        } catch (IOException e) {
            return src;
        }
    }

    private static String unescape(String s) {
        return s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&#8377;", "₹");
    }

    // ---------------------------------------------------------------------------------------------------- collections

    /** The collection a save names: user_collection_id, or a (new) user_collection_name; null for none; an error map. */
    private Object targetCollection(User me, Form f) {
        if (f.get("new_collection").equals("true")) {
            String name = f.get("user_collection_name").trim();
            if (name.isEmpty()) return err("Please name the collection");
            for (Collection c : store.collections.values()) if (c.ownerId == me.id && c.name.equalsIgnoreCase(name)) return c;
            return store.newCollection(me.id, name);
        }
        if (f.get("user_collection_id").trim().isEmpty()) return null;
        Collection c = store.collections.get(intOr(f.get("user_collection_id"), -1));
        return c == null || c.ownerId != me.id ? err("No such collection") : c;
    }

    private Object save(User me, Form f, boolean isFind) {
        if (me == null) return err("Please sign in to save");
        String key;
        if (isFind) {
            Find x = store.finds.get(intOr(f.get("sub_id"), -1));
            if (x == null) return err("No such find");
            key = "f" + x.id;
        } else {
            Quest q = quest(f);
            if (q == null || q.active.equals("D")) return err("No such quest");
            key = "q" + q.id;
        }
        Object target = targetCollection(me, f);
        if (target == null) return err("Please pick a collection");
        if (target instanceof Map) return target;
        List<String> items = ((Collection) target).items;
        if (!items.contains(key)) items.add(0, key);
        String count = String.valueOf(store.savers(key).size());
        return isFind ? ok("heartCount", count) : ok("NUMBER_OF_FOLLOWERS", count);
    }

    private Object unsave(User me, Form f, boolean isFind) {
        if (me == null) return err("Please sign in again");
        String key = isFind ? "f" + intOr(f.get("sub_id"), -1) : "q" + intOr(f.get("quest_id"), -1);
        if (isFind ? !store.finds.containsKey(intOr(f.get("sub_id"), -1)) : quest(f) == null) return err(isFind ? "No such find" : "No such quest");
        for (Collection c : store.collections.values()) if (c.ownerId == me.id) c.items.remove(key);
        String count = String.valueOf(store.savers(key).size());
        return isFind ? ok("heartCount", count) : ok("NUMBER_OF_FOLLOWERS", count);
    }

    private List<Collection> collectionsOf(int userId) {
        List<Collection> l = new ArrayList<>();
        for (Collection c : store.collections.values()) if (c.ownerId == userId) l.add(0, c);
        return l;
    }

    private Object saveFormCollections(User me) {
        if (me == null) return err("Please sign in again");
        List<Object> result = new ArrayList<>();
        for (Collection c : collectionsOf(me.id))
            result.add(obj("ID", String.valueOf(c.id), "COLLECTION_NAME", c.name, "IMAGE", c.items.isEmpty() ? "" : itemImage(c.items.get(0))));
        return ok("result", result);
    }

    /** Items of a profile's collection: a real id, "-1" = the quests it started, "-2" = the finds it added. */
    private List<String> itemKeys(int profileId, String collectionId) {
        List<String> keys = new ArrayList<>();
        if (collectionId.equals("-1")) {
            for (Quest q : store.quests.values()) if (q.ownerId == profileId && !q.active.equals("D")) keys.add(0, "q" + q.id);
        } else if (collectionId.equals("-2")) {
            for (Find x : store.finds.values()) if (x.userId == profileId) keys.add(0, "f" + x.id);
        } else {
            Collection c = store.collections.get(intOr(collectionId, -1));
            if (c == null) return null;
            keys.addAll(c.items);
        }
        return keys;
    }

    private Object profileCollections(Form f) {
        User u = store.users.get(intOr(f.get("profile_id"), -1));
        if (u == null) return err("No such user");
        List<Object> result = new ArrayList<>();
        result.add(collectionSummary(null, "Quests", itemKeys(u.id, "-1")));
        result.add(collectionSummary(null, "Finds", itemKeys(u.id, "-2")));
        for (Collection c : collectionsOf(u.id)) result.add(collectionSummary(c.id, c.name, c.items));
        return ok("result", result);
    }

    private Map<String, Object> collectionSummary(Integer id, String name, List<String> keys) {
        List<Object> covers = new ArrayList<>();
        for (String k : keys.subList(0, Math.min(3, keys.size()))) covers.add(obj("IMAGE", itemImage(k)));
        Map<String, Object> m = obj("COLLECTION_NAME", name, "COUNT", String.valueOf(keys.size()), "COVER_IMAGES", covers);
        if (id != null) m.put("ID", String.valueOf(id));
        return m;
    }

    private Object collectionItems(User me, Form f) {
        List<String> keys = itemKeys(intOr(f.get("profile_id"), -1), f.get("user_collection_id").trim());
        if (keys == null) return err("No such collection");
        List<Object> all = new ArrayList<>();
        for (String k : keys) all.add(item(k, me));
        return paged(all, f, "No more items");
    }

    private Object renameCollection(User me, Form f) {
        Collection c = store.collections.get(intOr(f.get("user_collection_id"), -1));
        String name = f.get("user_collection_name").trim();
        if (c == null || me == null || c.ownerId != me.id) return obj("status", "0", "m", "No such collection");
        if (name.isEmpty()) return obj("status", "0", "m", "Please enter a name");
        for (Collection o : collectionsOf(me.id))
            if (o != c && o.name.equalsIgnoreCase(name)) return obj("status", "0", "m", "You already have a collection named " + name);
        c.name = name;
        return ok();
    }

    private Object deleteCollection(User me, Form f) {
        Collection c = store.collections.get(intOr(f.get("user_collection_id"), -1));
        if (c == null || me == null || c.ownerId != me.id) return err("No such collection");
        if (!f.get("move_to").trim().isEmpty()) {
            Collection to = store.collections.get(intOr(f.get("move_to"), -1));
            if (to == null || to.ownerId != me.id || to == c) return err("No such collection to move to");
            for (int i = c.items.size() - 1; i >= 0; i--) if (!to.items.contains(c.items.get(i))) to.items.add(0, c.items.get(i));
        }
        store.collections.remove(c.id);
        return ok();
    }

    // ------------------------------------------------------------------------------------------------------- comments

    private Object getComments(User me, Form f) {
        Quest q = quest(f);
        if (q == null) return err("No such quest");
        List<Object> res = new ArrayList<>();
        for (Comment c : store.commentsOf(q)) res.add(comment(c));
        return ok("res", res);
    }

    private Object addComment(User me, Form f) {
        if (me == null) return err("Please sign in to comment");
        Quest q = quest(f);
        if (q == null) return err("No such quest");
        String text = f.get("comment").trim();
        if (text.isEmpty()) return err("Please write a comment");
        Comment c = store.newComment(q.id, me.id, text);
        Matcher m = Pattern.compile("\\[\\[@([^\\]]+)]]").matcher(text);
        while (m.find()) {
            User u = store.userByHandle(m.group(1));
            if (u != null) c.tagUserIds.put(u.handle, String.valueOf(u.id));
        }
        store.notify("comment", me.id, q.ownerId, q.id);
        List<Object> all = new ArrayList<>();
        for (Comment x : store.commentsOf(q)) all.add(comment(x));
        return ok("comments", all);
    }

    private Object deleteComment(User me, Form f) {
        Comment c = store.comments.get(intOr(f.get("comment_id"), -1));
        if (c == null) return err("No such comment");
        if (me == null || c.userId != me.id) return err("You can only delete your own comments");
        store.comments.remove(c.id);
        return ok();
    }

    // -------------------------------------------------------------------------------------------------- notifications

    /** "U": what others did to the user's quests/profile. "F": what the people the user follows did (not to the user). */
    private List<Notification> notifications(User me, String ntype) {
        List<Notification> l = new ArrayList<>();
        if (me == null) return l;
        for (Notification n : store.notifications) {
            if (n.actorId == me.id) continue;
            if (ntype.equals("U") ? n.recipientId == me.id : me.following.contains(n.actorId) && n.recipientId != me.id) l.add(0, n);
        }
        return l;
    }

    private boolean isRead(User me, Notification n) {
        return store.readNotifications.contains(me.id + ":" + n.id);
    }

    private Object getNotifications(User me, Form f) {
        if (me == null) return err("Please sign in again");
        String ntype = f.get("ntype").equals("F") ? "F" : "U";
        List<Object> data = new ArrayList<>();
        for (Notification n : notifications(me, ntype)) data.add(notification(me, n, ntype.equals("U")));
        return ok("result", obj("ntype", ntype, "notifications_data", data));
    }

    private Map<String, Object> notification(User me, Notification n, boolean aboutYou) {
        User actor = store.users.get(n.actorId), recipient = store.users.get(n.recipientId);
        Quest q = store.quests.get(n.questId);
        String who = "@" + actor.handle, whose = aboutYou ? "your quest" : recipient == null ? "a quest" : "@" + recipient.handle + "'s quest";
        Map<String, Object> link;
        String text, identifier, image = q != null ? q.image : store.photo(actor);
        switch (n.kind) {
            case "vote": text = who + " voted on " + whose; identifier = "QUEST_VOTE_" + n.questId; link = obj("type", "QUEST"); break;
            case "find": text = who + " added a find to " + whose; identifier = "SUBMISSION_ADDED_" + n.questId; link = obj("type", "SUBMISSION"); break;
            case "comment": text = who + " commented on " + whose; identifier = "QUEST_COMMENT_" + n.questId; link = obj("type", "QUEST_COMMENT"); break;
            case "quest": text = who + " started a quest"; identifier = "QUEST_" + n.questId; link = obj("type", "QUEST"); break;
            default: // follow
                text = who + " started following " + (aboutYou ? "you" : "@" + recipient.handle);
                identifier = "FOLLOW_USER_" + n.actorId;
                link = aboutYou ? obj("type", "MY_PROFILE_FOLLOWER", "user_id", String.valueOf(me.id))
                        : obj("type", "PROFILE", "user_id", String.valueOf(n.recipientId));
        }
        if (q != null) {
            link.put("quest_id", String.valueOf(q.id));
            link.put("is_yaynay", "6".equals(q.itemRelation) ? 1 : 0);
        }
        return obj("id", String.valueOf(n.id), "text", text, "status", isRead(me, n) ? "READ" : "NEW", "time_in_words", ago(n.created),
                "identifier", identifier, "linkdetails", link, "activity_image", obj("1", image));
    }

    private Object markRead(User me, Form f) {
        if (me == null) return err("Please sign in again");
        String id = f.get("notif_id").trim(), identifier = f.get("identifier").trim();
        for (String ntype : new String[]{"U", "F"})
            for (Notification n : notifications(me, ntype))
                if (id.equals("-1") || id.equals(String.valueOf(n.id))
                        || id.isEmpty() && identifier.equals(notification(me, n, ntype.equals("U")).get("identifier")))
                    store.readNotifications.add(me.id + ":" + n.id);
        return ok();
    }

    // -------------------------------------------------------------------------------------------------------- people

    private Object followUser(User me, Form f, boolean follow) {
        if (me == null) return err("Please sign in to follow");
        User u = store.userByHandle(f.get("handle").trim());
        if (u == null) return err("No such user");
        if (u == me) return err("You can't follow yourself");
        if (follow && me.following.add(u.id)) {
            u.followers.add(me.id);
            store.notify("follow", me.id, u.id, 0);
        } else if (!follow) {
            me.following.remove(u.id);
            u.followers.remove(me.id);
        }
        return ok("follower_count", u.followers.size(), "following_count", me.following.size());
    }

    private Object followList(User me, Form f, String route) {
        User u = store.users.get(intOr(f.get("profile_id"), -1));
        if (u == null) return err("No such user");
        List<Object> all = new ArrayList<>();
        for (int id : route.equals("followers") ? u.followers : u.following) {
            User x = store.users.get(id);
            Map<String, Object> m = obj("ID", String.valueOf(x.id), "HANDLE", x.handle, "FIRST_NAME", x.firstName, "LAST_NAME", x.lastName,
                    "PROFILE_PHOTO", photo(x));
            if (me != null && x != me) m.put("isfollowed_by_me", me.following.contains(x.id) ? 1 : 0);
            all.add(m);
        }
        Object page = paged(all, f, "No more people");
        if (page instanceof Map && "1".equals(((Map<?, ?>) page).get("status")))
            return ok("result", obj(route.equals("followers") ? "followers" : "friends_data", ((Map<?, ?>) page).get("result")));
        return page;
    }

    private String inviteCode(User u) {
        return u.handle.toUpperCase().replaceAll("[^A-Z0-9]", "") + u.id;
    }

    private Object profile(User me, Form f) {
        User u = store.users.get(intOr(f.get("profile_id"), -1));
        if (u == null) return err("No such user");
        Map<String, Object> data = obj("ID", String.valueOf(u.id), "HANDLE", u.handle, "FIRST_NAME", u.firstName, "LAST_NAME", u.lastName,
                "PROFILE_PHOTO", photo(u), "GENDER", u.gender, "BIO", u.bio, "WEBSITE", u.website);
        if (u == me) data.put("EMAIL", u.email);
        Map<String, Object> result = obj("user_data", data,
                "public_count", obj("follower_count", u.followers.size(), "following_count", u.following.size()),
                "invite_link", store.seed.get("site_link") + "invite-code/" + inviteCode(u),
                "isfollowing", me != null && me.following.contains(u.id) ? "1" : "0");
        if (u == me) result.put("invite_code", inviteCode(u));
        return ok("result", result);
    }

    private Object dpUpload(User me, Form f) {
        if (me == null) return err("Please sign in again");
        byte[] file = f.files.get("file");
        if (file == null || file.length == 0) return err("Please pick a photo");
        me.photo = store.saveImage("u" + me.id + "_" + System.nanoTime(), file);
        return ok("result", obj("PROFILE_PHOTO", photo(me)));
    }

    // -------------------------------------------------------------------------------------------------------- search

    private int questsWithTag(String label) {
        int n = 0;
        for (Quest q : liveQuests()) if (q.tags.values().stream().anyMatch(label::equalsIgnoreCase)) n++;
        return n;
    }

    private Object searchSuggester(Form f) {
        String t = f.get("text").trim().toLowerCase().replaceFirst("^@", "");
        List<Object> quests = new ArrayList<>(), collections = new ArrayList<>(), users = new ArrayList<>();
        if (!t.isEmpty()) {
            for (String label : store.tagLabels.values())
                if (label.toLowerCase().contains(t)) quests.add(obj("text", label, "count", String.valueOf(questsWithTag(label)), "tag", label));
            quests.sort(Comparator.comparing((Object o) -> -Integer.parseInt((String) ((Map<?, ?>) o).get("count"))));
            for (Map<String, Object> cat : seedList("categories"))
                for (Object o : (List<?>) cat.get("collections")) {
                    Map<?, ?> c = (Map<?, ?>) o;
                    String label = store.tagLabels.get(String.valueOf(c.get("TAG_ID")));
                    if (((String) c.get("TITLE")).toLowerCase().contains(t) || label.toLowerCase().contains(t))
                        collections.add(obj("text", c.get("TITLE"), "count", String.valueOf(questsWithTag(label)), "photo", c.get("IMAGE"), "tag", label));
                }
            for (User u : store.users.values()) {
                String name = (u.firstName + " " + u.lastName).trim();
                if (u.handle.toLowerCase().contains(t) || name.toLowerCase().contains(t))
                    users.add(obj("text", name, "count", u.handle, "photo", store.photo(u), "tag", String.valueOf(u.id)));
            }
        }
        return ok("result", obj("quest", quests.subList(0, Math.min(10, quests.size())), "collection", collections, "user", users));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> category(String idOrSlug) {
        for (Map<String, Object> c : seedList("categories"))
            if (idOrSlug.equals(c.get("ID")) || idOrSlug.equalsIgnoreCase((String) c.get("SLUG"))) return c;
        return null;
    }

    private Set<String> categoryTags(Map<String, Object> cat) {
        Set<String> tags = new LinkedHashSet<>();
        for (Object o : (List<?>) cat.get("collections")) tags.add(String.valueOf(((Map<?, ?>) o).get("TAG_ID")));
        return tags;
    }

    private Object searchResults(User me, Form f) {
        List<String> terms = split(f.get("tag"));
        String catKey = !f.get("cat_id").isEmpty() ? f.get("cat_id") : f.get("cat_slug");
        Map<String, Object> cat = catKey.isEmpty() ? null : category(catKey);
        if (cat == null && !f.get("cat_slug").isEmpty()) terms.add(f.get("cat_slug").replace('-', ' ')); // a collection's slug
        else if (!catKey.isEmpty() && cat == null) return err("No such category");
        if (terms.isEmpty() && cat == null) return err("Nothing to search for");
        if (range(f, Integer.MAX_VALUE)[0] == 0) for (String t : terms) store.searchCounts.merge(t.toLowerCase(), 1, Integer::sum);
        List<Object> all = new ArrayList<>();
        for (Quest q : liveQuests()) {
            boolean termOk = terms.isEmpty() || terms.stream().anyMatch(t -> q.tags.containsKey(t)
                    || q.tags.values().stream().anyMatch(t::equalsIgnoreCase) || q.description.toLowerCase().contains(t.toLowerCase()));
            boolean catOk = cat == null || q.tags.keySet().stream().anyMatch(categoryTags(cat)::contains);
            if (termOk && catOk) all.add(summary(q, me));
        }
        return paged(all, f, "No more items");
    }

    private Object trendingSearches(Form f) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(store.searchCounts.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        List<Object> all = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) all.add(obj("TAG_LABEL", e.getKey()));
        return paged(all, f, "No more searches");
    }

    private Object explore(User me, Form f) {
        Map<String, Object> cat = category(!f.get("cat_id").isEmpty() ? f.get("cat_id") : f.get("cat_slug"));
        if (cat == null) return err("No such category");
        int page = intOr(f.get("page"), 0);
        Set<String> tags = categoryTags(cat);
        List<Object> all = new ArrayList<>();
        for (Quest q : liveQuests()) if (q.tags.keySet().stream().anyMatch(tags::contains)) all.add(summary(q, me));
        List<Object> quests = all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), page * PAGE + PAGE));
        if (quests.isEmpty() && page > 0) return err("No more quests");
        List<Object> strip = new ArrayList<>();
        if (page == 0)
            for (Object o : (List<?>) cat.get("collections")) {
                Map<?, ?> c = (Map<?, ?>) o;
                strip.add(obj("TITLE", c.get("TITLE"), "IMAGE", c.get("IMAGE"), "TAG_ID", String.valueOf(c.get("TAG_ID")),
                        "TAG_LABELS", store.tagLabels.get(String.valueOf(c.get("TAG_ID")))));
            }
        return ok("result", obj("TITLE", cat.get("TITLE"), "quests", new ArrayList<>(quests), "allcollections", strip));
    }

    // ----------------------------------------------------------------------------------------------- videos, contests

    private Map<String, Object> video(String id) {
        for (Map<String, Object> v : seedList("videos")) if (v.get("VIDEO_ID").equals(id)) return v;
        return null;
    }

    private Object videos(Form f) {
        int limit = intOr(f.get("limit"), 30);
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> v : seedList("videos").subList(0, Math.min(limit, seedList("videos").size())))
            groups.computeIfAbsent((String) v.get("GROUP"), g -> new ArrayList<>()).add(obj("VIDEO_ID", v.get("VIDEO_ID"), "TITLE", v.get("TITLE"),
                    "YOUTUBE_ID", v.get("YOUTUBE_ID"), "PLACEHOLDER_IMAGE", v.get("PLACEHOLDER_IMAGE"),
                    "PRODUCT_COUNT", String.valueOf(((List<?>) v.get("products")).size())));
        List<Object> result = new ArrayList<>();
        groups.forEach((title, list) -> result.add(obj("TITLE", title, "VIDEOS", list)));
        return ok("result", result);
    }

    private Object videoProducts(Form f) {
        Map<String, Object> v = video(f.get("video_id").trim());
        if (v == null) return err("No such video");
        List<Object> products = new ArrayList<>((List<?>) v.get("products"));
        products.sort(Comparator.comparingInt(p -> intOr(String.valueOf(((Map<?, ?>) p).get("VIDEO_TIME")), 0)));
        return ok("result", products.subList(0, Math.min(intOr(f.get("limit"), 30), products.size())));
    }

    private Object contests() {
        String today = LocalDate.now().toString();
        List<Object> live = new ArrayList<>(), past = new ArrayList<>();
        for (Map<String, Object> c : seedList("contests"))
            (((String) c.get("ENDS")).compareTo(today) >= 0 ? live : past).add(obj("TITLE", c.get("TITLE"), "SLUG", c.get("SLUG"), "IMAGE", c.get("IMAGE")));
        List<Object> result = new ArrayList<>();
        if (!live.isEmpty()) result.add(obj("LABEL", "Live contests", "CONTESTS", live));
        if (!past.isEmpty()) result.add(obj("LABEL", "Past contests", "CONTESTS", past));
        return ok("result", result);
    }
}
