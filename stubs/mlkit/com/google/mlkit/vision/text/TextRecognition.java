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

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TextRecognition {
    private static final String[] TESSDATA = {
            System.getenv("TESSDATA_PREFIX"), "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata"};

    private TextRecognition() { }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        Tesseract tesseract = new Tesseract();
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
                return new Task<>(() -> recognize(tesseract, image.getBitmapInternal()));
            }

            @Override
            public void close() { }
        };
    }

    private static synchronized Text recognize(Tesseract tesseract, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Word block : tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_BLOCK)) {
            blocks.add(new Text.TextBlock(rect(block.getBoundingBox())));
        }
        for (Word line : tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
            String text = line.getText() == null ? "" : line.getText().trim();
            if (text.isEmpty()) continue;
            Rect box = rect(line.getBoundingBox());
            Text.TextBlock owner = null;
            for (Text.TextBlock block : blocks) {
                if (block.getBoundingBox().contains(box.centerX(), box.centerY())) { owner = block; break; }
            }
            if (owner == null) { owner = new Text.TextBlock(box); blocks.add(owner); }
            owner.getLines().add(new Text.Line(text, box));
        }
        blocks.removeIf(block -> block.getLines().isEmpty());
        return new Text(blocks);
    }

    private static Rect rect(Rectangle r) {
        return new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
    }
}
