/*
 * Stand-in for ML Kit's on-device text recognition. It hands the image's pixels to Tesseract
 * (tess4j over Debian's libtesseract) and returns its text lines, grouped into blocks, with their
 * bounding boxes in the image's pixel coordinates.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public final class TextRecognition {
    private static final String[] TESSDATA = {
            System.getenv("TESSDATA_PREFIX"), "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata"};

    private TextRecognition() { }

    /**
     * Unlike ML Kit's own on-device model, this stub recognises with Tesseract, using the first
     * listed tessdata folder holding the language file, and sets no data path if none does.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        Engine tesseract = new Engine();
        for (String path : TESSDATA) {
            if (path != null && new File(path, options.language + ".traineddata").isFile()) {
                tesseract.setDatapath(path);
                break;
            }
        }
        tesseract.setLanguage(options.language);
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                return new Task<>(() -> tesseract.recognize(image.getBitmapInternal()));
            }

            @Override
            public void close() { }
        };
    }

    /**
     * Hands the pixels to Tesseract as raw RGB bytes (TessBaseAPISetImage), so that no Leptonica
     * conversion is needed: tess4j's own image path binds every function of the Leptonica release
     * it was built for, which the system's older Leptonica may lack.
     */
    private static final class Engine extends Tesseract {
        synchronized Text recognize(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
            // Transparent parts are laid on white, as a photo's paper would be.
            for (int pixel : pixels) {
                int alpha = pixel >>> 24;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    rgb.put((byte) ((((pixel >> shift) & 0xFF) * alpha + 255 * (255 - alpha)) / 255));
                }
            }
            rgb.flip();
            init();
            try {
                setVariables();
                setImage(width, height, rgb, 24);
                getAPI().TessBaseAPIRecognize(getHandle(), null);
                List<Text.TextBlock> blocks = new ArrayList<>();
                for (Word block : words(ITessAPI.TessPageIteratorLevel.RIL_BLOCK)) {
                    blocks.add(new Text.TextBlock(rect(block.getBoundingBox())));
                }
                for (Word line : words(ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
                    String text = line.getText().trim();
                    if (text.isEmpty()) continue;
                    Rect box = rect(line.getBoundingBox());
                    Text.TextBlock owner = null;
                    for (Text.TextBlock block : blocks) {
                        // ML Kit groups lines into blocks itself; here each Tesseract line joins
                        // the first block whose box holds its centre, or gets a block of its own.
                        if (block.getBoundingBox().contains(box.centerX(), box.centerY())) { owner = block; break; }
                    }
                    if (owner == null) { owner = new Text.TextBlock(box); blocks.add(owner); }
                    owner.getLines().add(new Text.Line(text, box));
                }
                blocks.removeIf(block -> block.getLines().isEmpty());
                return new Text(blocks);
            } finally {
                dispose();
            }
        }

        /** The recognised page's items at this level, with their text and bounding boxes. */
        private List<Word> words(int level) {
            List<Word> out = new ArrayList<>();
            ITessAPI.TessResultIterator iterator = getAPI().TessBaseAPIGetIterator(getHandle());
            if (iterator == null) return out;
            ITessAPI.TessPageIterator page = getAPI().TessResultIteratorGetPageIterator(iterator);
            getAPI().TessPageIteratorBegin(page);
            do {
                Pointer text = getAPI().TessResultIteratorGetUTF8Text(iterator, level);
                if (text == null) continue;
                String value = text.getString(0);
                getAPI().TessDeleteText(text);
                IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1);
                IntBuffer right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
                getAPI().TessPageIteratorBoundingBox(page, level, left, top, right, bottom);
                out.add(new Word(value, 0f, new Rectangle(left.get(0), top.get(0), right.get(0) - left.get(0), bottom.get(0) - top.get(0))));
            } while (getAPI().TessPageIteratorNext(page, level) == ITessAPI.TRUE);
            getAPI().TessResultIteratorDelete(iterator);
            return out;
        }
    }

    private static Rect rect(Rectangle r) {
        return new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
    }
}
