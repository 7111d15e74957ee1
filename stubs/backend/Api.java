/*
 * Stand-in for the app's backend (part of Backend): what each endpoint path the app posts to
 * ("/ctrl/name.do" under the API address) does to the Store and what it answers, in the shapes the
 * app's callers parse: "dataList", an object under the entity's name, "isSuccess" / "errorCode",
 * "token", "serialNo", "date". Most endpoints are rows of one table (a list, one entity, insert,
 * update or delete on a kind, filtered by the request's keys); the others are rules written out below.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import static backend.Store.field;
import static backend.Store.number;
import static backend.Store.same;
import static backend.Store.text;
import static backend.Store.time;
import static backend.Store.where;

/**
 * Answers each request by table lookup: the constructor fills rules once through table(), knows()
 * tells whether a path has a rule, and answer() parses the body (a blank body or one that is not a
 * JSON object gives an empty request), runs the rule and writes the reply with nulls kept, so a
 * path must pass knows() first. Rules read and change the entities held by the Store. One-time
 * codes and pending new accounts live in this object's maps, and tokens are "token" entities in
 * the Store. A login must send the code last sent to that address, which login removes once it
 * matches.
 */
final class Api {

    private final Store store;
    private final String base;
    private final PrintStream out;
    private final Map<String, Function<JsonObject, JsonObject>> rules = new LinkedHashMap<>();
    /** e-mail address -> the one-time code last sent to it. */
    private final Map<String, String> codes = new HashMap<>();
    /** e-mail address -> the account a new user sent with the code request. */
    private final Map<String, JsonObject> newcomers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson json = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** base: the stand-in's own address, for the links it hands out; out: where its operator reads codes and pushes. */
    Api(Store store, String base, PrintStream out) {
        this.store = store;
        this.base = base;
        this.out = out;
        table();
    }

    boolean knows(String path) {
        return rules.containsKey(path);
    }

    /** Backend calls it holding this Api's lock, the one it also takes to read and add entities. */
    String answer(String path, String body) {
        JsonElement parsed = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
        JsonObject request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        return json.toJson(rules.get(path).apply(request));
    }

