/* Stand-in for Play services' image loader: sets the image Uri on the view. */
package com.google.android.gms.common.images;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class ImageManager {
    public static ImageManager a(Context context) {
        return new ImageManager();
    }

    public void a(ImageView view, Uri uri) {
        view.setImageURI(uri);
    }
}
