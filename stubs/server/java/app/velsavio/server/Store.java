// Stands in for the VelsaVio backend (part of its small replacement in stubs/server): the in-memory state
// (users, quests, finds, collections, comments, notifications, stored images) and the admins' seed catalogue.
package app.velsavio.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public final class Store {

    public static final class User {
        public final int id;
        public String email, handle, password, accountType = "email", sid = "", gcm = "";
        public String firstName = "", lastName = "", gender = "", bio = "", website = "", photo;
        public final Set<String> tags = new LinkedHashSet<>(), genderTags = new LinkedHashSet<>();
        public boolean feedExists;
        public final Set<Integer> followers = new LinkedHashSet<>(), following = new LinkedHashSet<>();

        User(int id) { this.id = id; }
    }

    public static final class Quest {
        public final int id, ownerId;
        public String description, title, itemRelation, gender, image, width, height, active = "Y", srcQid = "";
        public int views;
        public final long created = System.currentTimeMillis();
        public final Map<String, String> tags = new LinkedHashMap<>();   // tag id -> label
        public final Map<Integer, Integer> votes = new LinkedHashMap<>(); // user id -> 1 yay / 2 nay

        Quest(int id, int ownerId) { this.id = id; this.ownerId = ownerId; }
    }

    public static final class Find {
        public final int id, questId, userId;
        public String title, price, url, image, width, height, store;
        public final List<String> tags = new ArrayList<>();
        public final long created = System.currentTimeMillis();

        Find(int id, int questId, int userId) { this.id = id; this.questId = questId; this.userId = userId; }
    }

    public static final class Collection {
        public final int id, ownerId;
        public String name;
        public final List<String> items = new ArrayList<>(); // "q<id>" / "f<id>", newest first

        Collection(int id, int ownerId, String name) { this.id = id; this.ownerId = ownerId; this.name = name; }
    }

    public static final class Comment {
        public final int id, questId, userId;
        public final String text;
        public final Map<String, String> tagUserIds = new LinkedHashMap<>(); // mentioned handle -> user id
        public final long created = System.currentTimeMillis();

        Comment(int id, int questId, int userId, String text) { this.id = id; this.questId = questId; this.userId = userId; this.text = text; }
    }

    /** One thing someone did: kind "vote", "find", "comment", "follow" or "quest". Told to the recipient (U) and to the actor's followers (F). */
    public static final class Notification {
        public final int id, actorId, recipientId, questId;
        public final String kind;
        public final long created = System.currentTimeMillis();

        Notification(int id, String kind, int actorId, int recipientId, int questId) {
            this.id = id; this.kind = kind; this.actorId = actorId; this.recipientId = recipientId; this.questId = questId;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Quest> quests = new LinkedHashMap<>();
    public final Map<Integer, Find> finds = new LinkedHashMap<>();
    public final Map<Integer, Collection> collections = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    final Set<String> readNotifications = new HashSet<>();               // "<user id>:<notification id>"
    final Map<String, byte[]> images = new HashMap<>();                  // served at img/<name>.jpg
    final Map<String, String> tagLabels = new LinkedHashMap<>();         // tag id -> label (seed, then new ones)
    final Map<String, String> genderTags = new LinkedHashMap<>();        // "299" -> "Women", "309" -> "Men"
    final Map<String, Integer> searchCounts = new LinkedHashMap<>();     // trending searches
    final Map<String, List<String>> pageSnapshots = new HashMap<>();     // "<user>/<route>" -> card keys of page 0's list
    final Map<String, Object> seed;
    final String base;
    private int nextUser = 1, nextQuest = 1, nextFind = 1, nextCollection = 1, nextComment = 1, nextNotification = 1, nextTag;

    @SuppressWarnings("unchecked")
    Store(String base, Path seedFile) throws IOException {
        this.base = base;
        seed = (Map<String, Object>) resolveImages(Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        ((Map<String, Object>) seed.get("tags")).forEach((k, v) -> tagLabels.put(k, (String) v));
        ((Map<String, Object>) seed.get("gender_tags")).forEach((k, v) -> genderTags.put(k, (String) v));
        for (Object t : (List<Object>) seed.get("trending_searches")) searchCounts.put(((String) t).toLowerCase(), 0);
        nextTag = tagLabels.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1;
        images.put("avatar", blankJpeg());
    }

    static Path seedPath() {
        String p = System.getProperty("velsavio.seed");
        return Paths.get(p != null ? p : "stubs/server/seed.json");
    }

    /** Seed strings "/img/x.jpg" become served URLs, with a blank placeholder image behind them. */
    @SuppressWarnings("unchecked")
    private Object resolveImages(Object v) {
        if (v instanceof String && ((String) v).startsWith("/img/")) {
            String name = ((String) v).substring(5).replaceAll("\\.jpg$", "");
            images.put(name, blankJpeg());
            return imageUrl(name);
        }
        if (v instanceof Map) ((Map<String, Object>) v).replaceAll((k, x) -> resolveImages(x));
        if (v instanceof List) ((List<Object>) v).replaceAll(this::resolveImages);
        return v;
    }

    static byte[] blankJpeg() {
        try {
            BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 60; x++) for (int y = 0; y < 60; y++) img.setRGB(x, y, 0xEEEEEE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an image's size, or null when the bytes are no image ImageIO knows. */
    static int[] imageSize(byte[] bytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    String imageUrl(String name) { return base + "img/" + name + ".jpg"; }

    String saveImage(String name, byte[] bytes) {
        images.put(name, bytes);
        return imageUrl(name);
    }

    String photo(User u) { return u.photo != null ? u.photo : imageUrl("avatar"); }

    User newUser() {
        User u = new User(nextUser++);
        users.put(u.id, u);
        return u;
    }

    Quest newQuest(int ownerId) {
        Quest q = new Quest(nextQuest++, ownerId);
        quests.put(q.id, q);
        return q;
    }

    Find newFind(int questId, int userId) {
        Find f = new Find(nextFind++, questId, userId);
        finds.put(f.id, f);
        return f;
    }

    Collection newCollection(int ownerId, String name) {
        Collection c = new Collection(nextCollection++, ownerId, name);
        collections.put(c.id, c);
        return c;
    }

    Comment newComment(int questId, int userId, String text) {
        Comment c = new Comment(nextComment++, questId, userId, text);
        comments.put(c.id, c);
        return c;
    }

    void notify(String kind, int actorId, int recipientId, int questId) {
        notifications.add(new Notification(nextNotification++, kind, actorId, recipientId, questId));
    }

    /** The id of a tag label (case-insensitive), a new one when the label is unknown. */
    String tagId(String label) {
        for (Map.Entry<String, String> e : tagLabels.entrySet()) if (e.getValue().equalsIgnoreCase(label)) return e.getKey();
        String id = String.valueOf(nextTag++);
        tagLabels.put(id, label);
        return id;
    }

    User userByHandle(String handle) {
        for (User u : users.values()) if (u.handle != null && u.handle.equalsIgnoreCase(handle)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** Users who hold the item ("q<id>" / "f<id>") in one of their collections. */
    Set<Integer> savers(String item) {
        Set<Integer> s = new HashSet<>();
        for (Collection c : collections.values()) if (c.items.contains(item)) s.add(c.ownerId);
        return s;
    }

    List<Find> findsOf(Quest q) {
        List<Find> l = new ArrayList<>();
        for (Find f : finds.values()) if (f.questId == q.id) l.add(0, f);
        return l;
    }

    List<Comment> commentsOf(Quest q) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values()) if (c.questId == q.id) l.add(0, c);
        return l;
    }
}