    private void table() {
        // account and login
        one("/account/getAccountByIdentification.do", "account", "account", "identification");
        one("/account/getAccountBySerialNo.do", "account", "account", "serialNo");
        update("/account/updateAccount.do", "account", "account");
        rules.put("/account/insertAccount.do", this::insertAccount);
        rules.put("/account/loginByEmail.do", this::sendLoginCode);
        rules.put("/account/getAccountByIdentificationAndPassword.do", this::login);
        rules.put("/account/checkAccountByEmail.do", this::sendBindingCode);
        rules.put("/account/renewAccessToken.do", this::renewToken);
        rules.put("/account/getAccountListInSerialNo.do", r -> dataList(among("account", "serialNo", r.get("serialNoList"))));
        rules.put("/account/getNowDateInGMT.do", r -> reply("date", new JsonPrimitive(now())));
        rules.put("/accountImage/updateAccountImage.do", this::updateAccountImage);

        // configuration
        rules.put("/codeMapping/getCodeMappingListByCategoryList.do", r -> dataList(among("codeMapping", "category", r.get("categoryList"))));
        one("/codeMapping/getCodeMappingByCategroyAndCode.do", "codeMapping", "codeMapping", "category", "code");

        // missions
        rules.put("/mission/getMissionListByHolderSerialNo.do", r -> dataList(counted(matching("mission", r, "holderSerialNo"))));
        one("/mission/getMissionByMissionNo.do", "mission", "mission", "missionNo");
        // ended ones too: the lists sort them by the server time (new missions / past missions)
        rules.put("/mission/getAllActiveMissionForWalkii.do",
                r -> dataList(counted(filter(store.all("mission"), m -> !same(m.get("active"), new JsonPrimitive(false))))));
        rules.put("/mission/getPublicMissionList.do", r -> dataList(counted(active(true))));
        rules.put("/mission/getMissionListByMissionNameForWalkii.do", r -> dataList(counted(named(active(true), "missionName", "missionName", r))));
        rules.put("/mission/getAllInvolveMissionWithInfoByAccountSerialNo.do", r -> dataList(myMissions(r, null)));
        rules.put("/mission/getMissionWithInfoListByAccountSerialNoAndMissionNoList.do", r -> dataList(myMissions(r, r.get("missionNoList"))));
        list("/missionDetail/getMissionDetailListByMissionNo.do", "missionDetail", "missionNo");
        one("/missionDetail/getMissionDetailByMissionNoAndCategroy.do", "missionDetail", "missionDetail", "missionNo", "category");
        rules.put("/missionForum/getMissionForumListByMissionNo.do", r -> dataList(withNames(matching("missionForum", r, "missionNo"))));
        insert("/missionForum/insertMissionForum.do", "missionForum", "missionForum");

        // taking part in a mission and its progress
        one("/missionInfo/getMissionInfoById.do", "missionInfo", "missionInfo", "missionNo", "accountSerialNo");
        // none matching answers null (the team change reads that as "no such team")
        listOrNull("/missionInfo/getMissionInfoListByMissionNo.do", "missionInfo", "missionNo", "groupNo?");
        list("/missionInfo/getMissionInfoListByMissionNoAndType.do", "missionInfo", "missionNo");
        rules.put("/missionInfo/insertMissionInfo.do", this::join);
        rules.put("/missionInfo/updateMissionInfoForWalkii.do", this::credit);
        rules.put("/missionInfoDetail/insertMissionInfoDetail.do", r -> reply("isSuccess", record(r.getAsJsonObject("missionInfoDetail")) != null));
        rules.put("/missionInfo/updateMissionInfoGroupByAccountSerialNoAndMissionNo.do", this::changeGroup);
        rules.put("/missionInfo/getMissionInfoSummaryGroupByGroupNo.do", this::groupSummary);
        rules.put("/missionInfo/getRankedMissionInfoByMissionNoAndNumber.do", this::ranking);
        rules.put("/missionInfo/getSelfRankByMissionNoAndAccountSerialNo.do", this::selfRank);
        rules.put("/missionInfo/getFriendsMissionInfoListByAccountSerialNoAndMissionNo.do", this::friendsProgress);
        list("/missionInfoDetail/getMissionInfoDetailListByAccountSerialNoAndMissionNo.do", "missionInfoDetail", "accountSerialNo", "missionNo");
        rules.put("/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do",
                r -> reply("missionInfoDetail", store.latest("missionInfoDetail", keys(r, "accountSerialNo", "missionNo"), "finishTime")));
        rules.put("/runningInfo/insertRunningInfoWithMissionCheck.do", this::run);
        rules.put("/dtgWalk/saveOrUpdateDtgWalkBatch.do", r -> reply("isSuccess", upsertAll("dtgWalk", r.getAsJsonArray("dtgWalkList"))));
        rules.put("/inbodyData/syncInBodyDataByAccountSerialNo.do", this::syncInBody);

        // teams
        // a mission without teams answers null (the join screen reads that as "no team to choose")
        listOrNull("/groupInfo/getGroupInfoListByMissionNo.do", "groupInfo", "missionNo");
        one("/groupInfo/getGroupInfoByMissionNoAndGroupNo.do", "groupInfo", "groupInfo", "missionNo", "groupNo");
        insert("/groupInfo/insertGroupInfo.do", "groupInfo", "groupInfo");
        update("/groupInfo/updateGroupInfo.do", "groupInfo", "groupInfo");

        // daily walking
        rules.put("/walkingInfo/getLastWalkingInfoByIdentification.do",
                r -> reply("walkingInfo", store.latest("walkingInfo", keys(r, "identification"), "times")));
        rules.put("/walkingInfo/getWalkingInfoListByIdentification.do",
                r -> dataList(sorted(matching("walkingInfo", r, "identification"), "times")));
        insert("/walkingInfo/insertWalkingInfo.do", "walkingInfo", "walkingInfo");
        update("/walkingInfo/updateWalkingInfo.do", "walkingInfo", "walkingInfo");
        rules.put("/walkingInfoDetail/insertWalkingInfoDetailBatch.do",
                r -> reply("isSuccess", upsertAll("walkingInfoDetail", r.getAsJsonArray("walkingInfoDetailList"))));
        rules.put("/walkingInfoDetail/getWalkingInfoDetailListByAccountSerialNo.do", this::walkingDetails);

        // photo posts, likes and comments
        rules.put("/achievements/insertAchievements.do", this::post);
        update("/achievements/updateAchievements.do", "achievements", "achievements");
        list("/achievements/getAchievementsByAccountSerialNoAndMissionNo.do", "achievements", "accountSerialNo", "missionNo");
        rules.put("/achievements/getAchievementsByMissionNo.do", this::missionPosts);
        rules.put("/achievements/getRevokeAchievementsByMissionNo.do",
                r -> dataList(filter(matching("achievements", r, "accountSerialNo", "missionNo"), a -> same(a.get("authority"), new JsonPrimitive(false)))));
        rules.put("/achievements/getAchievementsByAchievementsId.do", this::postWithLike);
        rules.put("/achievements/likeAchievements.do", this::like);
        rules.put("/achievementForum/getAchievementForumListByAchievementNo.do",
                r -> dataList(withNames(matching("achievementForum", r, "achievementNo"))));
        rules.put("/achievementForum/getAchievementForumCountByAchievementNo.do",
                r -> reply("result", new JsonPrimitive(matching("achievementForum", r, "achievementNo").size())));
        insert("/achievementForum/insertAchievementForum.do", "achievementForum", "achievementForum");

        // enterprises (vendors) and membership
        one("/vendor/getVendorByVendorNo.do", "vendor", "vendor", "vendorNo");
        update("/vendor/updateVendor.do", "vendor", "vendor");
        rules.put("/vendor/getVendorListByVendorName.do", r -> dataList(named(store.all("vendor"), "vendorName", "name", r)));
        rules.put("/vendor/getAllInvolveVendorByAccountSerialNo.do", this::myVendors);
        one("/vendorship/getVendorshipByVendorNoAndAccountSerialNo.do", "vendorship", "vendorship", "vendorNo", "accountSerialNo");
        insert("/vendorship/insertVendorship.do", "vendorship", "vendorship");
        update("/vendorship/updateVendorship.do", "vendorship", "vendorship");
        rules.put("/vendorship/insertVendorshipWithMappingNo.do", this::enrol);
        rules.put("/vendorship/getMappingNoByVendorNoAndAccountSerialNo.do", r -> {
            JsonObject m = store.first("vendorMapping", keys(r, "vendorNo", "accountSerialNo"));
            return reply("mappingNo", m == null ? JsonNull.INSTANCE : m.get("mappingNo"));
        });
        list("/vendorWebsite/getVendorWebsiteByVendorNoAndType.do", "vendorWebsite", "vendorNo", "type");
        rules.put("/vendorWebsite/getVendorWebsiteByVendorNoAndAccouSerialNo.do", r -> {
            JsonObject reply = reply("tokenCheck", new JsonPrimitive(holder(r) != null));
            reply.add("dataList", array(matching("vendorWebsite", r, "vendorNo")));
            return reply;
        });

        // profile: friends, medals, coupons, products, news, notifications, Garmin
        rules.put("/friendList/getAccountListBySerialNo.do", this::follows);
        rules.put("/friendList/getFriendListBySerialNoAndFriendSerialNo.do", r -> {
            JsonObject f = store.first("friendList", keys(r, "serialNo", "friendSerialNo"));
            if (f == null) f = store.first("friendList", where("serialNo", arg(r, "friendSerialNo"), "friendSerialNo", arg(r, "serialNo")));
            return reply("friendList", f);
        });
        insert("/friendList/insertFriendList.do", "friendList", "friendList");
        update("/friendList/updateFriendList.do", "friendList", "friendList");
        delete("/friendList/deleteFriendList.do", "friendList", "friendList");
        list("/medal/getMedalsByAccountSerialNo.do", "medal", "accountSerialNo");
        list("/coupon/getCouponListByAccountSerialNo.do", "coupon", "accountSerialNo");
        one("/coupon/getCouponByAccountSerialNoAndProductNo.do", "coupon", "coupon", "accountSerialNo", "productNo");
        update("/coupon/updateCoupon.do", "coupon", "coupon");
        list("/product/getProductListByMissionNo.do", "product", "missionNo");
        rules.put("/product/checkProductLimit.do", this::redeem);
        rules.put("/news/getAllNews.do", r -> dataList(store.all("news")));
        rules.put("/news/updateNewsViewCountBySerailNo.do", r -> {
            JsonObject news = store.first("news", keys(r, "serialNo"));
            if (news != null) news.addProperty("viewCount", Math.round(number(news.get("viewCount")) + 1));
            return reply("isSuccess", news != null);
        });
        rules.put("/notification/sendNotification.do", this::push);
        rules.put("/notificationCenter/getNotificationCenterListByAccountSerialNo.do",
                r -> dataList(sorted(matching("notification", r, "accountSerialNo"), "times")));
        rules.put("/garminConnect/getGCAuthUrl.do",
                r -> reply("url", new JsonPrimitive(base + "/garmin/auth?accountSerialNo=" + text(arg(r, "accountSerialNo")))));
        list("/garminConnect/getGarminConnectListByAccountSerialNo.do", "garminConnect", "accountSerialNo");
        update("/garminConnect/updateGarminConnect.do", "garminConnect", "garminConnect");
        rules.put("/garminConnect/getGarminConnectStepsListByAccountSerialNo.do",
                r -> dataList(sorted(matching("garminSteps", r, "accountSerialNo"), "times")));
        rules.put("/garminConnect/getGarminConnectStepsByAccountSerialNo.do",
                r -> reply("garminConnect", store.latest("garminSteps", keys(r, "accountSerialNo"), "times")));
    }

