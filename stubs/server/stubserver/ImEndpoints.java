// Part of the API stand-in (stubs/server): the endpoints of the im area (the chat's HTTP calls).
package stubserver;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ImEndpoints {

    /** The text messages the stand-in "sent": phone number -> its last verification code. */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    /** The user of the token, who must be the userId given too. */
    static Map<String, String> signedIn(Map<String, String> p) throws Exception {
        Map<String, String> user = Users.byToken(p.get("_tk"));
        if (user == null || !user.get("uuid").equals(p.get("userId"))) {
            throw new ApiServer.Refusal("2", "登录已失效，请重新登录");
        }
        return user;
    }

    /** Another user's account whose phone is this number, or null. */
    static Map<String, String> phoneOwner(String phone, Map<String, String> me) throws Exception {
        for (Map<String, String> u : Users.all()) {
            if (u != me && phone.equals(u.get("phone"))) {
                return u;
            }
        }
        return null;
    }

    static void register(Map<String, ApiServer.Endpoint> endpoints) {
        // 发送手机验证码：号码已被别的账号绑定则拒绝；验证码存入CODES（即“短信”）
        endpoints.put("phoneAuthCode", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> me = signedIn(p);
                String phone = String.valueOf(p.get("phoneNum")).trim();
                if (!phone.matches("1\\d{10}")) {
                    throw new ApiServer.Refusal("2", "手机号码格式不正确");
                }
                if (phoneOwner(phone, me) != null) {
                    throw new ApiServer.Refusal("2", "该手机号已被其他账号绑定");
                }
                CODES.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
                return new java.util.LinkedHashMap<String, Object>();
            }
        });
        // 绑定手机：验证码须是发给该号码的最后一个，用过即失效
        endpoints.put("bindPhone", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> me = signedIn(p);
                String phone = String.valueOf(p.get("phoneNum")).trim();
                String code = CODES.get(phone);
                if (code == null || !code.equals(p.get("authCode"))) {
                    throw new ApiServer.Refusal("2", "验证码错误");
                }
                CODES.remove(phone);
                me.put("phone", phone);
                Map<String, Object> data = new java.util.LinkedHashMap<String, Object>();
                data.put("phoneNum", phone);
                return data;
            }
        });
    }
}
