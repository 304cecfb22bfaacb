// Stand-in for DocumentActivity of the MuPDF viewer (com.artifex.mupdf.viewer), which is not
// served. A plain viewer written from the app's callers (WebPresenter): it shows the file's name
// and, where android.graphics.pdf.PdfRenderer can open the file, its first page.
package com.artifex.mupdf.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Opened with ACTION_VIEW and the document's Uri as data. The caller deletes the file shortly
 * after starting this screen, so everything is read in onCreate.
 */
public class DocumentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView nameView = new TextView(this);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        nameView.setPadding(padding, padding, padding, padding);
        nameView.setText(uri == null ? "" : uri.getLastPathSegment());
        content.addView(nameView);

        Bitmap page = uri == null ? null : renderFirstPage(uri);
        if (page != null) {
            ImageView pageView = new ImageView(this);
            pageView.setAdjustViewBounds(true);
            pageView.setImageBitmap(page);
            content.addView(pageView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * The first page drawn on white at the screen's width, or null when the file cannot be opened
     * or rendered (missing, not a PDF, protected, or no pages).
     */
    private Bitmap renderFirstPage(Uri uri) {
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (renderer.getPageCount() < 1) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                int width = getResources().getDisplayMetrics().widthPixels;
                if (width <= 0) {
                    width = page.getWidth();
                }
                int height = Math.max(1, (int) ((long) page.getHeight() * width / Math.max(1, page.getWidth())));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
