package stub.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API methods of the stand-in server (index.php?m=api&c=v1) and the state they
 * work on: users, SMS codes, children bound to bracelets, temperature readings,
 * track points and suggestions. All state lives in memory; the bracelets, school
 * classes and the latest release come from the data file.
 */
final class Api {

    /** A failed call: the message goes back to the app with a non-zero result. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    static final class User {
        int uid;
        String phone;
        String password;
        String sign = "";
        String deviceToken = "";
        String name = "";
        String avatar = "";
        String address = "";
        String sex = "";
        String birthday = "";
    }

    static final class Code {
        int id;
        String phone;
        String code;
        long issuedAt;
        boolean used;
    }

    /** A child wearing a bracelet; exists while it has at least one guardian (the first is the master). */
    static final class Child {
        int sid;
        int major;
        String name = "";
        String avatar = "";
        String birthday = "";
        String telphone = "";
        String contacts = "";
        int sex;
        long boundAt;
        final List<Integer> guardians = new ArrayList<>();
    }

    static final class Reading {
        String createdTime;
        double temperature;
        String power;
    }

    static final class Track {
        int major;
        double lat;
        double lng;
        String createdTime;
    }

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    // from the data file
    private final Map<Integer, String> braceletPasswords = new LinkedHashMap<>();
    private final JSONArray classes;
    String releaseVersion;
    String releaseDescription;
    final String releaseFile;

    // the server's own state
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Code> codes = new HashMap<>();
    private final Map<String, Code> latestCodeByPhone = new HashMap<>();
    private final Map<Integer, Child> children = new LinkedHashMap<>(); // by major
    private final Map<Integer, List<Reading>> temperatures = new HashMap<>(); // by major
    private final List<Track> tracks = new ArrayList<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();
    private int nextUid = 1001;
    private int nextSid = 1;
    private int nextCodeId = 1;
    private final SecureRandom random = new SecureRandom();

    Api(JSONObject data) throws JSONException {
        JSONArray bracelets = data.getJSONArray("bracelets");
        for (int i = 0; i < bracelets.length(); i++) {
            JSONObject b = bracelets.getJSONObject(i);
            braceletPasswords.put(b.getInt("major"), b.optString("password", ""));
        }
        classes = data.optJSONArray("classes") != null ? data.optJSONArray("classes") : new JSONArray();
        JSONObject release = data.getJSONObject("release");
        releaseVersion = release.optString("version", "1.0");
        releaseDescription = release.optString("description", "");
        releaseFile = release.optString("file", "");
    }

