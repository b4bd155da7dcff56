package uk.co.zalnovik.aifbase_paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uk.co.zalnovik.moveit.MoveIt;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomBackgroundTest {
    @Test
    public void aLargeImageIsDownsampledStoredAtScreenWidthAndReloadedAsItIs() throws Exception {
        MoveIt game = Robolectric.buildActivity(MoveIt.class).setup().get();
        game.mScreenSize = new int[] { 400, 300 };
        File picture = new File(game.getCacheDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(1700, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        game.loadBackgroundCustomImage(Uri.fromFile(picture), false);
        assertEquals(425, game.mCustomBackground.getWidth());
        assertEquals(250, game.mCustomBackground.getHeight());
        File stored = new File(game.getExternalFilesDir(null), "custombackground.tmp");
        assertTrue(stored.exists());
        assertEquals(Uri.fromFile(stored), game.mCustomBackgroundPath);

        game.loadBackgroundCustomImage(game.mCustomBackgroundPath, false);
        assertEquals(400, game.mCustomBackground.getWidth());
        assertEquals(235, game.mCustomBackground.getHeight());
    }
}