    // ---- table rows

    /** keys: the request's values the entities must equal; a key ending in '?' counts only when the request has it. */
    private void list(String path, String kind, String... keys) {
        rules.put(path, r -> dataList(matching(kind, r, keys)));
    }

    /** As list(), but a list with no match answers a null dataList. */
    private void listOrNull(String path, String kind, String... keys) {
        rules.put(path, r -> {
            List<JsonObject> found = matching(kind, r, keys);
            return reply("dataList", found.isEmpty() ? null : array(found));
        });
    }

    private void one(String path, String kind, String name, String... keys) {
        rules.put(path, r -> reply(name, store.first(kind, keys(r, keys))));
    }

    private void insert(String path, String kind, String name) {
        rules.put(path, r -> reply("isSuccess", r.get(name) instanceof JsonObject && store.insert(kind, r.getAsJsonObject(name)) != null));
    }

    private void update(String path, String kind, String name) {
        rules.put(path, r -> reply("isSuccess", r.get(name) instanceof JsonObject && store.update(kind, r.getAsJsonObject(name))));
    }

    private void delete(String path, String kind, String name) {
        rules.put(path, r -> reply("isSuccess", r.get(name) instanceof JsonObject && store.delete(kind, r.getAsJsonObject(name))));
    }

    // ---- account and login

