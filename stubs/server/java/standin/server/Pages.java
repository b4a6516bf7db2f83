// Stand-in for the taxi agency's server (driver pictures, /mc/pi/<code>.png and /mc/pi/profile.png)
// and for its payment gateway (/mc/pay/start.php): a page that shows the amount and answers
// "unpaid". Billing is not rebuilt; the page never credits a balance.
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import javax.imageio.ImageIO;

final class Pages {
    private Pages() {}

    /** A 64x64 PNG of one colour: grey for profile.png, a colour picked by the code otherwise. */
    static byte[] picture(int code) {
        Color c = code <= 0 ? Color.GRAY : Color.getHSBColor((code * 0.13f) % 1f, 0.5f, 0.85f);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** /mc/pay/start.php?p=AMOUNT&id=USER&t=2 (top-up) or t=3&did=DRIVER&svr=RIDE (pay a ride). */
    static String payPage(Map<String, String> q) {
        String what = "3".equals(q.get("t")) ? "ride " + esc(q.get("svr")) + " (driver " + esc(q.get("did")) + ")" : "balance top-up";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>"
                + "<h1>Payment gateway (stand-in)</h1>"
                + "<p>Amount: <b id=\"amount\">" + esc(q.get("p")) + "</b></p>"
                + "<p>For: " + what + ", user " + esc(q.get("id")) + "</p>"
                + "<p>Status: <b id=\"status\">unpaid</b></p>"
                + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