    /** Runs one API method and builds the reply {result, message, data}. */
    synchronized JSONObject call(String method, JSONObject p) {
        JSONObject reply = new JSONObject();
        try {
            try {
                Object data = dispatch(method, p);
                reply.put("result", 0);
                reply.put("message", "操作成功");
                reply.put("data", data);
            } catch (Fail f) {
                reply.put("result", 1);
                reply.put("message", f.getMessage());
                reply.put("data", new JSONObject());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private Object dispatch(String method, JSONObject p) throws Fail, JSONException {
        switch (method) {
            case "common/checkBraceletUpdate": return checkUpdate(p);
            case "common/getTelphoneCode": return telphoneCode(p);
            case "member/register": return register(p);
            case "member/login": return login(p);
            case "member/getUserInfo": return userInfo(p);
            case "member/updateInfo": return updateInfo(p);
            case "member/updatePassword": return updatePassword(p);
            case "member/setNewTelphone": return setNewTelphone(p);
            case "member/setSuggest": return setSuggest(p);
            case "member/getContactsList": return contacts(p);
            case "bracelet/getBraceletList": return braceletList(p);
            case "bracelet/getbindStatus": return bindStatus(p);
            case "bracelet/bind": return bind(p);
            case "bracelet/unbind": return unbind(p);
            case "bracelet/addChild": return addChild(p);
            case "bracelet/editChild": return editChild(p);
            case "bracelet/getTemperatureList": return temperatureList(p);
            case "bracelet/syncTemperatureData": return syncTemperature(p);
            case "bracelet/syncTrackData": return syncTrack(p);
            default: throw new Fail("未知方法");
        }
    }

    // ---- common ----

    private Object checkUpdate(JSONObject p) throws Fail, JSONException {
        if (compareVersions(releaseVersion, str(p, "version")) <= 0) {
            throw new Fail("已是最新版本");
        }
        return new JSONObject()
                .put("downloadUrl", "http://api.example/release/" + releaseFile)
                .put("versionDesc", releaseDescription);
    }

    private Object telphoneCode(JSONObject p) throws Fail, JSONException {
        String phone = str(p, "telphone");
        if (phone.isEmpty()) {
            throw new Fail("请输入手机号");
        }
        int type = num(p, "type", 0);
        if ((type == 1 || type == 3) && userByPhone(phone) != null) {
            throw new Fail("该手机号已注册");
        }
        // a resend keeps its codeId and replaces the code
        Code c = codes.get(num(p, "codeId", -1));
        if (c == null || !c.phone.equals(phone)) {
            c = new Code();
            c.id = nextCodeId++;
            c.phone = phone;
            codes.put(c.id, c);
        }
        c.code = String.valueOf(100000 + random.nextInt(900000));
        c.issuedAt = System.currentTimeMillis();
        c.used = false;
        latestCodeByPhone.put(phone, c);
        return new JSONObject().put("code", Integer.parseInt(c.code)).put("codeId", c.id);
    }

    // ---- member ----

    private Object register(JSONObject p) throws Fail, JSONException {
        String phone = str(p, "telphone");
        if (phone.isEmpty()) {
            throw new Fail("请输入手机号");
        }
        if (userByPhone(phone) != null) {
            throw new Fail("该手机号已注册");
        }
        useCode(p, phone);
        User u = new User();
        u.uid = nextUid++;
        u.phone = phone;
        u.password = str(p, "password");
        u.deviceToken = str(p, "deviceToken");
        u.sign = newSign();
        users.put(u.uid, u);
        return session(u).put("account", u.phone);
    }

    private Object login(JSONObject p) throws Fail, JSONException {
        User u = userByPhone(str(p, "account"));
        if (u == null || !u.password.equals(str(p, "password"))) {
            throw new Fail("账号或密码错误");
        }
        u.deviceToken = str(p, "deviceToken");
        u.sign = newSign();
        return session(u);
    }

    private Object userInfo(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        User asked = users.get(num(p, "id", -1));
        return info(asked != null ? asked : u);
    }

    private Object updateInfo(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        if (p.has("nickname")) u.name = str(p, "nickname");
        if (p.has("sex")) u.sex = str(p, "sex");
        if (p.has("birthday")) u.birthday = str(p, "birthday");
        if (p.has("avatar")) u.avatar = str(p, "avatar");
        if (p.has("address")) u.address = str(p, "address");
        return info(u);
    }

    private Object updatePassword(JSONObject p) throws Fail {
        User u = signed(p);
        if (!u.password.equals(str(p, "oldPassword"))) {
            throw new Fail("原密码错误");
        }
        u.password = str(p, "newPassword");
        return new JSONObject();
    }

    private Object setNewTelphone(JSONObject p) throws Fail {
        User u = signed(p);
        String phone = str(p, "telphone");
        if (phone.isEmpty()) {
            throw new Fail("请输入手机号");
        }
        User other = userByPhone(phone);
        if (other != null && other != u) {
            throw new Fail("该手机号已注册");
        }
        useCode(p, phone);
        u.phone = phone;
        return new JSONObject();
    }

    private Object setSuggest(JSONObject p) throws Fail {
        User u = signed(p);
        Map<String, String> s = new LinkedHashMap<>();
        s.put("uid", String.valueOf(u.uid));
        for (String key : new String[] {"content", "client", "osVer", "clientVer", "appId"}) {
            s.put(key, str(p, key));
        }
        suggestions.add(s);
        return new JSONObject();
    }

    private Object contacts(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        JSONArray list = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject cls = classes.getJSONObject(i);
            JSONArray members = cls.optJSONArray("members");
            if (members == null || !isMember(members, u.phone)) continue;
            for (int j = 0; j < members.length(); j++) {
                JSONObject m = members.getJSONObject(j);
                String phone = m.optString("telphone");
                if (phone.equals(u.phone)) continue;
                // a registered member is known by the uid of the account; others by the uid in the file
                User known = userByPhone(phone);
                list.put(new JSONObject()
                        .put("uid", known != null ? known.uid : m.optInt("uid"))
                        .put("chatId", m.optString("chatId"))
                        .put("name", m.optString("name"))
                        .put("userType", m.optInt("userType"))
                        .put("className", cls.optString("name"))
                        .put("grade", cls.optString("grade")));
            }
        }
        return list;
    }

    // ---- bracelet ----

    private Object braceletList(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (Child c : children.values()) {
            if (!c.guardians.contains(u.uid)) continue;
            list.put(new JSONObject()
                    .put("sid", c.sid)
                    .put("major", c.major)
                    .put("name", c.name)
                    .put("avatar", c.avatar)
                    .put("birthday", c.birthday)
                    .put("sex", c.sex)
                    .put("telphone", c.telphone)
                    .put("contacts", c.contacts)
                    .put("master", c.guardians.get(0))
                    .put("useTime", (now - c.boundAt) / DAY_MS));
        }
        return new JSONObject().put("list", list);
    }

    private Object bindStatus(JSONObject p) throws Fail, JSONException {
        int major = knownMajor(p);
        return new JSONObject().put("status", children.containsKey(major) ? 1 : 0);
    }

    private Object bind(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        int major = knownMajor(p);
        Child c = children.get(major);
        String password = str(p, "password");
        // a bracelet with a guardian already needs its password; a given password is always checked
        if (c != null || !password.isEmpty()) {
            if (!password.equals(braceletPasswords.get(major))) {
                throw new Fail("手环密码错误");
            }
        }
        if (c == null) {
            c = newChild(major);
            c.name = str(p, "name");
        }
        if (!c.guardians.contains(u.uid)) {
            c.guardians.add(u.uid);
        }
        return new JSONObject().put("sid", c.sid);
    }

    private Object unbind(JSONObject p) throws Fail {
        User u = signed(p);
        int major = knownMajor(p);
        Child c = children.get(major);
        if (c == null || !c.guardians.remove(Integer.valueOf(u.uid))) {
            throw new Fail("未绑定该手环");
        }
        if (c.guardians.isEmpty()) {
            children.remove(major);
            temperatures.remove(major);
        }
        return new JSONObject();
    }

    private Object addChild(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        int major = knownMajor(p);
        if (children.containsKey(major)) {
            throw new Fail("该手环已被绑定");
        }
        Child c = newChild(major);
        c.guardians.add(u.uid);
        setChildFields(c, p);
        return new JSONObject().put("sid", c.sid);
    }

    private Object editChild(JSONObject p) throws Fail, JSONException {
        User u = signed(p);
        int major = knownMajor(p);
        Child c = children.get(major);
        if (c == null || !c.guardians.contains(u.uid)) {
            throw new Fail("您不是该孩子的监护人");
        }
        setChildFields(c, p);
        return new JSONObject().put("sid", c.sid);
    }

    private Object temperatureList(JSONObject p) throws Fail, JSONException {
        signed(p);
        int major = knownMajor(p);
        String dateTime = str(p, "dateTime");
        String month = dateTime.length() >= 7 ? dateTime.substring(0, 7) : format("yyyy-MM", new Date());
        JSONArray list = new JSONArray();
        for (Reading r : temperatures.getOrDefault(major, List.of())) {
            if (!r.createdTime.startsWith(month)) continue;
            String day = r.createdTime.length() > 10 ? r.createdTime.substring(0, 10) : r.createdTime;
            list.put(new JSONObject().put("createdTime", day).put("temperature", r.temperature));
        }
        return list;
    }

    private Object syncTemperature(JSONObject p) throws Fail, JSONException {
        signed(p);
        int major = knownMajor(p);
        Reading r = new Reading();
        r.createdTime = str(p, "dateTime").isEmpty() ? format("yyyy-MM-dd", new Date()) : str(p, "dateTime");
        r.temperature = dbl(p, "temperature");
        r.power = str(p, "power");
        temperatures.computeIfAbsent(major, k -> new ArrayList<>()).add(r);
        return new JSONObject()
                .put("major", major)
                .put("createdTime", r.createdTime)
                .put("temperature", r.temperature)
                .put("power", r.power);
    }

    private Object syncTrack(JSONObject p) throws Fail, JSONException {
        signed(p);
        List<Integer> majors = new ArrayList<>();
        for (String part : str(p, "major").split(",")) {
            if (part.trim().isEmpty()) continue;
            int major = toInt(part, -1);
            if (!braceletPasswords.containsKey(major)) {
                throw new Fail("手环不存在");
            }
            majors.add(major);
        }
        if (majors.isEmpty()) {
            throw new Fail("手环不存在");
        }
        String now = format("yyyy-MM-dd HH:mm:ss", new Date());
        JSONArray stored = new JSONArray();
        for (int major : majors) {
            Track t = new Track();
            t.major = major;
            t.lat = dbl(p, "lat");
            t.lng = dbl(p, "lng");
            t.createdTime = now;
            tracks.add(t);
            stored.put(new JSONObject()
                    .put("major", t.major)
                    .put("lat", t.lat)
                    .put("lng", t.lng)
                    .put("createdTime", t.createdTime));
        }
        return stored;
    }

    // ---- helpers ----

    /** The user whose current sign came with the call, or a failure. */
    private User signed(JSONObject p) throws Fail {
        User u = users.get(num(p, "uid", -1));
        if (u == null || u.sign.isEmpty() || !u.sign.equals(str(p, "sign"))) {
            throw new Fail("签名错误,请重新登录");
        }
        return u;
    }

    /** Checks and uses up the SMS code sent with the call (telphoneCode, codeId) for that phone. */
    private void useCode(JSONObject p, String phone) throws Fail {
        // without a codeId, the latest code issued to the phone is meant
        Code c = p.has("codeId") && !str(p, "codeId").isEmpty()
                ? codes.get(num(p, "codeId", -1))
                : latestCodeByPhone.get(phone);
        boolean fresh = c != null && System.currentTimeMillis() - c.issuedAt <= CODE_LIFETIME_MS;
        if (!fresh || c.used || !c.phone.equals(phone) || !c.code.equals(str(p, "telphoneCode"))) {
            throw new Fail("验证码错误");
        }
        c.used = true;
    }

    private int knownMajor(JSONObject p) throws Fail {
        int major = num(p, "major", -1);
        if (!braceletPasswords.containsKey(major)) {
            throw new Fail("手环不存在");
        }
        return major;
    }

    private Child newChild(int major) {
        Child c = new Child();
        c.sid = nextSid++;
        c.major = major;
        c.boundAt = System.currentTimeMillis();
        children.put(major, c);
        return c;
    }

    private static void setChildFields(Child c, JSONObject p) {
        if (p.has("name")) c.name = str(p, "name");
        if (p.has("sex")) c.sex = num(p, "sex", 0);
        if (p.has("birthday")) c.birthday = str(p, "birthday");
        if (p.has("avatar")) c.avatar = str(p, "avatar");
        if (p.has("telphone")) c.telphone = str(p, "telphone");
        if (p.has("contacts")) c.contacts = str(p, "contacts");
    }

    /** uid, sign, the classes the phone belongs to and the children the user guards. */
    private JSONObject session(User u) throws JSONException {
        JSONArray cls = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = classes.getJSONObject(i);
            JSONArray members = c.optJSONArray("members");
            if (members != null && isMember(members, u.phone)) {
                cls.put(new JSONObject().put("id", c.optInt("id")));
            }
        }
        JSONArray kids = new JSONArray();
        for (Child c : children.values()) {
            if (c.guardians.contains(u.uid)) {
                kids.put(new JSONObject().put("id", c.sid).put("major", c.major).put("name", c.name));
            }
        }
        return new JSONObject().put("uid", u.uid).put("sign", u.sign).put("class", cls).put("children", kids);
    }

    private JSONObject info(User u) throws JSONException {
        return new JSONObject()
                .put("telphone", u.phone)
                .put("name", u.name)
                .put("avatar", u.avatar)
                .put("type", userType(u.phone))
                .put("address", u.address)
                .put("sex", u.sex)
                .put("birthday", u.birthday);
    }

    /** The userType the school classes give this phone, "" when it is in none. */
    private String userType(String phone) throws JSONException {
        for (int i = 0; i < classes.length(); i++) {
            JSONArray members = classes.getJSONObject(i).optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) {
                JSONObject m = members.getJSONObject(j);
                if (phone.equals(m.optString("telphone"))) return m.optString("userType");
            }
        }
        return "";
    }

