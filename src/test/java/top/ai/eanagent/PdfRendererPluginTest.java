/*
 * Tests renderPage and clearCache against a local HTTP server that serves a two-page PDF built
 * with PDFBox. Each test gets a fresh server on a free port and a fresh activity. The server
 * counts requests so the document cache can be checked. A second path fails on its first two
 * requests to show that a failed download does not stick.
 */
package top.ai.eanagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfRendererPluginTest {
    private HttpServer server;
    /**
     * Counts hits on /doc.pdf only; the cache test expects exactly one across two renders.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String url;
    private PageCalls page;

    @Before
    public void serveTwoPagePdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // Page 0 is 200 by 100 points; page 1 is A4 (595 by 842) with a filled rectangle, so
            // each page's size shows in the result.
            document.addPage(new PDPage(new PDRectangle(200, 100)));
            PDPage a4 = new PDPage(PDRectangle.A4);
            document.addPage(a4);
            try (PDPageContentStream content = new PDPageContentStream(document, a4)) {
                content.addRect(50, 50, 300, 400);
                content.fill();
            }
            document.save(pdf);
        }
        // Port 0 lets the system pick a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, pdf.size());
            exchange.getResponseBody().write(pdf.toByteArray());
            exchange.close();
        });
        // Its first answer is no PDF, its second breaks off halfway, its third is whole.
        AtomicInteger lateRequests = new AtomicInteger();
        server.createContext("/late.pdf", exchange -> {
            int n = lateRequests.incrementAndGet();
            byte[] body = n == 1 ? "bad".getBytes() : pdf.toByteArray();
            // Request 1 sends the three bytes of "bad" with their length; later requests send
            // length 0, which HttpServer takes as a chunked body of unknown length, so request 2
            // can stop halfway.
            exchange.sendResponseHeaders(200, n == 1 ? body.length : 0);
            exchange.getResponseBody().write(body, 0, n == 2 ? body.length / 2 : body.length);
            if (n == 2) {
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf";
        page = new PageCalls();
    }

    @After
    public void stopServer() throws Exception {
        // Removes the cached PDF after every test; its answer is not read.
        page.call("PdfRenderer", "clearCache", new JSObject());
        server.stop(0);
    }

    private void render(JSObject options) throws Exception {
        page.call("PdfRenderer", "renderPage", options);
    }

    @Test
    public void rendersAPageToAJpegAndCachesTheDocument() throws Exception {
        // Pages are 0-based, so page 1 is the A4 page: height = 842 * 300 / 595 = 424 in integer
        // arithmetic.
        render(new JSObject().put("url", url).put("page", 1).put("width", 300));
        JSObject result = page.resolved();
        assertEquals(2, (int) result.getInteger("pageCount"));
        assertEquals(300, (int) result.getInteger("width"));
        assertEquals(842 * 300 / 595, (int) result.getInteger("height"));
        File jpeg = new File(URI.create(result.getString("path")));
        BufferedImage image = ImageIO.read(jpeg);
        assertEquals(300, image.getWidth());
        // x 290 maps to about 575 points, past the rectangle's right edge at 350, so this pixel
        // must be paper.
        Color paper = new Color(image.getRGB(290, 10));
        assertTrue(paper.getRed() > 245 && paper.getGreen() > 245 && paper.getBlue() > 245);

        // With no page or width, page 0 is drawn at its own width of 200 points.
        render(new JSObject().put("url", url));
        assertEquals(200, (int) page.resolved().getInteger("width"));
        // Still one request, so the second render read the document from the cache.
        assertEquals(1, requests.get());

        File cached = new File(page.activity.getCacheDir(), "pdf_cache_" + Math.abs(url.hashCode()) + ".pdf");
        assertTrue(cached.exists());
        page.call("PdfRenderer", "clearCache", new JSObject());
        page.resolved();
        assertFalse(cached.exists());
    }

    @Test
    public void rejectsMissingUrlBadPageAndFailedDownloadOrRender() throws Exception {
        render(new JSObject());
        assertEquals("Missing url", page.rejected());
        render(new JSObject().put("url", url).put("page", 2));
        assertEquals("Invalid page number", page.rejected());
        // No context serves missing.pdf, so HttpServer answers 404 and the download fails.
        render(new JSObject().put("url", url.replace("doc.pdf", "missing.pdf")));
        assertTrue(page.rejected().startsWith("Render failed: "));

        // A width of 0 fails while rendering; the plain render after it still resolves, so that
        // failure leaves the document usable.
        render(new JSObject().put("url", url).put("width", 0));
        assertTrue(page.rejected().startsWith("Render failed: "));
        render(new JSObject().put("url", url));
        page.resolved();

        String late = url.replace("doc", "late");
        // The first render gets "bad" (no PDF) and the second a cut-off body; both reject. The
        // third resolves with both pages, so neither bad download was kept.
        render(new JSObject().put("url", late));
        page.rejected();
        render(new JSObject().put("url", late));
        page.rejected();
        render(new JSObject().put("url", late));
        assertEquals(2, (int) page.resolved().getInteger("pageCount"));
    }
}
