package com.ralvavan.dp.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for spreads: multi-valued attributes (several image paths or page indexes in one
 * string), images of the sub-pages drawn side by side, and page labels.
 */
public final class SpreadHelper {

    /**
     * Regex for String.split: either ',' or ';' separates values.
     */
    private static final String SEPARATORS = "[,;]";

    /**
     * Folder, next to the PDF, of the thumbnails rendered from PDF pages. A dot folder: the
     * document hash skips it, and its files are plain (never decrypted).
     */
    private static final String RENDERED_THUMBNAILS_FOLDER = ".thumbnails";
    /**
     * Height in pixels of a rendered PDF thumbnail; its width follows the page ratio.
     */
    private static final int RENDERED_THUMBNAIL_HEIGHT = 512;
    /**
     * Serializes thumbnail creation. Without it, two threads could both miss the file and write
     * the same .part file.
     */
    private static final Object RENDER_LOCK = new Object();

    private SpreadHelper() {
    }

    /**
     * Splits a multi-valued attribute ("a.jpg,b.jpg", "4,5"; ',' or ';') into trimmed, non-empty
     * values; empty for null. When the first value is a path, later relative paths are resolved
     * against its folder (or the nearest parent folder where the file exists), as the parser only
     * prefixes the whole attribute once.
     */
    public static List<String> splitString(String value) {
        List<String> result = new ArrayList<String>();
        if (value == null) {
            return result;
        }
        for (String part : value.split(SEPARATORS)) {
            String s = part.trim();
            if (s.length() > 0) {
                result.add(s);
            }
        }
        // Example: "/doc/img/a.jpg,b.jpg" gives "/doc/img/a.jpg" and "/doc/img/b.jpg" when that
        // file exists.
        if (result.size() > 1) {
            File firstParent = new File(result.get(0)).getParentFile();
            // A first value without a path separator, such as the page indexes "4,5", leaves the
            // rest untouched.
            if (firstParent != null && result.get(0).contains(File.separator)) {
                for (int i = 1; i < result.size(); i++) {
                    String s = result.get(i);
                    // Absolute paths and URLs are kept as they are.
                    if (!s.startsWith(File.separator) && !s.contains("://")) {
                        result.set(i, resolve(firstParent, s));
                    }
                }
            }
        }
        return result;
    }

    private static String resolve(File folder, String relative) {
        File dir = folder;
        // Walks up to the root: from /doc/img it tries /doc/img/b.jpg, then /doc/b.jpg, then
        // /b.jpg.
        while (dir != null) {
            File candidate = new File(dir, relative);
            if (candidate.exists()) {
                return candidate.getPath();
            }
            dir = dir.getParentFile();
        }
        // When no candidate exists, the path stays under the first value's folder; decodeSize will
        // later treat it as unreadable.
        return new File(folder, relative).getPath();
    }

    /**
     * Raw size of the images drawn side by side at a common height (the largest one):
     * {width, height}; {0, 0} when none can be read.
     */
    public static int[] decodeSizeBitmaps(List<String> paths) {
        // Unreadable images are left out rather than counted as zero width. With none readable,
        // the result is {0, 0}.
        List<int[]> sizes = decodeSizes(paths);
        int height = 0;
        for (int[] size : sizes) {
            height = Math.max(height, size[1]);
        }
        double width = 0;
        for (int[] size : sizes) {
            // Each image is scaled to the common height: 400x600 and 800x1200 give height 1200 and
            // width 800 + 800 = 1600. decodeSize guarantees size[1] > 0.
            width += (double) size[0] * height / size[1];
        }
        return new int[] { (int) Math.round(width), height };
    }

    /** Size of the bitmap concatBitmaps would produce. */
    public static Constants.Size getSizeOfConcatBitmaps(List<String> paths, PreviewConstraint constraint) {
        // Skips unreadable paths the same way concatBitmaps does, without a maxResolution.
        int[] raw = decodeSizeBitmaps(paths);
        return targetSize(raw, constraint, null);
    }

    public static Bitmap concatBitmaps(List<String> paths, PreviewConstraint constraint) {
        return concatBitmaps(paths, constraint, null);
    }

