package com.garlator.hdbid.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The backend replacement's state: seeded users, tokens and SMS codes; each area keeps its own beside it. */
public class State {

    /** A user as /user/query sends it. */
    public static class User {
        public String uuid;
        public String userName;
        public String idNo;
        public String phone;
        public Integer authStatus;
        public Integer mailStatus;
        public String mailAddress;
    }

    public static final SecureRandom RANDOM = new SecureRandom();

    /** The whole seed file, for the areas' own seeded parts. */
    public final JsonObject seed;
    public final List<User> users = new ArrayList<>();
    /** token → phone */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** phone + "|" + type → the last SMS code sent */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** The server's own URL once started, for links it hands out. */
    public volatile String baseUrl = "";

    State(JsonObject seed) {
        this.seed = seed;
        seed.getAsJsonArray("users").forEach(e -> users.add(StubServer.GSON.fromJson(e, User.class)));
    }

    static State seeded() {
        try (InputStreamReader in = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(in).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    public synchronized User user(String phone) {
        for (User u : users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** The seeded user of that phone, or a new one who isn't verified yet. */
    public synchronized User userOrNew(String phone) {
        User u = user(phone);
        if (u == null) {
            u = new User();
            u.uuid = UUID.randomUUID().toString().replace("-", "");
            u.userName = "";
            u.idNo = "";
            u.phone = phone;
            u.authStatus = 0;
            u.mailStatus = 0;
            u.mailAddress = "";
            users.add(u);
        }
        return u;
    }

    public User userByToken(String token) {
        String phone = token == null ? null : tokens.get(token);
        return phone == null ? null : user(phone);
    }

    public String newToken(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return token;
    }

    /** A random code of n digits. */
    public static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
