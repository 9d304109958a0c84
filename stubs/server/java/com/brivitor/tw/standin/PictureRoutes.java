// Part of the stand-in backend: getPicture answers the pictures of a module from the seed, each
// one a picture this server draws and serves itself.
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

final class PictureRoutes {
    private PictureRoutes() {
    }

    static void register(BackendServer server) {
        server.route("/osfingerauth/picture/getPicture.html", request -> {
            JSONArray pictures = server.state.seed.getJSONObject("pictures").getJSONArray(request.get("moduleCode"));
            JSONArray answer = new JSONArray();
            if (pictures != null) {
                for (int i = 0; i < pictures.size(); i++) {
                    JSONObject seed = pictures.getJSONObject(i);
                    JSONObject picture = new JSONObject();
                    picture.put("pictureUrl", server.url() + "/standin/picture/" + seed.getString("colour") + ".png");
                    picture.put("playTime", seed.getInteger("playTime"));
                    answer.add(picture);
                }
            }
            return BackendServer.ok(answer);
        });
        server.route("/standin/picture/", request -> new BackendServer.Reply(200, "image/png",
                png(request.path.substring(request.path.lastIndexOf('/') + 1).replace(".png", ""), 360, 640)));
    }

    /** A plain picture of one colour ("RRGGBB"), as PNG. */
    static byte[] png(String colour, int width, int height) throws java.io.IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
