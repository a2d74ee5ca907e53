// Stand-in for the app's servers (not the real server): one user account the stand-in server knows.
package stubserver;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * A user of the stand-in server. Fields are public so tests can seed and read them.
 * gesture is the plain gesture ("1235789", cells 1-9 row by row), null when turned off.
 */
public class StubUser {
    public String userCode;
    public String userUuid;
    public String token;
    public String tokenIdx = "1";
    public String sessionId = "";
    public String password = "123456";
    public String userName = "测试用户";
    public String mobile;
    public String agencyCode = "86110000";
    public String gesture;
    public String biologyStatus = "1";
    /** logins that went through (gesture, fingerprint, password) */
    public int logins;

    public StubUser(String userCode, String userUuid, String token) {
        this.userCode = userCode;
        this.userUuid = userUuid;
        this.token = token;
        this.mobile = userCode;
    }

    /** A new token and session, as a login hands out. */
    void newSession() {
        token = "tk-" + UUID.randomUUID().toString().replace("-", "");
        sessionId = "sid-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        logins++;
    }

    /** The user info the app keeps (UserInfoEntity): signStatus "0" means the gesture is on. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("userCode", userCode);
        o.addProperty("userUuid", userUuid);
        o.addProperty("token", token);
        o.addProperty("tokenIdx", tokenIdx);
        o.addProperty("sessionId", sessionId);
        o.addProperty("userName", userName);
        o.addProperty("mobile", mobile);
        o.addProperty("agencyCode", agencyCode);
        o.addProperty("signStatus", gesture == null ? "1" : "0");
        o.addProperty("biologyStatus", biologyStatus);
        return o;
    }
}
