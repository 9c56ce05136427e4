/*
 * Static file helpers shared by the save, undo, redo and discard tasks: file maps a uid to a PNG
 * path, while write and readBytes move the data and turn IOExceptions into UncheckedIOException,
 * so AsyncTask methods need not declare them.
 */
package com.calrirel.arrmnke.yxbfbg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

/** Keeps the undo and redo states as PNG files, named by uid, in the app's cache dir. */
final class ImageStore {
    private ImageStore() {
    }

    static String newUid() {
        return UUID.randomUUID().toString();
    }

    static File file(Context context, String uid) {
        File dir = new File(context.getCacheDir(), "states");
        // Runs on every lookup; mkdirs does nothing once the directory exists.
        dir.mkdirs();
        return new File(dir, uid + ".png");
    }

    static void write(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and keeps alpha; the quality value does not affect it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] readBytes(Context context, String uid) {
        try {
            return Files.readAllBytes(file(context, uid).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Bitmap decodeBitmap(byte[] bytes) {
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static void delete(Context context, String uid) {
        // The result of delete is ignored, so a missing file passes silently.
        file(context, uid).delete();
    }
}
