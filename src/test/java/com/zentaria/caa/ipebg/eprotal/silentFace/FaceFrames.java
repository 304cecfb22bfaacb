/*
 * Builds synthetic pictures and camera frames for the face-check tests and uploads a reference
 * picture over HTTP. face draws a simple upright face over the plain background, and sideways
 * turns it a quarter turn. nv21 converts a picture into the byte layout a camera preview delivers.
 * jpeg encodes a picture, and storePicture posts that JPEG to the server address stored under
 * KEY_CURRENT_YM. All methods are static and share no state.
 */
package com.zentaria.caa.ipebg.eprotal.silentFace;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;

import com.zentaria.baselib.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Camera frames and reference pictures for the face-check tests (shared test support). */
public final class FaceFrames {

    private FaceFrames() {
    }

    /** A blue-grey picture with no face. */
    public static Bitmap background(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(60, 90, 140));
        return b;
    }

    /** An upright face: skin-coloured oval, two dark eyes at height eyeY and a mouth on blue-grey. */
    public static Bitmap face(int w, int h, float eyeY) {
        Bitmap b = background(w, h);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(224, 172, 138));
        // The oval covers the middle half of the width and 20% to 75% of the height. The eyes sit
        // at 40% and 60% of the width with a radius of 4% of the width, and the mouth is a thin
        // bar at 62–64% of the height.
        c.drawOval(new RectF(w * 0.25f, h * 0.2f, w * 0.75f, h * 0.75f), p);
        p.setColor(Color.rgb(35, 25, 25));
        c.drawCircle(w * 0.4f, h * eyeY, w * 0.04f, p);
        c.drawCircle(w * 0.6f, h * eyeY, w * 0.04f, p);
        p.setColor(Color.rgb(110, 40, 40));
        c.drawRect(w * 0.42f, h * 0.62f, w * 0.58f, h * 0.64f, p);
        return b;
    }

    /** The picture as the sensor of a front camera mounted at 270 degrees delivers it. */
    public static Bitmap sideways(Bitmap upright) {
        Matrix m = new Matrix();
        // A 90 degree rotation swaps the sides: a 480×640 picture comes out 640×480. Drawing at
        // the preview's height×width therefore gives a frame of the preview's width×height.
        m.postRotate(90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true);
    }

    /** NV21 (full-range YCbCr, V before U) as a camera preview frame carries it. */
    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // The layout is a full-size luma plane of w*h bytes followed by interleaved V,U pairs at
        // half resolution in each direction; for a 4×2 picture that is 8 + 4 = 12 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = px[j * w + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int bl = c & 0xff;
                out[j * w + i] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * bl);
                if (j % 2 == 0 && i % 2 == 0) {
                    // Each chroma row holds w bytes (w/2 pairs), so the pair for an even (i, j)
                    // starts at w*h + (j/2)*w + i. Only the top-left pixel of each 2×2 block is
                    // sampled; the block is not averaged.
                    int uv = w * h + (j / 2) * w + i;
                    out[uv] = (byte) clamp(0.5 * r - 0.4187 * g - 0.0813 * bl + 128);
                    out[uv + 1] = (byte) clamp(-0.1687 * r - 0.3313 * g + 0.5 * bl + 128);
                }
            }
        }
        return out;
    }

    public static int clamp(double v) {
        // Rounds, then limits the value to 0..255: -3.2 gives 0, and 255.6 rounds to 256 and gives
        // 255. The byte cast at the callers keeps the low 8 bits, so 200 is stored as -56.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    public static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Stores the user's reference picture on the stand-in as the app's upload does (saveUserPic). */
    public static byte[] storePicture(String tid, Bitmap picture) throws Exception {
        byte[] bytes = jpeg(picture);
        // NO_WRAP Base64 has no line breaks but can contain +, / and =, so it is URL-encoded again
        // for the form body.
        String body = "TID=" + URLEncoder.encode(tid, "UTF-8") + "&image="
                + URLEncoder.encode(Base64.encodeToString(bytes, Base64.NO_WRAP), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(SPUtils.getInstance().getString("KEY_CURRENT_YM", "")
                + "api/userInfo/saveUserPic").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test. The response body is then opened and
        // closed without being read.
        assertEquals(200, conn.getResponseCode());
        conn.getInputStream().close();
        return bytes;
    }
}