    private static boolean isMember(JSONArray members, String phone) throws JSONException {
        for (int j = 0; j < members.length(); j++) {
            if (phone.equals(members.getJSONObject(j).optString("telphone"))) return true;
        }
        return false;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    private String newSign() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Compares dotted version numbers part by part ("1.10" > "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(leadingNumber(i < x.length ? x[i] : ""), leadingNumber(i < y.length ? y[i] : ""));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        int n = 0;
        for (char ch : s.trim().toCharArray()) {
            if (ch < '0' || ch > '9') break;
            n = n * 10 + (ch - '0');
        }
        return n;
    }

    /** A parameter as text, whether it came as a string or a number; "" when absent. */
    static String str(JSONObject p, String key) {
        return p.isNull(key) ? "" : p.optString(key, "").trim();
    }

    /** A parameter as a whole number, whether it came as 12 or "12". */
    static int num(JSONObject p, String key, int fallback) {
        return toInt(str(p, key), fallback);
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    private static double dbl(JSONObject p, String key) {
        try {
            double d = Double.parseDouble(str(p, key));
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    // ---- read access for tests (plain Java types only) ----

    synchronized void setRelease(String version, String description) {
        releaseVersion = version;
        releaseDescription = description;
    }

    synchronized List<Map<String, String>> suggestions() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> s : suggestions) copy.add(new LinkedHashMap<>(s));
        return copy;
    }

    synchronized List<Map<String, String>> tracks() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Track t : tracks) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("major", String.valueOf(t.major));
            m.put("lat", String.valueOf(t.lat));
            m.put("lng", String.valueOf(t.lng));
            m.put("createdTime", t.createdTime);
            list.add(m);
        }
        return list;
    }

    synchronized List<Map<String, String>> temperatures(int major) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Reading r : temperatures.getOrDefault(major, List.of())) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("createdTime", r.createdTime);
            m.put("temperature", String.valueOf(r.temperature));
            m.put("power", r.power);
            list.add(m);
        }
        return list;
    }

    synchronized Map<String, String> user(String phone) {
        User u = userByPhone(phone);
        if (u == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("uid", String.valueOf(u.uid));
        m.put("telphone", u.phone);
        m.put("password", u.password);
        m.put("sign", u.sign);
        m.put("deviceToken", u.deviceToken);
        m.put("name", u.name);
        m.put("avatar", u.avatar);
        m.put("address", u.address);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        return m;
    }

    synchronized String latestCode(String phone) {
        Code c = latestCodeByPhone.get(phone);
        return c == null ? null : c.code;
    }

    synchronized Map<String, String> child(int major) {
        Child c = children.get(major);
        if (c == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("sid", String.valueOf(c.sid));
        m.put("major", String.valueOf(c.major));
        m.put("name", c.name);
        m.put("sex", String.valueOf(c.sex));
        m.put("birthday", c.birthday);
        m.put("avatar", c.avatar);
        m.put("telphone", c.telphone);
        m.put("contacts", c.contacts);
        m.put("master", String.valueOf(c.guardians.get(0)));
        StringBuilder g = new StringBuilder();
        for (int uid : c.guardians) g.append(g.length() == 0 ? "" : ",").append(uid);
        m.put("guardians", g.toString());
        return m;
    }
}
