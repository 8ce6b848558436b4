package org.util.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.bratebex.savanefm.MainActivity;

/**
 * Loads the station's background image from url, saves it in the file "background" and url as
 * "station_bg", then shows it. When url is the one saved (cachedUrl) and its file is there, there is
 * nothing to do: MainActivity.getImageBitmap, which gave cachedUrl, has shown that file already.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String FILE = "background";
    private final Context context;
    private final String url, cachedUrl;
    private final ImageView imageView;

    public ImageLoadTask(Context context, String url, ImageView imageView, TextView caption, String cachedUrl) {
        this.context = context;
        this.url = url;
        this.imageView = imageView;
        this.cachedUrl = cachedUrl;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // A changed url or a missing file means downloading again.
            if (url.equals(cachedUrl) && new File(context.getFilesDir(), FILE).exists()) return null;
            Bitmap bitmap;
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream gives null for data that isn't an image; nothing is then saved or
                // shown.
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap != null) {
                try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                    // PNG is lossless, so the quality 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // Null also tells onPostExecute there is nothing new to show.
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // No bitmap, whether cached, failed or undecodable, keeps the old saved url, so a failure
        // is tried again next start.
        if (bitmap == null) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Saved only after the file was written, so a saved url has its file.
        editor.putString("station_bg", url);
        editor.commit();
        imageView.setImageBitmap(bitmap);
        // main may be gone by the time the download ends.
        if (MainActivity.main != null) MainActivity.main.setBackground(bitmap);
    }
}
