/*
 * Loads the cover bitmap for one voice off the main thread and hands it to the UI. It first looks
 * in the activity's shared LRU cache under cacheKey. On a miss, and only when fetchRemote is set,
 * it downloads the cover through the session client, decodes it downsampled and caches it. If
 * nothing results, it uses the fallback bitmap, either cached under fallbackKey or decoded from
 * fallbackResId. Any bitmap found is posted through activity.runOnMain as a BitmapApplier
 * together with cacheKey, imageView and container.
 */
package app.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import cn.lanvinor.android.MainActivity;

import app.eq.ModelInfo;
import app.voice.SessionApiClient;

import java.net.URLEncoder;

public final class ThumbnailLoader implements Runnable {
    public final MainActivity activity;
    public final ImageView imageView;
    public final View container;
    public final String cacheKey;
    public final String fallbackKey;
    public final int fallbackResId;
    public final boolean fetchRemote;
    public final String voiceId;
    public final ModelInfo voice;

    public ThumbnailLoader(MainActivity activity, String cacheKey, boolean fetchRemote, String voiceId, ModelInfo voice, String fallbackKey, int fallbackResId, ImageView imageView, View container) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.fetchRemote = fetchRemote;
        this.voiceId = voiceId;
        this.voice = voice;
        this.fallbackKey = fallbackKey;
        this.fallbackResId = fallbackResId;
        this.imageView = imageView;
        this.container = container;
    }

    @Override
    public final void run() {
        String voiceId = this.voiceId;
        MainActivity activity = this.activity;
        LruCache<String, Bitmap> bitmaps = activity.coverCache;
        String cacheKey = this.cacheKey;

        // A cache hit skips both the network request and the fallback.
        Bitmap bitmap = bitmaps.get(cacheKey);
        if (bitmap == null && fetchRemote) {
            SessionApiClient client = activity.accountSession;
            ModelInfo info = voice;
            int num = info.slotIndex;
            String coverPath = info.coverImage;
            byte[] bytes = null;
            // A null or blank coverPath means no request is made, so bytes stays null and the
            // fallback path runs.
            if (coverPath != null && !coverPath.trim().isEmpty()) {
                try {
                    String voiceKey = SessionApiClient.safeDirectoryName(voiceId);
                    String fileName = coverPath.trim();
                    // keep only the file name after the last path separator
                    int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                    if (sep >= 0) {
                        fileName = fileName.substring(sep + 1);
                    }
                    if (!fileName.isEmpty()) {
                        // The request path is /audio/proxy/voice-changer/{voiceKey}/{id}/{file}.
                        // URLEncoder turns spaces into '+', which is replaced with %20 for path
                        // segments, so "my cover.png" becomes "my%20cover.png".
                        bytes = client.downloadBytes("/audio/proxy/voice-changer/"
                                + URLEncoder.encode(voiceKey, "UTF-8").replace("+", "%20")
                                + "/" + num + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
                    }
                } catch (Exception e) {
                }
            }
            if (bytes != null && bytes.length > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This first pass reads only the image dimensions into opts, without allocating
                // pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length, opts);
                int sideMax = Math.max(opts.outWidth,
                    opts.outHeight);
                int decodeStepDown = 1;
                // Images up to 320 px on the longest side decode at full size. Larger ones use at
                // least 2: 400 px gives 400/240=1, raised to 2, and 1000 px gives 4.
                if (sideMax > 320) {
                    decodeStepDown = Math.max(2, sideMax / 240);
                }
                opts.inSampleSize = decodeStepDown;
                opts.inJustDecodeBounds = false;
                Bitmap bmFetch = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                // Only a successful decode is cached. A null decode leaves bitmap null, so the
                // fallback below is used.
                if (bmFetch != null) {
                    bitmaps.put(cacheKey, bmFetch);
                }
                bitmap = bmFetch;
            }
        }
        // Reached on a cache miss without fetching, or when the download or decode produced
        // nothing.
        if (bitmap == null) {
            String fallbackKey = this.fallbackKey;
            bitmap = bitmaps.get(fallbackKey);
            if (bitmap == null) {
                BitmapFactory.Options fallbackOptions = new BitmapFactory.Options();
                // The fallback resource is decoded at half resolution and cached under its own
                // key, so later loaders reuse it.
                fallbackOptions.inSampleSize = 2;
                Bitmap bmFall = BitmapFactory.decodeResource(activity.getResources(), fallbackResId, fallbackOptions);
                if (bmFall != null) {
                    bitmaps.put(fallbackKey, bmFall);
                }
                bitmap = bmFall;
            }
        }
        // When neither the cover nor the fallback is available, nothing is posted and the view is
        // left untouched.
        if (bitmap != null) {
            activity.runOnMain(new BitmapApplier(activity, cacheKey, imageView, bitmap, container));
        }
    }
}
