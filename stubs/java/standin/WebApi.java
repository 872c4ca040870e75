package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Paths of the web screens and the JS bridge: the WeChat pay parameters the mall signs for a
 * trade the H5 page has opened (mall/weixin/payrequest), and the pictures the web screens show
 * (files/web/NAME, drawn from their description). Nothing is paid here: a pay request only opens a
 * prepay for the trade, which stays unpaid. State is {@code state.web}:
 * <pre>
 * weixin:      {appId, partnerId, apiKey}               the merchant the mall signs for
 * payRequests: [{tradingId, type, userId, prepayId, nonceStr, timeStamp, paid}]
 * pictures:    {name: {width, height, color, stripe}}   PNGs served under files/web/
 * </pre>
 */
final class WebApi {

    private WebApi() {
    }

    static void register(StandInServer s) {
        s.route("POST", "/mall/weixin/payrequest", call -> payRequest(s, call));
        s.route("GET", "/files/web/{name}", call -> picture(s, call));
    }

    private static JsonObject web(StandInServer s) {
        JsonObject state = s.state();
        if (!state.has("web")) state.add("web", new JsonObject());
        JsonObject web = state.getAsJsonObject("web");
        if (!web.has("weixin")) web.add("weixin", new JsonObject());
        if (!web.has("payRequests")) web.add("payRequests", new JsonArray());
        if (!web.has("pictures")) web.add("pictures", new JsonObject());
        return web;
    }

    /**
     * The signed parameters for the WeChat client: one prepay per trade (asked again, the same one),
     * signed as WeChat wants it (MD5 over the sorted fields and the merchant's key, upper case).
     */
    private static StandInServer.Reply payRequest(StandInServer s, StandInServer.Call call) {
        JsonObject token = LearningApi.auth(s.state(), call);
        if (token == null) return LearningApi.unauthorized();
        JsonObject body = call.json();
        String tradingId = LearningApi.str(body, "tradingId");
        if (tradingId.isEmpty()) {
            return StandInServer.Reply.error(400, "apis.weixin.validation.tradingId.NotBlank", "no trade given");
        }
        JsonObject web = web(s);
        JsonObject merchant = web.getAsJsonObject("weixin");
        JsonArray requests = web.getAsJsonArray("payRequests");
        JsonObject request = null;
        for (JsonElement e : requests) {
            if (tradingId.equals(LearningApi.str(e.getAsJsonObject(), "tradingId"))) request = e.getAsJsonObject();
        }
        if (request == null) {
            request = new JsonObject();
            request.addProperty("tradingId", tradingId);
            request.addProperty("type", body.has("type") ? body.get("type").getAsInt() : 0);
            request.addProperty("userId", LearningApi.str(token, "userId"));
            request.addProperty("prepayId", "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 26));
            request.addProperty("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            request.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            request.addProperty("paid", false);
            requests.add(request);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("appid", LearningApi.str(merchant, "appId"));
        answer.addProperty("noncestr", LearningApi.str(request, "nonceStr"));
        answer.addProperty("package", "Sign=WXPay");
        answer.addProperty("partnerid", LearningApi.str(merchant, "partnerId"));
        answer.addProperty("prepayid", LearningApi.str(request, "prepayId"));
        answer.addProperty("timestamp", LearningApi.str(request, "timeStamp"));
        StringBuilder signed = new StringBuilder();
        for (String field : answer.keySet()) {
            signed.append(field).append('=').append(LearningApi.str(answer, field)).append('&');
        }
        signed.append("key=").append(LearningApi.str(merchant, "apiKey"));
        answer.addProperty("sign", md5(signed.toString()).toUpperCase());
        return StandInServer.Reply.ok(answer);
    }

    /** A PNG of the picture's size and colour, with a lighter stripe across the middle when asked. */
    private static StandInServer.Reply picture(StandInServer s, StandInServer.Call call) throws IOException {
        String name = StandInServer.fileName(web(s).getAsJsonObject("pictures"), call.vars.get("name"));
        JsonObject spec = web(s).getAsJsonObject("pictures").getAsJsonObject(name);
        if (spec == null) return StandInServer.Reply.error(404, "file.notfound", "No picture " + name);
        int width = spec.has("width") ? spec.get("width").getAsInt() : 320;
        int height = spec.has("height") ? spec.get("height").getAsInt() : 480;
        Color color = Color.decode(spec.has("color") ? spec.get("color").getAsString() : "#55a4f3");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        if (spec.has("stripe") && spec.get("stripe").getAsBoolean()) {
            g.setColor(color.brighter());
            g.fillRect(0, height * 2 / 5, width, height / 5);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return StandInServer.Reply.file(call, out.toByteArray(), "image/png");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