    /**
     * Decodes the images and draws them side by side at a common height, the whole scaled to the
     * constraint (and within maxResolution when given, x = width, y = height). Null when no image
     * can be read.
     */
    public static Bitmap concatBitmaps(List<String> paths, PreviewConstraint constraint, Point maxResolution) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        // Unreadable paths are dropped before measuring, so they take no room in the result.
        List<String> readable = new ArrayList<String>();
        List<int[]> sizes = new ArrayList<int[]>();
        for (String path : paths) {
            int[] size = decodeSize(path);
            if (size != null) {
                readable.add(path);
                sizes.add(size);
            }
        }
        if (readable.isEmpty()) {
            return null;
        }
        int rawHeight = 0;
        for (int[] size : sizes) {
            rawHeight = Math.max(rawHeight, size[1]);
        }
        double rawWidth = 0;
        for (int[] size : sizes) {
            rawWidth += (double) size[0] * rawHeight / size[1];
        }
        Constants.Size target = targetSize(new int[] { (int) Math.round(rawWidth), rawHeight }, constraint, maxResolution);
        // At least 1 pixel, since Bitmap.createBitmap rejects a zero width or height, which a
        // small constraint could round down to.
        int targetHeight = Math.max(1, (int) Math.round(target.height));
        int targetWidth = Math.max(1, (int) Math.round(target.width));

