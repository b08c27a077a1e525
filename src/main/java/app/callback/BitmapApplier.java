/*
 * Applies a loaded bitmap to an ImageView when run, but only if the view's tag still equals the
 * tag captured when loading began, so a view rebound in the meantime keeps its newer image. When
 * the view is the activity's current model avatar, the same bitmap is also copied into the studio
 * cover. An optional placeholder is hidden once the image is set.
 */
package app.callback;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.lanvinor.android.MainActivity;

public final class BitmapApplier implements Runnable {
    public final MainActivity activity;
    public final String tag;
    public final ImageView imageView;
    public final Bitmap bitmap;
    public final View placeholder;

    public BitmapApplier(MainActivity activity, String tag, ImageView imageView, Bitmap bitmap, View placeholder) {
        this.activity = activity;
        this.tag = tag;
        this.imageView = imageView;
        this.bitmap = bitmap;
        this.placeholder = placeholder;
    }

    @Override
    public final void run() {
        // The view may have been rebound to another image while the bitmap was loading
        if (!this.tag.equals(imageView.getTag())) {
            return;
        }
        imageView.setImageBitmap(this.bitmap);
        // This is a reference comparison, so only that exact avatar view instance updates the
        // studio cover.
        if (imageView == activity.currentModelAvatar) {
            activity.studioCover.setImageBitmap(this.bitmap);
        }
        if (this.placeholder != null) {
            // GONE also gives up the placeholder's layout space; a null placeholder is allowed
            // and skipped.
            this.placeholder.setVisibility(View.GONE);
        }
    }
}
