/* Stand-in for Play services' image loader: sets the image Uri on the view. */
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class ImageManager {
    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    public void loadImage(ImageView view, Uri uri) {
        // No async download or cache here.
        view.setImageURI(uri);
    }
}
