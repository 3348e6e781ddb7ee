// Stand-in for ML Kit's on-device TextRecognizer (not served here). The reading is real: the
// bitmap's pixels go to Debian's tesseract (`tesseract FILE stdout -l por tsv`) and its words are
// joined into lines, with their boxes, in tesseract's blocks. A failed run fails the task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer implements AutoCloseable {
    TextRecognizer() {}

    /**
     * Unlike ML Kit, whose task completes later, this blocks the calling thread until tesseract
     * exits and returns an already finished task.
     */
    public Task<Text> process(InputImage image) {
        File file = null;
        try {
            file = File.createTempFile("ocr", ".ppm");
            writePpm(image.getBitmap(), file);
            Process run = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "por", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (run.waitFor() != 0) throw new IOException("tesseract exited with " + run.exitValue());
            return Task.succeeded(parse(tsv));
        } catch (Exception e) {
            return Task.failed(e);
        } finally {
            if (file != null) file.delete();
        }
    }

    /** Binary PPM (P6), a format tesseract reads directly. */
    private static void writePpm(Bitmap bitmap, File file) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int pixel : pixels) {
                out.write(pixel >> 16 & 255);
                out.write(pixel >> 8 & 255);
                out.write(pixel & 255);
            }
        }
    }

    /** Word rows (level 5) grouped by block, paragraph and line, in tesseract's order. */
    static Text parse(String tsv) {
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) continue;
            lines.computeIfAbsent(f[2] + "/" + f[3] + "/" + f[4], k -> new ArrayList<>()).add(f);
        }
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        for (List<String[]> words : lines.values()) {
            StringBuilder text = new StringBuilder();
            Rect box = null;
            for (String[] w : words) {
                int left = Integer.parseInt(w[6]), top = Integer.parseInt(w[7]);
                Rect word = new Rect(left, top, left + Integer.parseInt(w[8]), top + Integer.parseInt(w[9]));
                if (box == null) box = word; else box.union(word);
                if (text.length() > 0) text.append(' ');
                text.append(w[11].trim());
            }
            blocks.computeIfAbsent(words.get(0)[2], k -> new ArrayList<>()).add(new Text.Line(text.toString(), box));
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (List<Text.Line> block : blocks.values()) out.add(new Text.TextBlock(block));
        return new Text(out);
    }

    /**
     * Holds nothing to release, while ML Kit's close frees the recognizer's resources.
     */
    @Override public void close() {}
}