        Bitmap result = null;
        Canvas canvas = null;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        double x = 0;
        for (int i = 0; i < readable.size(); i++) {
            int[] size = sizes.get(i);
            // x stays a double and each edge is rounded on its own, so neighbouring images meet
            // without gaps or overlaps.
            double width = (double) size[0] * targetHeight / size[1];
            // Decodes at a power-of-two reduction that still leaves at least the target height;
            // drawing scales the rest.
            Bitmap bitmap = decode(readable.get(i), sampleSize(size[1], targetHeight));
            if (bitmap == null) {
                // An image that fails to decode leaves its slot blank and keeps the others in
                // place.
                x += width;
                continue;
            }
            // A single image skips the canvas: it is returned as decoded when it already has the
            // target size, else scaled to it.
            if (readable.size() == 1) {
                if (bitmap.getWidth() == targetWidth && bitmap.getHeight() == targetHeight) {
                    return bitmap;
                }
                return BitmapUtils.createScaledBitmapNRecycle(bitmap, targetWidth, targetHeight, true);
            }
            if (result == null) {
                // Created only after the first successful decode, so the result is null when every
                // decode fails.
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(result);
            }
            Rect dst = new Rect((int) Math.round(x), 0, (int) Math.round(x + width), targetHeight);
            canvas.drawBitmap(bitmap, null, dst, paint);
            // Recycled right after drawing, to free its pixels before the next decode.
            bitmap.recycle();
            x += width;
        }
        return result;
    }

    /**
     * Label of a page for display: its page index counted from 1 ("5"), "4-5" for a spread of
     * several pages, else its name (empty when it has neither).
     */
    public static String getPageIndexForDisplay(Page page) {
        if (page == null) {
            return "";
        }
        // A null or empty page index gives no values and falls back to the name.
        List<String> indexes = splitString(page.getPageIndex());
        if (indexes.isEmpty()) {
            return page.getName() != null ? page.getName() : "";
        }
        String first = displayIndex(indexes.get(0));
        if (indexes.size() == 1) {
            return first;
        }
        // Indexes are 0-based and only the first and last are shown: "3,4" shows "4-5" and "3,4,5"
        // shows "4-6". Non-numeric values are shown as they are.
        return first + "-" + displayIndex(indexes.get(indexes.size() - 1));
    }

    private static String displayIndex(String index) {
        try {
            return String.valueOf(Integer.parseInt(index) + 1);
        } catch (NumberFormatException e) {
            return index;
        }
    }

    /**
     * Thumbnail path(s) of a page whose document gave none: its preview image(s) when it has
     * some, else one image per background (the image itself, or the PDF page rendered once into
     * a .thumbnails folder next to the PDF). Null when there is none.
     */
    static String getDefaultThumbnailFilePath(Page page) {
        String preview = page.getPreviewFilePath();
        // Only a preview containing ".jpg" or ".png" is used; any other preview falls through to
        // the backgrounds.
        if (preview != null && (preview.contains(".jpg") || preview.contains(".png"))) {
            return preview;
        }
        StringBuilder paths = new StringBuilder();
        for (LayoutElementDescription background : page.getBackgroundElements()) {
            String path = null;
            if (background instanceof LEPDFDescription) {
                LEPDFDescription pdf = (LEPDFDescription) background;
                if (pdf.getFileSource() != null) {
                    // PDF backgrounds are rendered to a JPEG, image backgrounds are used directly,
                    // and any other background adds nothing.
                    path = renderedThumbnail(pdf.getFileSource().getAbsoluteFilePath(), pdf.getPageIndex());
                }
            } else if (background instanceof LEImageDescription) {
                path = ((LEImageDescription) background).getFilePath();
            }
            if (path != null) {
                if (paths.length() > 0) {
                    paths.append(Spread.JOIN_SEPARATOR);
                }
                paths.append(path);
            }
        }
        return paths.length() > 0 ? paths.toString() : null;
    }

    /** Path of the JPEG of the PDF page, rendered on first use; null when it can't be made. */
    private static String renderedThumbnail(String pdfPath, int pageIndex) {
        if (pdfPath == null || !new File(pdfPath).exists()) {
            return null;
        }
        File pdf = new File(pdfPath);
        // Example: page 3 of /doc/book.pdf gives /doc/.thumbnails/book.pdf-3.jpg.
        File thumbnail = new File(new File(pdf.getParentFile(), RENDERED_THUMBNAILS_FOLDER), pdf.getName() + "-" + pageIndex + ".jpg");
        synchronized (RENDER_LOCK) {
            // Checked under the lock, so a thumbnail made by another thread is reused rather than
            // rendered twice.
            if (thumbnail.exists()) {
                return thumbnail.getPath();
            }
            Bitmap bitmap;
            PdfContainerNewLib renderer = PdfContainerNewLib.getInstance();
            // The renderer is one shared instance. Holding its lock keeps other threads that lock
            // it from switching the open document between open and getPageBitmap.
            synchronized (renderer) {
                renderer.open(pdfPath);
                Constants.Size size = renderer.GetPageSize(pageIndex);
                // A missing or degenerate page size gives no thumbnail and avoids dividing by a
                // zero height.
                if (size == null || size.width <= 0 || size.height <= 0) {
                    return null;
                }
                int height = RENDERED_THUMBNAIL_HEIGHT;
                // Example: a 600x800 page gives a 384x512 thumbnail.
                int width = Math.max(1, (int) Math.round(height * size.width / size.height));
                bitmap = renderer.getPageBitmap(pageIndex, 0, 0, width, height);
            }
            if (bitmap == null) {
                return null;
            }
            thumbnail.getParentFile().mkdirs();
            // Written to a .part file and then renamed, so the thumbnail path never holds a
            // half-written JPEG that the exists check would take as done.
            File part = new File(thumbnail.getPath() + ".part");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(part);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                // Closed before the rename; out is set to null so finally does not close it again.
                out.close();
                out = null;
                if (!part.renameTo(thumbnail)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            } finally {
                IOUtils.closeQuietly(out);
                bitmap.recycle();
                // After a successful rename there is no .part file left to delete; after any
                // failure this removes the leftover.
                part.delete();
            }
            return thumbnail.getPath();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Internals
    // /////////////////////////////////////////////////////////////////////////

    private static Constants.Size targetSize(int[] raw, PreviewConstraint constraint, Point maxResolution) {
        double width = raw[0];
        double height = raw[1];
        if (width <= 0 || height <= 0) {
            return new Constants.Size(0, 0);
        }
        double scale = 1;
        // A size of 0 or less means no constraint.
        if (constraint != null && constraint.size > 0) {
            if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
                scale = constraint.size / height;
            } else {
                // Any orientation other than height fixes the width.
                scale = constraint.size / width;
            }
            // Example: a 300-pixel-high image under a height constraint of 600 stays at 300 when
            // canUpscale is false.
            if (!constraint.canUpscale && scale > 1) {
                scale = 1;
            }
        }
        if (maxResolution != null && maxResolution.x > 0 && maxResolution.y > 0) {
            // maxResolution can only shrink: 2000x1000 within 1024x1024 gives a scale of 0.512.
            scale = Math.min(scale, Math.min(maxResolution.x / width, maxResolution.y / height));
        }
        return new Constants.Size(width * scale, height * scale);
    }

    private static List<int[]> decodeSizes(List<String> paths) {
        List<int[]> sizes = new ArrayList<int[]>();
        if (paths != null) {
            for (String path : paths) {
                int[] size = decodeSize(path);
                if (size != null) {
                    sizes.add(size);
                }
            }
        }
        return sizes;
    }

    /** {width, height} of an image file, or null when it can't be read. */
    private static int[] decodeSize(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        InputStream in = openImage(path);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header; no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // Rejecting non-positive sizes keeps size[1] nonzero for the later divisions by
            // height.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            return new int[] { options.outWidth, options.outHeight };
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static Bitmap decode(String path, int sampleSize) {
        InputStream in = openImage(path);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /** Document images through the factory (decrypted when needed); rendered thumbnails as is. */
    private static InputStream openImage(String path) {
        File file = new File(path);
        // Rendered thumbnails are recognised by folder name alone, so any image in a folder named
        // .thumbnails is read without the factory.
        if (file.getParentFile() != null && RENDERED_THUMBNAILS_FOLDER.equals(file.getParentFile().getName())) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        return InputStreamFactory.getInstance().createImageInputStream(path);
    }

    /** Largest power of two keeping the decoded height at least the target height. */
    private static int sampleSize(int height, int targetHeight) {
        int sample = 1;
        // Example: height 2000 and target 512 give 2, since 2000/2 = 1000 fits but 2000/4 = 500 is
        // below 512. targetHeight is at least 1 here.
        while (height / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        return sample;
    }
}