    private JsonObject insertAccount(JsonObject r) {
        JsonObject account = r.get("account") instanceof JsonObject ? r.getAsJsonObject("account") : new JsonObject();
        account.remove("serialNo");
        JsonObject stored = store.insert("account", account);
        JsonObject reply = reply("isSuccess", true);
        reply.add("serialNo", stored.get("serialNo"));
        reply.addProperty("token", issueToken(stored));
        return reply;
    }

    /** The mail the real backend sends: the code goes to the operator's console instead. */
    private JsonObject sendLoginCode(JsonObject r) {
        String email = text(r.get("email")).trim();
        if (!email.contains("@")) return reply("isSuccess", false);
        if (store.first("account", where("identification", email)) == null && r.get("account") instanceof JsonObject) {
            newcomers.put(email, r.getAsJsonObject("account").deepCopy());
        }
        sendCode(email, "login");
        return reply("isSuccess", true);
    }

    private JsonObject login(JsonObject r) {
        String email = text(r.get("identification")).trim();
        String code = codes.get(email);
        if (code == null || !code.equals(text(r.get("password")).trim())) return reply("isSuccess", false);
        codes.remove(email);
        JsonObject account = store.first("account", where("identification", email));
        if (account == null) {
            JsonObject fresh = newcomers.getOrDefault(email, new JsonObject());
            fresh.remove("serialNo");
            fresh.addProperty("identification", email);
            account = store.insert("account", fresh);
            newcomers.remove(email);
        }
        JsonObject reply = reply("isSuccess", true);
        reply.addProperty("token", issueToken(account));
        reply.add("account", account);
        return reply;
    }

    /**
     * Binding an e-mail address to an account: the code goes to the operator's console, and the
     * account comes back with the code in "password", which the settings screen compares itself.
     */
    private JsonObject sendBindingCode(JsonObject r) {
        JsonObject account = r.get("account") instanceof JsonObject ? r.getAsJsonObject("account").deepCopy() : new JsonObject();
        String email = text(account.get("identification")).trim();
        if (!email.contains("@")) return reply("result", JsonNull.INSTANCE);
        account.addProperty("password", sendCode(email, "binding"));
        return reply("result", account);
    }

    private String sendCode(String email, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        out.println("[backend] " + purpose + " code for " + email + ": " + code);
        return code;
    }

    private JsonObject renewToken(JsonObject r) {
        JsonObject account = holder(r);
        if (account == null || !same(account.get("serialNo"), arg(r, "accountSerialNo"))) return reply("isSuccess", false);
        store.all("token").removeIf(t -> same(t.get("token"), r.get("token")));
        JsonObject reply = reply("isSuccess", true);
        reply.addProperty("token", issueToken(account));
        return reply;
    }

