/*
 * Makes PdfDocument work in tests without native code. startPage hands out a Page whose canvas
 * draws into a new white bitmap, finishPage keeps the bitmap of the latest started page, and
 * writeTo turns every kept bitmap into a PDF 1.4 file with one image per page. Each startPage must
 * be followed by its finishPage before the next one, because finishPage stores only the current
 * bitmap. The whole file is built in memory first, because the cross-reference table needs the
 * byte offset of every object.
 */
package com.soltador.testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the platform's PDF writer (native Skia code that Robolectric lacks): each page's
 * canvas draws into a bitmap, and writeTo writes a plain PDF with one full-page image per page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Finished page bitmaps in page order; writeTo numbers each page's PDF objects by its index
     * here.
     */
    private final List<Bitmap> mPages = new ArrayList<>();
    /**
     * Bitmap of the page most recently started; the canvas handed out with its Page draws into it.
     */
    private Bitmap mCurrent;

    /**
     * Replaces the constructor body, so building a PdfDocument runs none of the platform's setup.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        // One pixel per PDF point. A new ARGB bitmap starts transparent black, and writeTo drops
        // alpha, so erasing to white keeps unpainted areas white.
        mCurrent = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        mCurrent.eraseColor(Color.WHITE);
        // Page has no public constructor, so it is reached by reflection and given the canvas over
        // the current bitmap.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(mCurrent), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page argument is ignored; the bitmap from the last startPage is what gets kept.
        mPages.add(mCurrent);
    }

    /**
     * Nothing native to release; the kept bitmaps stay available to writeTo.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Writing into memory lets pdf.size() give each object's byte offset just before it is
        // written.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = mPages.size();
        // Objects: 1 catalog, 2 pages, then per page: page, content, image
        write(pdf, "%PDF-1.4\n");
        // Offsets are recorded in object order, so index k holds the offset of object k+1.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Page i's page object is number 3+3i; two pages give the kids list "3 0 R 6 0 R ".
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + n + " >> endobj\n");
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = mPages.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Page i uses three objects: the page itself, page+1 for its content and page+2 for
            // its image; for i = 1 these are 6, 7 and 8.
            int page = 3 + 3 * i;
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >> endobj\n");
            // The cm operator scales the unit-square image to w by h points and Do paints it; q
            // and Q save and restore the graphics state around this.
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            offsets.add(pdf.size());
            write(pdf, (page + 1) + " 0 obj << /Length " + content.length + " >> stream\n");
            pdf.write(content);
            write(pdf, "\nendstream endobj\n");
            // Stride w reads the whole bitmap row by row from the top, the sample order a PDF
            // image expects.
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // Each pixel becomes three bytes, R, G and B, with alpha dropped; a 2 by 1 page gives
            // 6 bytes before deflating. Closing the stream finishes it, so packed is complete
            // before its size is read.
            try (DeflaterOutputStream z = new DeflaterOutputStream(packed, new Deflater(Deflater.BEST_SPEED))) {
                for (int p : pixels) {
                    z.write(Color.red(p));
                    z.write(Color.green(p));
                    z.write(Color.blue(p));
                }
            }
            offsets.add(pdf.size());
            // /Length is the deflated size, and /FlateDecode tells readers to inflate the stream.
            write(pdf, (page + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + packed.size() + " >> stream\n");
            pdf.write(packed.toByteArray());
            write(pdf, "\nendstream endobj\n");
        }
        // startxref must give the offset of the xref keyword, so it is taken before that keyword
        // is written.
        int xref = pdf.size();
        // The count includes object 0, the free-list head. Each entry is exactly 20 bytes, as the
        // xref format requires.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        // /Size also counts object 0; one page makes 5 objects, so /Size is 6.
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    /**
     * Every header is ASCII, one byte per character, so pdf.size() stays equal to the byte offset.
     */
    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
