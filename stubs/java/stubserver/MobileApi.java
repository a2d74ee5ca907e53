// Stand-in for the app's servers (not the real server): the operations of POST bdmobile/mobile,
// answered from the stand-in server's own state.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class MobileApi {
    private final StubServer s;

    MobileApi(StubServer server) {
        this.s = server;
    }

    /** A request {"head":{...},"data":{...}} in, a reply {"result":{code,message},"data":...} out. */
    JsonObject handle(JsonObject req) {
        JsonObject reply = answer(req);
        if (s.verbose) {
            JsonObject head = obj(req, "head");
            System.out.println("POST /bdmobile/mobile " + str(head, "function") + "." + str(head, "method")
                    + " -> " + reply.getAsJsonObject("result"));
        }
        return reply;
    }

    private JsonObject answer(JsonObject req) {
        JsonObject head = obj(req, "head");
        JsonObject data = obj(req, "data");
        String op = str(head, "function") + "." + str(head, "method");
        synchronized (s) {
            s.operations.add(op);
            // Signed operations: when the head names a known user, the sign must be SHA-256 of
            // function+method+userCode+timestamp+token with that user's token.
            StubUser signer = s.users.get(str(head, "userCode"));
            if (signer != null && !op.startsWith("checkVersion.") && !op.startsWith("activeties.")) {
                String expect = sha256(str(head, "function") + str(head, "method") + signer.userCode
                        + str(head, "timestamp") + signer.token);
                if (!expect.equals(str(head, "sign"))) {
                    return fail("1001", "登录已失效，请重新登录");
                }
            }
            switch (op) {
                case "checkVersion.versionUpVue":
                    return checkVersion(data);
                case "activeties.advertisement":
                    return advertisement();
                case "user.login":
                    return login(data);
                case "user.signSetting":
                    return signSetting(data);
                case "user.signToLogin":
                    return signToLogin(data);
                case "user.biologyToLogin":
                    return biologyToLogin(data);
                case "user.checkCertificationStep":
                    return checkCertificationStep(data);
                case "user.nciicCompare":
                    return nciicCompare(data);
                case "user.videoResult":
                    return videoResult(data);
                case "user.updateCertificationIdCardImg":
                    return updateIdCardImg(data);
                case "personalCenter.getTrainVideoList":
                    return ok(s.videos.deepCopy());
                case "user.trainingRecord":
                    return trainingRecord(data);
                case "analysis.buriedPoint":
                    s.buriedPoints.add(data);
                    return ok(new JsonObject());
                default:
                    return fail("404", "未知的操作: " + op);
            }
        }
    }

    private JsonObject checkVersion(JsonObject data) {
        if (!"com.miririx.baodai".equals(str(data, "packageName"))) {
            return fail("0", "未知的应用");
        }
        return ok(o("version", s.versionCode, "versionName", s.versionName, "updateMess", s.updateMess,
                "downloadUrl", s.url() + "files/app/baodai-" + s.versionCode + ".apk", "type", s.updateType));
    }

    private JsonObject advertisement() {
        JsonObject ad = o("adShow", s.adShow ? "1" : "0", "adUrl", s.adUrl, "adName", s.adImageName,
                "adImgUrl", s.url() + "files/ad/" + s.adImageName);
        ad.addProperty("adBack", s.adBack);
        return ok(ad);
    }

    private JsonObject login(JsonObject data) {
        StubUser u = s.users.get(str(data, "userCode"));
        if (u == null || !u.password.equals(str(data, "password"))) {
            return fail("0", "用户名或密码错误");
        }
        u.newSession();
        return ok(u.toJson());
    }

    private JsonObject signSetting(JsonObject data) {
        StubUser u = byUuid(decrypt(str(data, "userUuid")));
        if (u == null) {
            u = s.users.get(decrypt(str(data, "userCode")));
        }
        if (u == null) {
            return fail("1001", "用户不存在，请重新登录");
        }
        if (data.has("key") && !sha256(u.userUuid + str(data, "timeStamp") + "YOUR_SIGN_SALT").equals(str(data, "key"))) {
            return fail("0", "校验失败");
        }
        if ("1".equals(str(data, "signStatus"))) {
            u.gesture = null;
        } else {
            String pwd = decrypt(str(data, "signPwd"));
            if (pwd == null || pwd.length() < 4) {
                return fail("0", "手势密码至少连接4个点");
            }
            u.gesture = pwd;
        }
        return ok(o("signStatus", u.gesture == null ? "1" : "0"));
    }

    private JsonObject signToLogin(JsonObject data) {
        StubUser u = s.users.get(decrypt(str(data, "userCode")));
        if (u == null || u.gesture == null) {
            return fail("1001", u == null ? "用户不存在，请重新登录" : "未设置手势密码，请重新登录");
        }
        if (!u.gesture.equals(decrypt(str(data, "signPwd")))) {
            return fail("0", "手势密码错误");
        }
        u.newSession();
        return ok(u.toJson());
    }

    private JsonObject biologyToLogin(JsonObject data) {
        StubUser u = byUuid(str(data, "userUuid"));
        if (u == null) {
            return fail("1001", "用户不存在，请重新登录");
        }
        if (!sha256(u.userUuid + str(data, "timeStamp") + "YOUR_BIOMETRICS_SALT").equals(str(data, "key"))) {
            return fail("0", "指纹登录校验失败");
        }
        u.newSession();
        return ok(u.toJson());
    }

    private JsonObject checkCertificationStep(JsonObject data) {
        String idCardNo = str(data, "idCardNo");
        if (!validIdCardNo(idCardNo)) {
            return fail("0", "身份证号码格式不正确");
        }
        String step = s.certSteps.containsKey(idCardNo) ? s.certSteps.get(idCardNo) : s.defaultCertStep;
        s.certSteps.put(idCardNo, step);
        s.lastIdCardNo = idCardNo;
        return ok(o("step", step, "msg", "1".equals(step) ? "请进行活体检测" : "2".equals(step) ? "请录制朗读视频"
                : "3".equals(step) ? "活体检测未通过，请拍摄本人照片上传审核" : "已完成认证"));
    }

    private JsonObject nciicCompare(JsonObject data) {
        String idCardNo = str(data, "idCardNo");
        if (!validIdCardNo(idCardNo)) {
            return fail("0", "身份证号码格式不正确");
        }
        if (str(data, "xp") == null || str(data, "xp").isEmpty()) {
            return fail("0", "照片不能为空");
        }
        s.nciicRequests.add(data);
        s.certSteps.put(idCardNo, "2");
        s.lastIdCardNo = idCardNo;
        return ok(o("orgCode", s.orgCode, "msg", "比对成功"));
    }

    private JsonObject videoResult(JsonObject data) {
        String success = str(data, "success");
        s.videoResults.add(success);
        if (s.videoResultCode != null) {
            return ok(o("code", s.videoResultCode, "msg", s.videoResultMsg));
        }
        if ("1".equals(success) && s.lastIdCardNo != null) {
            s.certSteps.put(s.lastIdCardNo, "4");
        }
        return ok("1".equals(success) ? o("code", "1", "msg", "认证成功") : o("code", "4", "msg", "双录未通过，已转线下审核"));
    }

    private JsonObject updateIdCardImg(JsonObject data) {
        String xp = str(data, "xp");
        if (xp == null || xp.isEmpty()) {
            return fail("0", "照片不能为空");
        }
        s.idCardPhotos.add(xp);
        if (s.lastIdCardNo != null) {
            s.certSteps.put(s.lastIdCardNo, "4");
        }
        return ok(o("msg", "照片已提交，请等待审核"));
    }

    private JsonObject trainingRecord(JsonObject data) {
        String id = str(data, "id");
        for (JsonElement v : s.videos) {
            if (str(v.getAsJsonObject(), "vId").equals(id)) {
                s.trainingRecords.add(data);
                return ok(new JsonObject());
            }
        }
        return fail("0", "视频不存在");
    }

    private StubUser byUuid(String uuid) {
        for (StubUser u : s.users.values()) {
            if (u.userUuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }

    /** 18 characters: 17 digits, then a digit or X. */
    private static boolean validIdCardNo(String no) {
        return no != null && no.matches("\\d{17}[\\dXx]");
    }

    /** An object of key, value, key, value... */
    static JsonObject o(String... kv) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            out.addProperty(kv[i], kv[i + 1]);
        }
        return out;
    }

    static JsonObject ok(JsonElement data) {
        return reply("1", "成功", data);
    }

    static JsonObject fail(String code, String message) {
        return reply(code, message, null);
    }

    private static JsonObject reply(String code, String message, JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("result", o("code", code, "message", message));
        out.add("data", data != null ? data : new com.google.gson.JsonPrimitive(""));
        return out;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The app's CipherUtils: AES/ECB/PKCS5Padding, key MD5("com.miririx.baodai"), Base64. */
    static String decrypt(String b64) {
        if (b64 == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aesKey());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec aesKey() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("com.miririx.baodai".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(md5, "AES");
    }

    /** Lowercase hex SHA-256 of the UTF-8 string (AppInfoHelper.generateKey, ApiClient's sign). */
    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
