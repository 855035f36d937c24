/*
 * Runs phone-number SMS login by forwarding each step to CoreBridge and keeping only an opaque
 * `sessionId` between calls. `sendCode` stores the session the core returns. `smsLogin` and
 * `verifyMfa` both send that session and pass the reply to `handleOutcome`, which turns the
 * statuses mfa and pending into exceptions and treats anything else as success. `cancelMfa` clears
 * the session, so the next `sendCode` starts without one.
 */
package ink.pengfei.lvguo.net;

import ink.pengfei.lvguo.core.CoreBridge;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 手机号 + 短信验证码登录。
 *
 * 请求都交给 CoreBridge，Java 这一层只做控制流——发码、验码，以及对 MFA 短信状态的透传。 */
public final class PhoneLogin {
    /** 预热入口，无操作。 */
    public void warmDevice() { }

    /** 会话句柄，由 core 返回，Java 侧只透传不解析。 */
    private volatile String sessionId = "";

    public static boolean validCN(String p) {
        // Trims the input, then requires 11 digits: a 1, then 3 to 9, then nine more digits.
        return p != null && p.trim().matches("^1[3-9]\\d{9}$");
    }

    /** 发送验证码。core 返回 {sessionId}。 */
    public void sendCode(String phone) throws Exception {
        JSONObject args = new JSONObject().put("phone", phone == null ? "" : phone.trim());
        if (!sessionId.isEmpty()) args.put("sessionId", sessionId); // 带上已有会话
        JSONObject out = CoreBridge.call("login.phone.send", args);
        // Keeps the previous session when the reply has no `sessionId`.
        sessionId = out.optString("sessionId", sessionId);
    }

    /** 提交验证码。结果按 {status} 处理：mfa、pending 抛异常，其余视为成功。 */
    public Map<String, String> smsLogin(String phone, String code) throws Exception {
        JSONObject out = CoreBridge.call("login.phone.login", new JSONObject()
                .put("sessionId", sessionId)
                .put("phone", phone == null ? "" : phone.trim())
                .put("code", code == null ? "" : code.trim()));
        return handleOutcome(out);
    }

    /** 查询短信验证结果；结果处理与 smsLogin 相同。 */
    public Map<String, String> verifyMfa() throws Exception {
        JSONObject out = CoreBridge.call("login.phone.verify",
                new JSONObject().put("sessionId", sessionId));
        return handleOutcome(out);
    }

    /** 取消验证，会话作废。 */
    public void cancelMfa() {
        sessionId = "";
    }

    private Map<String, String> handleOutcome(JSONObject out) throws Exception {
        // A missing status is "", which falls through to the success path.
        String status = out.optString("status", "");
        if ("mfa".equals(status)) {
            // Hands the reply's number and content fields to the caller inside the exception.
            throw new MfaRequired(new Mfa(out.optString("number"), out.optString("content")));
        }
        if ("pending".equals(status)) {
            throw new MfaPending();
        }
        // 其余状态视为登录成功
        Session.markLoggedInFromCore();
        return new LinkedHashMap<String, String>();
    }

    /** 登录需要短信验证。 */
    public static final class MfaRequired extends IOException {
        public final Mfa mfa;
        public MfaRequired(Mfa mfa) { super("需要短信验证"); this.mfa = mfa; }
    }

    public static final class MfaPending extends IOException {
        public MfaPending() { super("等待确认短信"); }
    }

    public static final class Mfa {
        public final String number;
        public final String content;
        public Mfa(String number, String content) {
            this.number = number == null ? "" : number;
            this.content = content == null ? "" : content;
        }
    }
}