    private String issueToken(JsonObject account) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        JsonObject t = new JsonObject();
        t.addProperty("token", token.toString());
        t.add("accountSerialNo", account.get("serialNo"));
        store.all("token").add(t);
        return token.toString();
    }

    /** The account the request's token was issued to, or null. */
    private JsonObject holder(JsonObject r) {
        JsonObject t = store.first("token", where("token", r.has("token") ? r.get("token") : JsonNull.INSTANCE));
        return t == null ? null : store.first("account", where("serialNo", t.get("accountSerialNo")));
    }

    private JsonObject updateAccountImage(JsonObject r) {
        JsonObject image = r.get("accountImage") instanceof JsonObject ? r.getAsJsonObject("accountImage") : new JsonObject();
        JsonObject account = store.first("account", where("serialNo", field(image, "identification")));
        if (account == null) return reply("isSuccess", false);
        account.add("image", field(image, "image"));
        return reply("isSuccess", true);
    }

    // ---- missions

    /** Missions not yet ended (and, for the public list, open to search). */
    private List<JsonObject> active(boolean publicOnly) {
        String now = now();
        return filter(store.all("mission"), m -> !same(m.get("active"), new JsonPrimitive(false))
                && (time(m.get("endDate")).isEmpty() || time(m.get("endDate")).compareTo(now) >= 0)
                && (!publicOnly || same(m.get("search"), new JsonPrimitive(true))));
    }

    /** The missions, each with the count of accounts that joined it. */
    private List<JsonObject> counted(List<JsonObject> missions) {
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject m : missions) {
            JsonObject c = m.deepCopy();
            c.addProperty("count", joined(m.get("missionNo")));
            shown.add(c);
        }
        return shown;
    }

    /** The number of accounts that joined the mission. */
    private int joined(JsonElement missionNo) {
        return store.find("missionInfo", where("missionNo", missionNo)).size();
    }

    /** The request's account's missions, each merged with its own progress (the app's MyMissionInfo). */
    private List<JsonObject> myMissions(JsonObject r, JsonElement missionNos) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject info : store.find("missionInfo", keys(r, "accountSerialNo"))) {
            JsonElement no = field(info, "missionNo");
            if (missionNos != null && !contains(missionNos, no)) continue;
            JsonObject mission = store.first("mission", where("missionNo", no));
            if (mission == null) continue;
            JsonObject merged = mission.deepCopy();
            for (String f : new String[] {"status", "distance", "duration", "calories", "stage", "score", "groupNo", "registrationDate"}) {
                merged.add(f, field(info, f));
            }
            merged.addProperty("count", joined(no));
            mine.add(merged);
        }
        return mine;
    }

    private JsonObject join(JsonObject r) {
        JsonObject info = r.get("missionInfo") instanceof JsonObject ? r.getAsJsonObject("missionInfo").deepCopy() : null;
        if (info == null || store.first("mission", where("missionNo", field(info, "missionNo"))) == null) return reply("isSuccess", false);
        if (!info.has("registrationDate")) info.addProperty("registrationDate", now());
        return reply("isSuccess", store.insert("missionInfo", info) != null);
    }

    /**
     * One record of progress in a mission (steps of a day, a run, a check-in, a redemption...):
     * sequenceNo 0 adds a record, an existing one is rewritten; the account's totals in the mission
     * become the sums of its records, and its stage the number of days they fall on. Answers the
     * account's progress in the mission, or null, refused, when the account has not joined it.
     */
    private JsonObject record(JsonObject detail) {
        if (detail == null) return null;
        Map<String, JsonElement> who = where("missionNo", field(detail, "missionNo"), "accountSerialNo", field(detail, "accountSerialNo"));
        JsonObject info = store.first("missionInfo", who);
        if (info == null) return null;
        if (number(field(detail, "sequenceNo")) == 0 || !store.update("missionInfoDetail", detail)) {
            store.insert("missionInfoDetail", detail);
        }
        double distance = 0, duration = 0, calories = 0;
        String last = "";
        Set<String> days = new HashSet<>();
        for (JsonObject d : store.find("missionInfoDetail", who)) {
            days.add(time(d.get("finishTime")).split(" ")[0]);
            distance += number(d.get("distance"));
            duration += number(d.get("duration"));
            calories += number(d.get("calories"));
            if (time(d.get("finishTime")).compareTo(last) > 0) last = time(d.get("finishTime"));
        }
        info.addProperty("distance", Math.round(distance));
        info.addProperty("duration", Math.round(duration));
        info.addProperty("calories", Math.round(calories));
        info.addProperty("stage", days.size());
        if (!last.isEmpty()) info.addProperty("finishTime", last);
        return info;
    }

    /** A day's detail counted in the mission; the answer carries the mission's new totals. */
    private JsonObject credit(JsonObject r) {
        JsonObject detail = r.getAsJsonObject("missionInfoDetail");
        JsonObject info = record(detail);
        JsonObject reply = reply("isSuccess", info != null);
        if (detail != null) reply.add("missionInfo", info);
        return reply;
    }

    private JsonObject changeGroup(JsonObject r) {
        JsonObject info = store.first("missionInfo", keys(r, "missionNo", "accountSerialNo"));
        if (info == null) return reply("isSuccess", false);
        info.add("groupNo", arg(r, "groupNo"));
        return reply("isSuccess", true);
    }

    /** Each team's sums in a mission (the app's MissionGroupinfo). */
    private JsonObject groupSummary(JsonObject r) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonObject info : matching("missionInfo", r, "missionNo")) {
            JsonObject g = groups.computeIfAbsent(text(info.get("groupNo")), k -> {
                JsonObject s = new JsonObject();
                s.add("GroupNo", info.get("groupNo"));
                JsonObject team = store.first("groupInfo", where("missionNo", arg(r, "missionNo"), "groupNo", info.get("groupNo")));
                s.add("GroupName", team == null ? new JsonPrimitive(" ") : team.get("groupName"));
                return s;
            });
            g.addProperty("count", Math.round(number(g.get("count")) + 1));
            if (same(info.get("status"), new JsonPrimitive(2))) g.addProperty("finishs", Math.round(number(g.get("finishs")) + 1));
            for (String f : new String[] {"duration", "distance", "stage", "calories", "score"}) {
                g.addProperty(f, Math.round(number(g.get(f)) + number(info.get(f))));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("summaryList", array(new ArrayList<>(groups.values())));
        return reply;
    }

    /** A mission's participants, best first by the mission's order type. */
    private List<JsonObject> ranked(JsonElement missionNo) {
        JsonObject mission = store.first("mission", where("missionNo", missionNo));
        int orderType = mission == null ? 0 : (int) number(mission.get("orderType"));
        String by = orderType == 1 ? "stage" : orderType == 2 ? "distance" : orderType == 3 ? "calories" : orderType == 5 ? "score" : "duration";
        List<JsonObject> all = store.find("missionInfo", where("missionNo", missionNo));
        all.sort(Comparator.comparingDouble((JsonObject o) -> number(o.get(by))).reversed());
        return all;
    }

    private JsonObject ranking(JsonObject r) {
        List<JsonObject> all = ranked(arg(r, "missionNo"));
        int number = r.has("number") ? (int) number(r.get("number")) : all.size();
        return dataList(all.subList(0, Math.min(number, all.size())));
    }

    private JsonObject selfRank(JsonObject r) {
        List<JsonObject> all = ranked(arg(r, "missionNo"));
        int rank = 0;
        for (int i = 0; i < all.size() && rank == 0; i++) {
            if (same(field(all.get(i), "accountSerialNo"), arg(r, "accountSerialNo"))) rank = i + 1;
        }
        return reply("result", new JsonPrimitive(rank));
    }

    private JsonObject friendsProgress(JsonObject r) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject f : store.find("friendList", where("serialNo", arg(r, "accountSerialNo")))) {
            JsonObject info = store.first("missionInfo", where("missionNo", arg(r, "missionNo"), "accountSerialNo", field(f, "friendSerialNo")));
            if (info != null) found.add(info);
        }
        return dataList(found);
    }

    /** A run: stored, and counted in its mission when it names one the runner has joined. */
    private JsonObject run(JsonObject r) {
        JsonObject run = r.get("runningInfo") instanceof JsonObject ? r.getAsJsonObject("runningInfo") : null;
        if (run == null || store.insert("runningInfo", run) == null) return reply("isSuccess", false);
        if (number(run.get("missionNo")) > 0) {
            JsonObject detail = new JsonObject();
            JsonObject id = new JsonObject();
            id.add("missionNo", run.get("missionNo"));
            id.add("accountSerialNo", field(run, "identification"));
            id.addProperty("sequenceNo", 0);
            detail.add("id", id);
            for (String f : new String[] {"distance", "duration", "calories"}) detail.add(f, run.get(f));
            detail.add("finishTime", field(run, "times"));
            detail.addProperty("source", 0);
            record(detail);
        }
        return reply("isSuccess", true);
    }

    private boolean upsertAll(String kind, JsonArray items) {
        if (items == null) return false;
        for (JsonElement e : items) {
            if (e.isJsonObject() && !store.update(kind, e.getAsJsonObject())) store.insert(kind, e.getAsJsonObject());
        }
        return true;
    }

    /**
     * The InBody cloud can't be reached: its readings come from the seed ("inbodyCloud", each with
     * the InBody "account" it belongs to). A sync copies the readings of the given InBody accounts
     * into the app account's InBody data for the mission.
     */
    private JsonObject syncInBody(JsonObject r) {
        int added = 0;
        for (JsonObject reading : store.all("inbodyCloud")) {
            if (!contains(r.get("Account"), reading.get("account"))) continue;
            JsonObject copy = new JsonObject();
            JsonObject id = new JsonObject();
            id.add("accountSerialNo", r.get("accountSerialNo"));
            id.add("missionNo", r.get("missionNo"));
            id.add("times", reading.get("times"));
            copy.add("id", id);
            for (Map.Entry<String, JsonElement> f : reading.entrySet()) {
                if (!f.getKey().equals("times")) copy.add(f.getKey(), f.getValue());
            }
            if (store.insert("inbodyData", copy) != null) added++;
        }
        JsonObject reply = reply("isSuccess", true);
        reply.addProperty("count", added);
        return reply;
    }

    private JsonObject walkingDetails(JsonObject r) {
        String from = time(r.get("beginDate")), to = time(r.get("endDate"));
        return dataList(filter(matching("walkingInfoDetail", r, "accountSerialNo"), d -> {
            String t = time(field(d, "startingTime"));
            return (from.isEmpty() || t.compareTo(from) >= 0) && (to.isEmpty() || t.compareTo(to) <= 0);
        }));
    }

    // ---- photo posts

    private JsonObject post(JsonObject r) {
        JsonObject a = r.get("achievements") instanceof JsonObject ? r.getAsJsonObject("achievements").deepCopy() : null;
        if (a == null) return reply("isSuccess", false);
        a.remove("achievementNo");
        a.addProperty("heart", 0);
        JsonObject stored = store.insert("achievements", a);
        JsonObject reply = reply("isSuccess", stored != null);
        if (stored != null) reply.add("achievementNo", stored.get("achievementNo"));
        return reply;
    }

    /** A mission's shared posts, newest first, one page (firstResult, maxResult). */
    private JsonObject missionPosts(JsonObject r) {
        List<JsonObject> posts = filter(matching("achievements", r, "missionNo"), a -> !same(a.get("authority"), new JsonPrimitive(false)));
        posts = sorted(posts, "times");
        java.util.Collections.reverse(posts);
        int first = (int) number(r.get("firstResult"));
        int max = r.has("maxResult") ? (int) number(r.get("maxResult")) : posts.size();
        return dataList(posts.subList(Math.min(first, posts.size()), Math.min(first + max, posts.size())));
    }

    private JsonObject achievement(JsonObject r) {
        JsonObject a = r.get("achievements") instanceof JsonObject ? r.getAsJsonObject("achievements") : r;
        JsonObject found = number(a.get("achievementNo")) > 0 ? store.first("achievements", where("achievementNo", a.get("achievementNo"))) : null;
        return found != null ? found : store.first("achievements", where("accountSerialNo", field(a, "accountSerialNo"), "times", field(a, "times")));
    }

    private JsonObject postWithLike(JsonObject r) {
        JsonObject a = achievement(r);
        JsonObject reply = reply("achievements", a);
        reply.addProperty("like", a != null && store.first("like", where("achievementNo", a.get("achievementNo"),
                "accountSerialNo", r.get("accountSerialNo"))) != null);
        return reply;
    }

    /** like 1 adds the account's like, 0 takes it back; the post's heart count is its likes. */
    private JsonObject like(JsonObject r) {
        JsonObject a = achievement(r);
        if (a == null) return reply("isSuccess", false);
        Map<String, JsonElement> mine = where("achievementNo", a.get("achievementNo"), "accountSerialNo", r.get("accountSerialNo"));
        store.all("like").removeAll(store.find("like", mine));
        if (number(r.get("like")) == 1) {
            JsonObject l = new JsonObject();
            mine.forEach(l::add);
            store.all("like").add(l);
        }
        a.addProperty("heart", store.find("like", where("achievementNo", a.get("achievementNo"))).size());
        return reply("isSuccess", true);
    }

    // ---- enterprises

    private JsonObject myVendors(JsonObject r) {
        return dataList(linked(store.find("vendorship", keys(r, "accountSerialNo")), "vendorNo", "vendor", "vendorNo"));
    }

    /**
     * Joining an enterprise with the member number and password it gave out. errorCode 0: no such
     * number, 1: wrong password, 2: the number is bound to another account (sent as "account"),
     * 3: the inviter is no account or member number.
     */
    private JsonObject enrol(JsonObject r) {
        JsonObject ship = r.get("vendorship") instanceof JsonObject ? r.getAsJsonObject("vendorship") : new JsonObject();
        JsonElement vendorNo = field(ship, "vendorNo"), accountNo = field(ship, "accountSerialNo");
        JsonObject mapping = store.first("vendorMapping", where("vendorNo", vendorNo, "mappingNo", r.get("mappingNo")));
        if (mapping == null) return refused(0);
        if (!text(mapping.get("password")).equals(text(r.get("password")))) return refused(1);
        JsonElement bound = mapping.get("accountSerialNo");
        if (bound != null && !bound.isJsonNull() && !same(bound, accountNo)) {
            JsonObject reply = refused(2);
            reply.add("account", store.first("account", where("serialNo", bound)));
            return reply;
        }
        JsonElement inviter = r.get("inviter");
        if (inviter != null && !inviter.isJsonNull() && store.first("account", where("serialNo", inviter)) == null
                && store.first("vendorMapping", where("vendorNo", vendorNo, "mappingNo", inviter)) == null) return refused(3);
        mapping.add("accountSerialNo", accountNo);
        if (!store.update("vendorship", ship)) store.insert("vendorship", ship);
        return reply("isSuccess", true);
    }

    private JsonObject refused(int errorCode) {
        JsonObject reply = reply("isSuccess", false);
        reply.addProperty("errorCode", errorCode);
        return reply;
    }

    // ---- profile

    /** dataList: the accounts serialNo follows; dataList2: the accounts following serialNo. */
    private JsonObject follows(JsonObject r) {
        List<JsonObject> following = linked(store.find("friendList", keys(r, "serialNo")), "friendSerialNo", "account", "serialNo");
        List<JsonObject> fans = linked(store.find("friendList", where("friendSerialNo", arg(r, "serialNo"))), "serialNo", "account", "serialNo");
        JsonObject reply = dataList(following);
        reply.add("dataList2", array(fans));
        return reply;
    }

    /** A product can be redeemed while fewer than its limit have been (limit 0: no limit); each redemption counts. */
    private JsonObject redeem(JsonObject r) {
        JsonObject product = store.first("product", keys(r, "productNo"));
        if (product == null) return reply("isSuccess", false);
        double limit = number(product.get("limit")), count = number(product.get("count"));
        if (limit > 0 && count >= limit) return reply("isSuccess", false);
        product.addProperty("count", Math.round(count + 1));
        return reply("isSuccess", true);
    }

    /** The push the real backend sends: kept in the receiver's notification list and shown on the operator's console. */
    private JsonObject push(JsonObject r) {
        JsonObject n = new JsonObject();
        JsonObject id = new JsonObject();
        id.add("accountSerialNo", r.get("receiverAccountSerialNo"));
        id.addProperty("times", now());
        n.add("id", id);
        n.add("sender", r.get("senderAccountSerialNo"));
        n.add("message", r.get("message"));
        n.addProperty("readed", false);
        store.insert("notification", n);
        out.println("[backend] push to account " + text(r.get("receiverAccountSerialNo")) + ": " + text(r.get("message")));
        return reply("isSuccess", true);
    }

    // ---- helpers

    /** A value of the request: at its top level, else in one of the entities it carries (or their "id"). */
    static JsonElement arg(JsonObject r, String name) {
        if (r.has(name) && !r.get(name).isJsonNull()) return r.get(name);
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            if (e.getValue().isJsonObject()) {
                JsonElement v = field(e.getValue().getAsJsonObject(), name);
                if (!v.isJsonNull()) return v;
            }
        }
        return JsonNull.INSTANCE;
    }

    private static Map<String, JsonElement> keys(JsonObject r, String... names) {
        Map<String, JsonElement> m = new HashMap<>();
        for (String n : names) {
            boolean optional = n.endsWith("?");
            String name = optional ? n.substring(0, n.length() - 1) : n;
            JsonElement v = arg(r, name);
            if (!optional || !v.isJsonNull()) m.put(name, v);
        }
        return m;
    }

    private List<JsonObject> matching(String kind, JsonObject r, String... names) {
        return store.find(kind, keys(r, names));
    }

    /** For each row, the entity of the kind whose key equals the row's field; rows naming none are left out. */
    private List<JsonObject> linked(List<JsonObject> rows, String field, String kind, String key) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            JsonObject o = store.first(kind, where(key, field(row, field)));
            if (o != null) found.add(o);
        }
        return found;
    }

    private List<JsonObject> among(String kind, String field, JsonElement values) {
        return filter(store.all(kind), o -> contains(values, field(o, field)));
    }

    private static boolean contains(JsonElement values, JsonElement v) {
        if (values == null || !values.isJsonArray()) return false;
        for (JsonElement x : values.getAsJsonArray()) if (same(x, v)) return true;
        return false;
    }

    /** The entities whose field holds the request's text under requestKey, in any case. */
    private static List<JsonObject> named(List<JsonObject> in, String requestKey, String field, JsonObject r) {
        String wanted = text(r.get(requestKey)).toLowerCase(Locale.ROOT);
        return filter(in, o -> text(o.get(field)).toLowerCase(Locale.ROOT).contains(wanted));
    }

    /** Posts and comments carry their writer's name and picture. */
    private List<JsonObject> withNames(List<JsonObject> in) {
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject o : in) {
            JsonObject s = o.deepCopy();
            JsonObject writer = store.first("account", where("serialNo", field(o, "accountSerialNo")));
            if (writer != null) {
                s.add("name", writer.get("name"));
                s.add("image", writer.get("image"));
            }
            if (o.get("id") instanceof JsonObject && o.getAsJsonObject("id").has("achievementNo")) {
                s.add("achievementNo", o.getAsJsonObject("id").get("achievementNo"));
            }
            shown.add(s);
        }
        return shown;
    }

    private static List<JsonObject> filter(List<JsonObject> in, java.util.function.Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : in) if (keep.test(o)) out.add(o);
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> in, String dateField) {
        List<JsonObject> out = new ArrayList<>(in);
        out.sort(Comparator.comparing((JsonObject o) -> time(field(o, dateField))));
        return out;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonObject dataList(List<JsonObject> items) {
        JsonObject reply = new JsonObject();
        reply.add("dataList", array(items));
        return reply;
    }

    private static JsonObject reply(String name, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(name, value == null ? JsonNull.INSTANCE : value);
        return reply;
    }

    private static JsonObject reply(String name, boolean value) {
        return reply(name, new JsonPrimitive(value));
    }

    /** The server time in GMT, in the app's date format. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }
}
