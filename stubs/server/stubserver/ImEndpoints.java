// Part of the API stand-in (stubs/server): the endpoints of the im area (the chat's HTTP calls).
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ImEndpoints {

    /** The text messages the stand-in "sent": phone number -> its last verification code. */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    /** Chat pictures uploaded, by the file name of their address. */
    public static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();
    private static final AtomicInteger PICTURE_SEQ = new AtomicInteger();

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

    /** A picture's address with its size, as the JSON text the chat message carries. */
    static String picture(String name, int width, int height) {
        Map<String, Object> desc = new LinkedHashMap<String, Object>();
        desc.put("url", "http://api.upload.example/files/" + name);
        desc.put("width", width);
        desc.put("height", height);
        return Json.write(desc);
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
        // 用户资料：userName为聊天的jid，取其用户名部分(uuid)
        endpoints.put("userinfo", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                String jid = String.valueOf(p.get("userName"));
                String uuid = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
                Map<String, String> u = Data.find(Users.all(), "uuid", uuid);
                if (u == null) {
                    throw new ApiServer.Refusal("2", "用户不存在");
                }
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("username", u.get("userName"));
                data.put("nickName", u.get("nickName"));
                data.put("picurl", u.get("avatar"));
                data.put("uuid", uuid);
                return data;
            }
        });
        // 匹配通讯录：逐个号码，是好友为0，注册了但不是好友为1，没注册为2
        endpoints.put("matchContacts", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                Map<String, String> me = Users.byToken(p.get("_tk"));
                if (me == null) {
                    throw new ApiServer.Refusal("2", "登录已失效，请重新登录");
                }
                List<Object> list = new ArrayList<Object>();
                for (String phone : String.valueOf(p.get("phone")).split(",")) {
                    if (phone.trim().isEmpty()) {
                        continue;
                    }
                    Map<String, String> u = Data.find(Users.all(), "phone", phone.trim());
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("phone", phone.trim());
                    if (u == null) {
                        row.put("status", "2");
                    } else {
                        row.put("status", ChatApi.contacts(me.get("uuid")).contains(u.get("uuid")) ? "0" : "1");
                        row.put("uuid", u.get("uuid"));
                        row.put("userName", u.get("userName"));
                        row.put("nickName", u.get("nickName"));
                    }
                    list.add(row);
                }
                return list;
            }
        });
        // 聊天里的股票卡片：按代码(和类型)取 stocks.tsv 的最新价、涨跌额、涨跌幅
        endpoints.put("stockInformation", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                for (Map<String, String> row : Data.table("stocks.tsv")) {
                    if (row.get("code").equals(p.get("marketId"))
                            && (p.get("type") == null || p.get("type").isEmpty() || row.get("type").equals(p.get("type")))) {
                        BigDecimal price = new BigDecimal(row.get("price"));
                        BigDecimal pre = new BigDecimal(row.get("preClose"));
                        BigDecimal change = price.subtract(pre).setScale(2, RoundingMode.HALF_UP);
                        Map<String, Object> data = new LinkedHashMap<String, Object>();
                        data.put("marketId", row.get("code"));
                        data.put("marketName", row.get("name"));
                        data.put("type", row.get("type"));
                        data.put("newestValue", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
                        data.put("changeValue", change.toPlainString());
                        data.put("changeRate", change.multiply(BigDecimal.valueOf(100))
                                .divide(pre, 2, RoundingMode.HALF_UP).toPlainString() + "%");
                        return data;
                    }
                }
                throw new ApiServer.Refusal("2", "没有该股票");
            }
        });
        // 聊天图片上传：大图为原图，小图按长边不超过200算出尺寸；data为图片地址的JSON文字
        endpoints.put("picture", new ApiServer.Endpoint() {
            public Object answer(Map<String, String> p) throws Exception {
                if (Users.byToken(p.get("_tk")) == null) {
                    throw new ApiServer.Refusal("2", "登录已失效，请重新登录");
                }
                byte[] bytes = Multipart.UPLOADS.remove("pictureData");
                BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null) {
                    throw new ApiServer.Refusal("2", "图片上传失败");
                }
                String name = "chat_" + PICTURE_SEQ.incrementAndGet() + ".jpg";
                PICTURES.put(name, bytes);
                int w = image.getWidth();
                int h = image.getHeight();
                double scale = Math.min(1.0, 200.0 / Math.max(w, h));
                Map<String, Object> urls = new LinkedHashMap<String, Object>();
                urls.put("pictue_large", picture(name, w, h));
                urls.put("pictue_small", picture(name, (int) Math.round(w * scale), (int) Math.round(h * scale)));
                return Json.write(urls);
            }
        });
    }
}
