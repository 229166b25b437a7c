/*
 * Stand-in for the app's backend server (not available here): a small working replacement on
 * com.sun.net.httpserver at 127.0.0.1 with the endpoints DAO calls. Accounts and records live in
 * memory; app version, programs, missions, notices, privacy text and the firmware image come from
 * backend-data.json. Logical failures answer HTTP 200 with their own "code", as DAO's callers expect.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    public static final String URL_PROPERTY = "alexplus.api_url";
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static BackendServer instance;

    private final HttpServer http;
    public JSONObject data;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private int nextPostureId = 1;

    /** One user's account and everything the app uploaded for it. */
    public static class Account {
        public String email;
        String passwordHash;
        public final JSONObject profile = new JSONObject();
        public final List<JSONObject> postures = new ArrayList<>();
        public final List<JSONObject> preferences = new ArrayList<>();
        public final List<JSONObject> exercises = new ArrayList<>();
        public final List<JSONObject> diagnoses = new ArrayList<>();
        public final List<JSONObject> firmwareHistory = new ArrayList<>();
        public final List<JSONObject> programHistory = new ArrayList<>();
        public String pushToken;
        public boolean passwordResetRequested;
        /** The running (or last finished) program; -1 when none. */
        public int programCode = -1;
        public LocalDate programStart;
        public boolean resultSeen;
        public boolean programArchived;
    }

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        reset();
    }

    /** Starts the server once per process and points DAO at it. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(URL_PROPERTY, instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Forgets every account and reloads the data file. */
    public synchronized void reset() {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.clear();
        nextPostureId = 1;
    }

    /** @return the new account, or null when the email is taken */
    public synchronized Account signUp(String email, String password, String name, String gender, String birthday) throws JSONException {
        if (accounts.containsKey(email)) {
            return null;
        }
        Account account = new Account();
        account.email = email;
        account.passwordHash = hash(password);
        account.profile.put("name", name).put("gender", gender).put("birthday", birthday)
                .put("signup_date", LocalDate.now().toString());
        accounts.put(email, account);
        return account;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    body = get(path);
                    type = path.startsWith("/notice/") ? "text/html; charset=utf-8" : "application/octet-stream";
                } else {
                    String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    body = post(path, text.isEmpty() ? new JSONObject() : new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] get(String path) throws JSONException {
        if (path.startsWith("/notice/")) {
            JSONObject notice = find(data.getJSONArray("notices"), "id", Integer.parseInt(path.substring(8)));
            return notice == null ? null : notice.getString("content").getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/firmware/")) {
            JSONObject firmware = data.getJSONObject("firmware");
            if (firmware.getInt("version") != Integer.parseInt(path.substring(10))) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            JSONArray lines = firmware.getJSONArray("hex");
            for (int i = 0; i < lines.length(); i++) {
                hex.append(lines.getString(i)).append('\n');
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String key, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optInt(key) == value) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject post(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/user/signup":
                return signUp(in.getString("email"), in.getString("password"), in.getString("name"),
                        in.getString("gender"), in.getString("birthday")) == null ? code(500).put("db_error", "ER_DUP_ENTRY") : code(200);
            case "/app/version":
                return code(200).put("app_version_code", data.getJSONObject("app").getInt("version_code"))
                        .put("app_version_name", data.getJSONObject("app").getString("version_name"));
            case "/app/tracked_users":
                return code(200).put("items", data.getJSONArray("tracked_users"));
            case "/app/privacy_policy": {
                JSONObject texts = data.getJSONObject("privacy_policy");
                String language = in.optString("locale", "en").split("-")[0];
                return code(200).put("content", texts.optString(language, texts.getString("en")));
            }
            case "/notice/list": {
                JSONArray items = new JSONArray();
                JSONArray notices = data.getJSONArray("notices");
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject notice = notices.getJSONObject(i);
                    items.put(new JSONObject().put("id", notice.getInt("id")).put("title", notice.getString("title"))
                            .put("date", notice.getString("date")));
                }
                return code(200).put("items", items);
            }
            case "/firmware/check": {
                JSONObject firmware = data.getJSONObject("firmware");
                int version = in.getInt("fw_ver");
                int control = version < 0 ? 400 : version >= firmware.getInt("version") ? 202
                        : in.getInt("app_version_code") < firmware.getInt("min_app_version_code") ? 201 : 200;
                return code(200).put("control_code", control).put("update_to_fw", firmware.getInt("version"));
            }
            case "/program/list":
                return code(200).put("items", data.getJSONArray("programs"));
            case "/program/missions": {
                JSONArray items = new JSONArray();
                for (JSONObject mission : missions(in.getInt("program_code"))) {
                    items.put(mission);
                }
                return code(200).put("items", items);
            }
            default:
                break;
        }
        Account account = accounts.get(in.optString("email"));
        if (account == null) {
            return code(300);
        }
        switch (path) {
            case "/user/login":
                if (!account.passwordHash.equals(hash(in.optString("password")))) {
                    return code(201);
                }
                return userInfo(account);
            case "/user/info":
                return userInfo(account);
            case "/user/forgot_password":
                account.passwordResetRequested = true;
                return code(200);
            case "/user/update": {
                for (String key : new String[]{"mac_address", "fw_ver", "app_version_code", "app_version_name",
                        "os_version", "phone_model", "locale", "timezone_offset"}) {
                    if (in.has(key)) {
                        account.profile.put(key, in.get(key));
                    }
                }
                if (!in.optString("fcm_token").isEmpty()) {
                    account.pushToken = in.getString("fcm_token");
                }
                return code(200);
            }
            case "/user/push_token":
                account.pushToken = in.getString("token");
                return code(200).put("EndpointArn", "arn:alex:endpoint/" + hash(account.pushToken).substring(0, 16));
            case "/posture/insert": {
                JSONArray items = in.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject posture = items.getJSONObject(i);
                    if (!hasPostureAt(account, posture.getString("date_posture"))) {
                        account.postures.add(posture.put("id", nextPostureId++));
                    }
                }
                return code(200).put("last_posture_id", nextPostureId - 1);
            }
            case "/posture/get": {
                JSONArray items = new JSONArray();
                int last = in.optInt("last_posture_id", -1);
                for (JSONObject posture : account.postures) {
                    if (posture.getInt("id") > last) {
                        items.put(posture);
                    }
                }
                return code(200).put("items", items);
            }
            case "/preference/insert":
                account.preferences.add(in);
                return code(201);
            case "/exercise/insert": {
                JSONArray items = in.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    account.exercises.add(items.getJSONObject(i));
                }
                return code(200);
            }
            case "/diagnosis/insert":
                account.diagnoses.add(in);
                return code(200);
            case "/firmware/history":
                account.firmwareHistory.add(in);
                return code(200);
            default:
                return program(path, account, in);
        }
    }

    private boolean hasPostureAt(Account account, String date) throws JSONException {
        for (JSONObject posture : account.postures) {
            if (posture.getString("date_posture").equals(date)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject userInfo(Account account) throws JSONException {
        JSONObject out = code(200);
        for (String key : new String[]{"name", "gender", "birthday", "signup_date", "mac_address"}) {
            out.put(key, account.profile.opt(key));
        }
        int minutes = 0;
        for (JSONObject posture : account.postures) {
            minutes += posture.optInt("d_posture_mode") == 1 ? 0 : 1;
        }
        return out.put("total_posture_count", minutes);
    }

    private List<JSONObject> missions(int programCode) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray missions = data.getJSONArray("missions");
        for (int i = 0; i < missions.length(); i++) {
            if (missions.getJSONObject(i).getInt("program_code") == programCode) {
                list.add(missions.getJSONObject(i));
            }
        }
        return list;
    }

    /** Minutes of good, poor and active posture the account recorded on a local day, PCM left out. */
    private int[] minutesOn(Account account, LocalDate day) throws JSONException {
        int[] minutes = new int[3];
        for (JSONObject posture : account.postures) {
            if (posture.optInt("d_posture_mode") == 1) {
                continue;
            }
            ZoneOffset offset = ZoneOffset.of(posture.optString("timezone_offset", "+00:00"));
            LocalDate local = LocalDateTime.parse(posture.getString("date_posture"), MINUTE)
                    .atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset).toLocalDate();
            if (local.equals(day)) {
                boolean dynamic = "d".equals(posture.optString("d_static_dynamic"));
                minutes[dynamic ? 2 : "g".equals(posture.optString("d_good_poor")) ? 0 : 1]++;
            }
        }
        return minutes;
    }

    private boolean achieved(Account account, JSONObject mission, LocalDate day) throws JSONException {
        int[] minutes = minutesOn(account, day);
        int value = mission.getInt("option_value");
        if ("WEAR".equals(mission.getString("option_type"))) {
            return minutes[0] + minutes[1] + minutes[2] >= value;
        }
        int still = minutes[0] + minutes[1];
        return still > 0 && minutes[1] * 100 / still <= value;
    }

    private JSONObject missionResult(Account account, JSONObject mission, LocalDate day) throws JSONException {
        String type = mission.getString("option_type");
        return new JSONObject().put("missionTitle", mission.getString("title")).put("missionOptionType", type)
                .put("missionGroupId", mission.getInt("day")).put("programCode", mission.getInt("program_code"))
                .put("RESULT_" + type, achieved(account, mission, day) ? 1 : 0);
    }

    private JSONObject program(String path, Account account, JSONObject in) throws JSONException {
        ZoneOffset offset = ZoneOffset.of(in.optString("timezone_offset", "+00:00"));
        LocalDate today = LocalDate.now(offset);
        JSONObject program = account.programCode == -1 ? null : find(data.getJSONArray("programs"), "code", account.programCode);
        int daysPassed = program == null ? -1 : (int) ChronoUnit.DAYS.between(account.programStart, today) + 1;
        boolean running = program != null && daysPassed <= program.getInt("days");
        if (program != null && !running && !account.programArchived) {
            archive(account, program, account.programStart.plusDays(program.getInt("days") - 1));
        }
        switch (path) {
            case "/program/start":
                if (running) {
                    return code(409);
                }
                account.programCode = in.getInt("program_code");
                account.programStart = today;
                account.resultSeen = false;
                account.programArchived = false;
                return code(200);
            case "/program/status": {
                JSONObject info = new JSONObject();
                if (program == null) {
                    info.put("statusResult", 0);
                } else {
                    info.put("statusResult", running ? 1 : 5).put("seenResult", account.resultSeen ? 1 : 0)
                            .put("intervalDaysFromProgram", daysPassed).put("program_code", account.programCode)
                            .put("programDays", program.getInt("days")).put("title", program.getString("title"))
                            .put("difficulty", program.getInt("difficulty"));
                }
                return code(200).put("userProgramInfo", info);
            }
            case "/program/mission_status": {
                JSONArray items = new JSONArray();
                if (running) {
                    for (JSONObject mission : missions(account.programCode)) {
                        if (mission.getInt("day") == daysPassed) {
                            items.put(missionResult(account, mission, today));
                        }
                    }
                }
                return code(200).put("items", items);
            }
            case "/program/mission_achievements": {
                JSONArray items = new JSONArray();
                if (program != null) {
                    for (JSONObject mission : missions(account.programCode)) {
                        if (mission.getInt("day") <= daysPassed) {
                            items.put(missionResult(account, mission, account.programStart.plusDays(mission.getInt("day") - 1)));
                        }
                    }
                }
                return code(200).put("items", items);
            }
            case "/program/achievement_rate": {
                if (program == null) {
                    return code(300);
                }
                int[] counts = countMissions(account, program);
                return code(200).put("mission_success_percent", counts[0] == 0 ? 0 : counts[1] * 100 / counts[0]);
            }
            case "/program/quit":
                if (!running) {
                    return code(300);
                }
                archive(account, program, today);
                account.programCode = -1;
                account.programStart = null;
                return code(200);
            case "/program/result_seen":
                account.resultSeen = true;
                return code(200);
            case "/program/history": {
                JSONArray items = new JSONArray();
                for (JSONObject run : account.programHistory) {
                    items.put(run);
                }
                return code(200).put("items", items);
            }
            default:
                return code(404);
        }
    }

    /** {missions of the program, missions achieved on their day}; a day still to come has no records yet. */
    private int[] countMissions(Account account, JSONObject program) throws JSONException {
        int[] counts = new int[2];
        for (JSONObject mission : missions(program.getInt("code"))) {
            counts[0]++;
            if (achieved(account, mission, account.programStart.plusDays(mission.getInt("day") - 1))) {
                counts[1]++;
            }
        }
        return counts;
    }

    private void archive(Account account, JSONObject program, LocalDate end) throws JSONException {
        int[] counts = countMissions(account, program);
        account.programHistory.add(new JSONObject().put("programTitle", program.getString("title"))
                .put("programStartDate", account.programStart.toString()).put("programEndDay", end.toString())
                .put("missionCount", counts[0]).put("missionSuccessCount", counts[1]));
        account.programArchived = true;
    }
}
