package com.pelsafen.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.site.SiteFiles;

/** Pages and images of the web-site stand-in for the map and UV tests. */
final class MapsSite {

    private MapsSite() {
    }

    static void write(File root, String url, byte[] body) throws IOException {
        SiteFiles.write(root, url.replaceFirst("^http://", ""), body);
    }

    static void page(File root, String url, String html) throws IOException {
        write(root, url, html.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A PNG whose width tells which image the screen shows. */
    static void image(File root, String url, int width) throws IOException {
        BufferedImage img = new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(root, url, out.toByteArray());
    }

    /**
     * An index page of dated frames as DatePageHandler reads it; with images, frame i shows
     * FOLDER/name_i.png, served with width firstWidth + i.
     */
    static void indexPage(File root, String url, String folder, String name, int frames,
            boolean withImages, int firstWidth) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < frames; i++) {
            html.append("<a id=\"enlace1_boton").append(i).append("\">1").append(i)
                    .append(":00</a><a id=\"enlace2_boton").append(i).append("\">5 mar.</a>");
        }
        if (withImages) {
            for (int i = 0; i < frames; i++) {
                String path = folder + name + "_" + i + ".png";
                html.append("<img data-src=\"/").append(path).append("\"/>");
                image(root, "www.aemet.es/" + path, firstWidth + i);
            }
        }
        page(root, url, html.append("<div id=\"animacion\"></div></body></html>").toString());
    }

    static int shownWidth(ImageView view) {
        Drawable d = view == null ? null : view.getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap().getWidth();
        }
        return -1;
    }

    /**
     * Runs the main looper, a quarter second of the clock at a time, until the condition holds
     * (loaders and Picasso work on threads; Picasso batches its results on the clock).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
