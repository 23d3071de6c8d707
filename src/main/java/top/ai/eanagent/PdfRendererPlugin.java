/*
 * Renders single pages of a PDF at a URL to JPEG files for the web layer. getOrCreateCache
 * downloads the document into the app cache folder, opens it with PdfRenderer and keeps the file,
 * descriptor and renderer in a static map keyed by URL, so later pages reuse them. renderPage
 * works on a new thread: it fetches the entry, renders one page scaled to a width limit under the
 * entry's lock, writes the JPEG and resolves with its file URL, page count, size and elapsed time.
 * clearCache takes the map lock, then each entry's lock, closes every entry and empties the map.
 */
package top.ai.eanagent;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "PdfRenderer")
public class PdfRendererPlugin extends Plugin {

    /**
     * Static, so every plugin instance shares it; keyed by the exact URL string, guarded by its
     * own monitor, and entries live until clearCache.
     */
    private static final Map<String, CachedPdf> cache = new HashMap<>();

    /**
     * Owns one opened document: its downloaded file, the read-only descriptor and the renderer
     * built on it. lastAccess is set at creation and after each render.
     */
    private static class CachedPdf {
        File file;
        ParcelFileDescriptor descriptor;
        PdfRenderer renderer;
        long lastAccess;

        CachedPdf(File file, ParcelFileDescriptor descriptor, PdfRenderer renderer) {
            this.file = file;
            this.descriptor = descriptor;
            this.renderer = renderer;
            this.lastAccess = System.currentTimeMillis();
        }

        /**
         * Closes the renderer, then the descriptor, then deletes the file, in that order.
         */
        void close() {
            try {
                if (renderer != null) renderer.close();
                if (descriptor != null) descriptor.close();
                if (file != null) file.delete();
            } catch (Exception e) {
            }
        }
    }

    private File downloadPdf(String urlStr) throws Exception {
        File cacheDir = getContext().getCacheDir();
        // The name depends only on the URL's hashCode, which String defines the same way on every
        // run, so the same URL maps to the same file across calls.
        File pdfFile = new File(cacheDir, "pdf_cache_" + Math.abs(urlStr.hashCode()) + ".pdf");
        // A non-empty file is reused without any network access, while a zero-length file is
        // downloaded again.
        if (pdfFile.exists() && pdfFile.length() > 0) {
            return pdfFile;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Timeouts are in milliseconds: 30 s to connect and 120 s between reads.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Accept", "application/pdf");
        // A failed download closes both streams and the connection and removes the partial file.
        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(pdfFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            pdfFile.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        return pdfFile;
    }

    private CachedPdf getOrCreateCache(String urlStr) throws Exception {
        // Download and open both happen under the map lock, so two calls for one URL cannot both
        // download, and calls for other URLs wait meanwhile.
        synchronized (cache) {
            CachedPdf cp = cache.get(urlStr);
            if (cp == null) {
                File pdfFile = downloadPdf(urlStr);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer;
                try {
                    renderer = new PdfRenderer(fd);
                } catch (Exception e) {
                    // Not a readable PDF: close it and drop the file, so the next call downloads
                    // again.
                    fd.close();
                    pdfFile.delete();
                    throw e;
                }
                cp = new CachedPdf(pdfFile, fd, renderer);
                cache.put(urlStr, cp);
            }
            return cp;
        }
    }

    @PluginMethod
    public void renderPage(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Missing url");
            return;
        }
        // page is zero-based and defaults to 0; width defaults to 720 pixels.
        final int pageIdx = call.getInt("page", 0);
        final int maxWidth = call.getInt("width", 720);

        new Thread(() -> {
            try {
                long t0 = System.currentTimeMillis();
                CachedPdf cp = getOrCreateCache(url);
                int totalPages = cp.renderer.getPageCount();
                // The range check comes after download and open, so an invalid page still leaves
                // the document cached.
                if (pageIdx < 0 || pageIdx >= totalPages) {
                    call.reject("Invalid page number");
                    return;
                }
                int targetWidth;
                int targetHeight;
                Bitmap bitmap;
                // A renderer opens one page at a time and clearCache closes it, so both hold the
                // document's lock; the page is closed even when rendering fails.
                synchronized (cp) {
                    PdfRenderer.Page page = cp.renderer.openPage(pageIdx);
                    try {
                        int pageWidth = page.getWidth();
                        int pageHeight = page.getHeight();
                        // Pages narrower than the limit keep their width and height follows the
                        // aspect ratio: a 612×792 page with width 300 gives 300×388 (792·300/612 =
                        // 388.2, truncated), while with width 720 it stays 612×792. A width of 0
                        // or less makes createBitmap throw, which rejects.
                        targetWidth = Math.min(maxWidth, pageWidth);
                        targetHeight = (int)((double)pageHeight * targetWidth / pageWidth);
                        bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                        // Filled white first because JPEG keeps no alpha and the page is drawn
                        // over the bitmap's existing pixels.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        page.close();
                    }
                }

                // The name includes the page and the current time, so each render writes a new
                // file; clearCache deletes only the downloaded PDFs, not these images.
                File outFile = new File(getContext().getCacheDir(), "pdf_page_" + pageIdx + "_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(outFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.close();
                bitmap.recycle();
                cp.lastAccess = System.currentTimeMillis();

                JSObject ret = new JSObject();
                ret.put("path", "file://" + outFile.getAbsolutePath());
                ret.put("pageCount", totalPages);
                ret.put("width", targetWidth);
                ret.put("height", targetHeight);
                // Elapsed milliseconds for the whole call, including the download on a first
                // request.
                ret.put("cost", System.currentTimeMillis() - t0);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Render failed: " + e.getMessage(), e);
            }
        }).start();
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        // Locks the map and then each entry, so the call waits for any page render in progress on
        // that entry before closing it.
        synchronized (cache) {
            for (CachedPdf cp : cache.values()) {
                synchronized (cp) {
                    cp.close();
                }
            }
            cache.clear();
        }
        call.resolve();
    }
}
