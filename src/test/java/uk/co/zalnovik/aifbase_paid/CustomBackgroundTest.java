/*
 * Robolectric tests of the game activity's custom-background loader: one checks how a large
 * picture is scaled, stored and reloaded, the other that a picture from a content provider decodes
 * whatever columns the provider's query offers. Each test builds the activity, then sets a 400 by
 * 300 screen size before loading.
 */
package uk.co.zalnovik.aifbase_paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uk.co.zalnovik.moveit.MoveIt;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, so the sizes asserted
 * come from actual images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomBackgroundTest {
    /** A gallery whose query answers with the given columns and no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by each test before a load; query ignores its arguments and answers with these
         * columns and no row.
         */
        static String[] columns;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aLargeImageIsDownsampledStoredAtScreenWidthAndReloadedAsItIs() throws Exception {
        MoveIt game = Robolectric.buildActivity(MoveIt.class).setup().get();
        game.mScreenSize = new int[] { 400, 300 };
        File picture = new File(game.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(1700, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        game.loadBackgroundCustomImage(Uri.fromFile(picture), false);
        // 1700 by 1000 loads as 425 by 250, a quarter of each side.
        assertEquals(425, game.mCustomBackground.getWidth());
        assertEquals(250, game.mCustomBackground.getHeight());
        // The loader keeps a copy in the app's external files directory and remembers its Uri in
        // mCustomBackgroundPath.
        File stored = new File(game.getExternalFilesDir(null), "custombackground.tmp");
        assertTrue(stored.exists());
        assertEquals(Uri.fromFile(stored), game.mCustomBackgroundPath);

        game.loadBackgroundCustomImage(game.mCustomBackgroundPath, false);
        // The stored copy is at the 400-pixel screen width, and its height is 235 because 250 *
        // 400 / 425 is 235.3.
        assertEquals(400, game.mCustomBackground.getWidth());
        assertEquals(235, game.mCustomBackground.getHeight());
    }

    @Test
    public void aPictureFromAProviderWithNoFilePathOrNoRowLoads() throws Exception {
        MoveIt game = Robolectric.buildActivity(MoveIt.class).setup().get();
        game.mScreenSize = new int[] { 400, 300 };
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/1");
        // Registers the Gallery class under the authority "gallery", so queries on the content Uri
        // reach it, while the shadow resolver serves the PNG bytes for reads.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        // A display-name column only, so the query gives no file path column.
        Gallery.columns = new String[] { OpenableColumns.DISPLAY_NAME };
        game.loadBackgroundCustomImage(uri, false);
        // The 200-pixel picture is narrower than the screen and keeps its width.
        assertEquals(200, game.mCustomBackground.getWidth());

        // The path column exists but the cursor has no row, and the picture still decodes from the
        // stream.
        Gallery.columns = new String[] { MediaStore.Images.Media.DATA };
        game.loadBackgroundCustomImage(uri, false);
        assertEquals(200, game.mCustomBackground.getWidth());
    }
}
