/*
 * Provides the shared activity base for a family of board and card games: a startup sequence of a
 * package check, ad setup and a delayed stats and permission step, plus managed dialogs for
 * privacy consent, storage permissions, stats restore, a paid-version promotion and a seasonal
 * festive mode. Subclasses supply fonts, dialog styling, layout ids and stats storage through
 * abstract methods, and call AfterOnCreate once onCreate has created mActivityHandler. Dialog
 * buttons change flags such as mPrivacyAccepted_ and mFestiveMode, which loadSettings_Base and
 * saveSettings_Base carry across runs through SharedPreferences. The class also loads and
 * downscales a custom background image, guesses whether the user is in the EU, and builds a
 * shuffled cross-promotion grid whose icons open store pages.
 */
package uk.co.zalnovik.aifbase_paid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_3;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Acts as its own Handler.Callback: messages posted through mActivityHandler come back to
 * handleMessage on the thread that created the handler in onCreate.
 */
public abstract class AIFBase_Paid extends GooglePlusGameActivity_3 implements Handler.Callback 
{

	/**
	 * Ids of the managed dialogs that onCreateDialog_Base builds; it returns null for any other
	 * id.
	 */
	protected static final int BASE_DIALOG_PRIVACY = 700;
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;
	protected static final int BASE_DIALOG_XMAS = 702;
	protected static final int BASE_DIALOG_XMAS_REVERT= 703;
	protected static final int BASE_DIALOG_XMAS_BASIC = 704;
	protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;
	protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;
	protected static final int BASE_DIALOG_PAID_PROMO = 707;
	protected static final int BASE_DIALOG_PERMISSION_MISSING = 708;
	
	/**
	 * Message codes for mActivityHandler, dispatched in handleMessage; MESSAGE_SHOW_INTERSTITIAL
	 * is accepted but does nothing here.
	 */
	protected static final int MESSAGE_SHOW_PRIVACY = 800;
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;
	protected static final int MESSAGE_PERMISSION_REQUEST = 802;	
	
	/**
	 * Request codes handed to requestPermissions and returned in onRequestPermissionsResult; only
	 * MY_PERMISSIONS_REQUEST_LOAD_STATS is acted on there, and all four share the same explanation
	 * and missing-permission text.
	 */
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 0x191;
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 0x192;
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 0x193;
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 0x194;
	
	/**
	 * Permission and request code last routed through the explainer; the explainer and
	 * missing-permission dialogs read them back when Continue is pressed, and both are persisted,
	 * the permission under the key mPreviousPermissionExplained.
	 */
	protected String mPreviousPermission;
	protected int mPreviousPermissionIDExplained;
	/**
	 * Set once the explainer's Continue button has been pressed; from then on checkPermission and
	 * checkUserClicked_DoNotAskAgain rely on shouldShowRequestPermissionRationale to tell a plain
	 * refusal from a permanent one.
	 */
	protected boolean mShownPermissionExplainFirstTime;
	
    protected static final int NETWORK_NONE = 0;
    protected static final int NETWORK_WIFI = 1;
    protected static final int NETWORK_MOBILE = 2;  
    
	/**
	 * Set to true only by the privacy dialog's Yes button, and stored under the key
	 * mPrivacyAccepted.
	 */
	protected boolean mPrivacyAccepted_;
	/**
	 * Recomputed by isInEU on every loadSettings_Base call rather than read from settings.
	 */
	protected boolean mIsEUUser;
	protected int mGamesSinceLastAd;
    
    /**
     * Computed once in onCreate by setIsChristmasPeriod, which can only change it from false to
     * true.
     */
    protected boolean isChristmasPeriod = false;
    
    protected boolean mFestiveMode; //will this device run in festive mode by default?
    protected boolean mFestiveMode_DontAsk; //user has done the init popup about xmas mode.
    protected boolean mFestiveMode_Accepted; //user has accepted mFestiveModes enabled by popup over this main screen
    protected boolean mRevertPopupDone; //mark this as soon as the popup is done.
    /**
     * Set when the basic festive popup is dismissed, which stops showXMasModeDialog from offering
     * that popup again.
     */
    protected boolean mFestiveMode_Basic_Done;
    
    protected int mAdNetwork_;
    
    protected int mShowPopupAdCount;
    
	/**
	 * Created in onCreate and nulled in onDestroy, so posting to it is only valid between those
	 * two calls.
	 */
	protected Handler mActivityHandler;

    /**
     * Not assigned in this class; the permission checks and processMoreGamesIconClick dereference
     * it, so a subclass must set it before they run.
     */
    protected Activity mActivityContext;
	
	/**
	 * After a rescale it points at the copy storeImage writes into the app's external files dir;
	 * loading that uri again skips rescaling because it lies inside that dir.
	 */
	protected Uri mCustomBackgroundPath;
    protected Bitmap mCustomBackground = null;
    
    /**
     * Screen width and height in pixels; loadBackgroundCustomImage and scaleToScreen index it, so
     * it must be set before either runs.
     */
    protected int[] mScreenSize = null;
	protected float mDensityScale = 1.0f;
	protected int mConfigScreenSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	protected boolean mInLandscape = false;
	protected int mConfigDensity = 160;
	
	/**
	 * These revert values are only persisted here, under keys mRevertTo1 to mRevertTo4,
	 * revert_customBackground and revert_customCardBack; no other method in this class reads them.
	 */
	protected int mRevertTo1;
	protected int mRevertTo2;
	protected int mRevertTo3;
	protected int mRevertTo4;
	protected Uri mRevert_CustomBackgroundPath;
	protected Uri mRevert_Path2;
	
	protected Random mRandy = new Random();

	/**
	 * Becomes true once the must-accept prompt has been confirmed; the rebuilt privacy dialog then
	 * labels its No button as exit, and a second No closes the activity.
	 */
	private boolean mPrivacy_WarnedOnce = false;
	
	//GET PROMOTED APPS
	protected int[] crossPromTick;
	protected int[] crossPromSlots;
	/**
	 * View ids for the promotion grid's buttons, labels and install ticks, indexed by slot;
	 * prepareMoreGamesLayout reads the first mTotalCrossPromAds entries of each, and
	 * processMoreGamesIconClick indexes crossPromButtons up to 11.
	 */
	protected int[] crossPromButtons;
	protected int[] crossPromText;	
	/**
	 * Slots 0 to mTotalCrossPromAds-1 are shown; the rest of the shuffled list stays hidden unless
	 * a special priority pulls a game forward. It must not exceed the 16 entries of the parallel
	 * arrays.
	 */
	protected int mTotalCrossPromAds = 12; // number of ad shown at any one time
	/**
	 * This and the next four arrays are parallel: index i of each describes the same game, and
	 * swapIcon swaps all five together, so a new game must be added to every array at the same
	 * position.
	 */
	protected int[] crossProm_Images_Random = {R.drawable.chess_384,
			R.drawable.checkers_384,
			R.drawable.backgammon_384,
			R.drawable.fourinaline_384,
			R.drawable.reversi_384,
			R.drawable.solitaire_384,
			R.drawable.moveit_384,
			R.drawable.stickyblocks_384,
			R.drawable.sudoku_384,
	      	R.drawable.spades_384,
	      	R.drawable.hearts_384,
	      	R.drawable.ginrummy_384,
	      	R.drawable.go_384,
	      	R.drawable.euchre_384,
	      	R.drawable.xox_384,
	      	R.drawable.gomoku_384};
	
	  protected String [] crossProm_Name_Random = {"Chess",
		      "Checkers",
		      "Backgammon",
		      "Four in a Line",
		      "Reversi",
		      "Solitaire",		      
		      "Move it!",
		      "Sticky Blocks",
		      "Sudoku",
		      "Spades",
		      "Hearts",
		      "Gin Rummy",
		      "Go",
		      "Euchre",
		      "Tic Tac Toe",
		      "Gomoku",};
	  
	  /**
	   * Package suffixes appended to the shared package prefix; the free listing adds free, and
	   * IsAmazonUnderground builds add ultimata.
	   */
	  protected String [] crossProm_Package_Random = {"chess",
		      "checkers",
		      "backgammon",
		      "fial",
		      "rr",
		      "solitaire",
		      "moveit",
		      "stickyblocks",
		      "sudoku",
		      "spades",
		      "hearts",
		      "ginrummy",
		      "go",
		      "euchre",
		      "tictactoe",
		      "gomoku"
		      };
	  
	  
	  
	/**
	 * Promotion priority per game, refreshed from getGameSpecificHardcodedPushes for games that
	 * are not installed; any value above 0 pulls the game into a visible slot.
	 */
	protected int[] crossProm_Special_Random = {
		0, //chess
		0, //checkers
		0,
		0,
		0,
		0,
		0,
		0,
		0, //sudoku
		0,
		0,
		0,
		0,
		0,
		0, //tic tac toe
		0,
	};
	
	  /**
	   * Recomputed by prepareMoreGamesLayout on each call; it decides whether a slot shows its
	   * tick and a dimmed icon.
	   */
	  protected boolean [] crossProm_Installed_Random = {
		false, //chess
		false, //checkers
		false,
		false,
		false,
		false,
		false,
		false,
		false, //sudoku
		false,
		false,
		false,
		false,
		false,
	    false, //tic tac toe
        false,
	};	
	  
	  
	// Google Play Installed Detector View
	public boolean mGooglePlayStoreInstalled = false;

	/**
	 * mRunningForeground is true between onResume and onPause; mIsStopped is true from onStop
	 * until the next onStart.
	 */
	public boolean mRunningForeground = false;
	public boolean mIsStopped = false;
	
	//-------------------------------------------------
    private static final String CONFIG_URL = "http://www.config.example/nethost/config.txt";
    
    public AIFBase_Paid() {}

	public AIFBase_Paid(int requestedClients) 
	{
		super(requestedClients);
	}

    /**
     * Maps the EXIF orientation tag to clockwise degrees. The tag values normal, 90, 180 and 270
     * give 0, 90, 180 and 270; mirrored or transposed values fall to the default, which returns
     * ORIENTATION_UNDEFINED, itself 0. A missing tag, an unreadable file or a non-numeric value
     * also give 0, so callers treat 0 as no rotation.
     */
    public static int getExifRotation(String imgPath) 
    {
        try 
        {
            ExifInterface exif = new ExifInterface(imgPath);
            String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotationAmount)) 
            {
                int rotationParam = Integer.parseInt(rotationAmount);
                switch (rotationParam) 
                {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return ExifInterface.ORIENTATION_UNDEFINED;
                }
            }
            else 
            {
                return 0;
            }
        } 
        catch (Exception e) 
        {
        }

        return 0;
    }
	
	/**
	 * Returns true when the package has a launch intent that resolves to at least one activity; a
	 * package with no launcher entry, or any exception from the package manager, counts as not
	 * installed.
	 */
	protected static boolean packageIsInstalled(String package_, Context context) 
	{
	    boolean out = false;
	    try 
	    {
		    PackageManager pm = context.getPackageManager();
		    Intent intent = pm.getLaunchIntentForPackage(package_);
		    if (intent != null) 
		    {
			    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			    if (list.size() > 0) 
			    {
			      out = true; 
			    }	    	
		    }
	    } catch (Exception e) 
	    {
	    }

	    return out;
	}
	
    /**
     * Startup sequence a subclass calls after onCreate: the package check may call finish, ad
     * setup follows, and unless skipPrivacyPopup is true the stats and permission step is posted
     * 50 ms later through mActivityHandler, so it runs on a later pass of the message loop rather
     * than inside this call. mActivityHandler must already exist, which onCreate ensures.
     */
    protected void AfterOnCreate(boolean loadSettingsFromGame, boolean skipPrivacyPopup) 
    {        
        initGoogleServices();

        InitAdAndAnalyticsStuff(loadSettingsFromGame);

        if (skipPrivacyPopup == false)
        {
    		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
        }    	
    }
    
    /**
     * Empty hook; the privacy dialog's Yes button calls it again with true.
     */
    protected void InitAdAndAnalyticsStuff(boolean loadSettingsFromGame) 
    {  	
    	
    }
    
	protected void onStartAdsAndAnalytics(){}
	    
    /**
     * Removes every child of the container whose id Get_AdContainerID returns, and does nothing
     * when the current layout has no such view. onDestroy also runs it.
     */
    protected void killAdViews(boolean force) 
    {
    	Log.i("AI","Kill Ad Views");
    	if (findViewById(Get_AdContainerID()) != null)
    	{
    		ViewGroup layout = (ViewGroup)findViewById(Get_AdContainerID());
    		
    		if (layout != null)
    		{
    			layout.removeAllViews();
    		}
    	}
    }
    
    public ViewGroup GetBaseLayoutForAdWarning()
    {
    	return null;
    }
    
    /**
     * Shows at most one festive dialog and returns whether it did. The checks run in order: on the
     * main screen, in season, when festive mode is off and neither declined nor the basic popup
     * done, the basic popup; off the main screen under the same season conditions, the full
     * yes/no/maybe popup; off the main screen once festive mode was accepted and is on, the revert
     * popup. For example mainScreen false, in season, mFestiveMode and mFestiveMode_DontAsk false
     * gives BASE_DIALOG_XMAS.
     */
    protected boolean showXMasModeDialog(boolean mainScreen)
    {
		if (isChristmasPeriod == true
				&& mFestiveMode_DontAsk == false
				&& mFestiveMode == false
				&& mainScreen == true
				&& mFestiveMode_Basic_Done == false
				)
    	{
			//Show the basic popup, just how to access eXmas for now.
    		showDialog(BASE_DIALOG_XMAS_BASIC);
			return true;
    	}
		
		if (isChristmasPeriod == true
			&& mFestiveMode_DontAsk == false
			&& mFestiveMode == false
			&& mainScreen == false
    		)
		{
    		//Show first time popup
    		showDialog(BASE_DIALOG_XMAS);
			return true;
    	}

		// isChristmasPeriod is not tested here, so the revert popup can appear out of season as
		// well.
		if (mRevertPopupDone == false
			&& mFestiveMode == true
		    && mainScreen == false
			&& mFestiveMode_Accepted == true
    		)
		{
    		//Show the festive mode revert popup
    		showDialog(BASE_DIALOG_XMAS_REVERT);
			return true;
    	}
    	
		return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mIsStopped = false;
    }

    /**
     * Creates the handler before anything can post to it, then records whether the Play Store is
     * present and whether today falls in the festive season.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mActivityHandler = new Handler(this);
        
        CheckGooglePlayInstalled();

        setIsChristmasPeriod();
    }


	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);		
	}

	protected void trackerPageLog(String page)
	{
	   
	}
    
	protected void trackerSend(String category, String actionString, String urlDetailsString, int setValue)
	{
	    
	}

	/**
	 * True only on Android API 15 to 20 and outside IsAmazonVersion builds; when false,
	 * loadBackgroundCustomImage applies the EXIF rotation itself.
	 */
	protected boolean allowCropping()
	{
		return (HelperAPIs.getAndroidVersion() >= 15 && HelperAPIs.getAndroidVersion() < 21) && !IsAmazonVersion();
	}

    /**
     * Returns the MediaStore file-path column for a content URI, or null if the query returns no
     * cursor, no such column or no row. The cursor is always closed.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) 
    {
       Cursor cursor = null;
       try { 
           String[] proj = { MediaStore.Images.Media.DATA };
           cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
           if (cursor == null)
           {           
        	   return null;
           }
           
           int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
           if (column_index < 0 || !cursor.moveToFirst())
           {
        	   return null;
           }
           return cursor.getString(column_index);
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
    }
	
	/** Decodes the picture at uri with the given options, and closes the stream it opened. */
	private Bitmap decodeStream(Uri uri, BitmapFactory.Options op) throws FileNotFoundException
	{
		InputStream stream = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(stream, null, op);
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces mCustomBackground with the image at uri. The old bitmap is recycled first, so
	 * nothing may still draw it, and a null uri leaves no background at all. forceRescale must not
	 * be null, because comparing it with true unboxes it. Images outside the app's external files
	 * dir, or any image when forced, are decoded at a reduced sample size, rotated from EXIF where
	 * allowCropping is false, and saved through storeImage; an image already inside that dir is
	 * decoded as is.
	 */
	protected void loadBackgroundCustomImage(Uri uri, Boolean forceRescale) throws FileNotFoundException
	{
    	if (mCustomBackground != null)
    	{
    		mCustomBackground.recycle();
    	}
    	mCustomBackground = null;
    	
	    if (uri == null)
	    {
	    	return;
	    }

	    if (forceRescale == true || uri.toString().contains(getExternalFilesDir(null).toString()) == false) //unless forced, an image from within the app isn't rescaled.
	    {
	    	BitmapFactory.Options op = new BitmapFactory.Options();
	    	// The first pass only reads the dimensions into op.outWidth and op.outHeight without
	    	// allocating pixels; if the stream can't be opened the method returns with
	    	// mCustomBackground still null.
	    	op.inJustDecodeBounds = true;
	    	try {
				decodeStream(uri, op);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

	    	int maxDim = Math.max(op.outWidth, op.outHeight);
	    	// Ratio of the image's longer side to the screen's longer side, truncated by integer
	    	// division. For a 4000x3000 photo on a 1080x1920 screen, 4000/1920 gives 2, so it is
	    	// decoded at half size.
	    	op.inSampleSize = maxDim / Math.max(mScreenSize[0], mScreenSize[1]);
			if (op.inSampleSize < 1)
			{
				op.inSampleSize = 1;
			}
	    	// Values above 2 are raised to the next power of two: each loop turn tests the range
	    	// (mul, ismpl], that is (2,4], (4,8] and so on up to (32,64]. A ratio of 3 becomes 4
	    	// and 9 becomes 16; a ratio above 64 is left as it is.
	    	if (op.inSampleSize > 2)
	    	{
	    		// round the sample size up to the next power of two
	    		int mul = 2;
	    		int ismpl = 4;
	    		for (int i = 0;  i < 5; i++)
	    		{
		    		if (op.inSampleSize > mul
		    			&& op.inSampleSize <= ismpl
		    			)
			    	{
		    			op.inSampleSize = ismpl;
			    		break;
			    	}
		    		mul *= 2;
		    		ismpl *= 2;
	    		}
	    	}
	    	
	    	op.inJustDecodeBounds = false;
	  	    mCustomBackground = decodeStream(uri, op);
	  	    
	  	    // Rotation here depends on a real file path behind the uri; if getRealPathFromURI
	  	    // finds none, the image keeps its decoded orientation. A 90 or 270 degree rotation
	  	    // swaps width and height.
	  	    if (allowCropping() == false)
	  	    {
	  	    	String path = getRealPathFromURI(this, uri);
  	 	    	int rotation = 0;
  	 	    	if (path != null)
  	 	    	{
  	 	    		rotation = getExifRotation(path);
  	 	    	}
  	 	    	
		  	    if (rotation != 0
		  	    	&& path != null)
		  	    {
		  	    	Matrix matrix = new Matrix();
		  	    	matrix.postRotate(rotation);
		  	    	mCustomBackground = Bitmap.createBitmap(mCustomBackground,  0, 0, mCustomBackground.getWidth(),  mCustomBackground.getHeight(), matrix, true);
		  	    }	  	    	
	  	    }
	  	    
	  	    // Saves a screen-width copy and repoints mCustomBackgroundPath at it, while
	  	    // mCustomBackground itself stays at the decoded size.
	  	    if (mCustomBackground != null)
	  	    {
	  	    	storeImage(mCustomBackground);
	  	    }
	    }
	    else
	    {
            // Null options decode the stored copy at full size, with no sampling or rotation.
            mCustomBackground = decodeStream(uri, null);
	    }

	}
  
	/**
	 * Writes a screen-width PNG copy to custombackground.tmp in the app's external files dir,
	 * replacing any earlier one, and on success sets mCustomBackgroundPath to that file. PNG is
	 * lossless, so the quality value 90 has no effect. I/O failures are only logged and leave
	 * mCustomBackgroundPath unchanged.
	 */
	private void storeImage(Bitmap image) 
	{
		File pictureFile = new File(getExternalFilesDir(null), "custombackground.tmp");
	    if (pictureFile == null) 
	    {
	        Log.d("AI",
	                "Error creating media file, check storage permissions: " );
	        return;
	    } 
	    try 
	    {
	    	Bitmap bm = scaleToScreen(image, true); //don't oversize the bitmap
	        FileOutputStream fos = new FileOutputStream(pictureFile);
	        bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        fos.close();
	        mCustomBackgroundPath = Uri.fromFile(pictureFile);
	    } 
	    catch (FileNotFoundException e) 
	    {
	        Log.d("AI", "File not found: " + e.getMessage());
	    } 
	    catch (IOException e) 
	    {
	        Log.d("AI", "Error accessing file: " + e.getMessage());
	    }
  
	}
	 
    /**
     * Scales to the screen width and derives the height from the aspect ratio, so the result can
     * be taller or shorter than the screen. For a 2000x1000 bitmap and a 1080-pixel width, the
     * aspect is 2 and the new height 540. The input bitmap is not recycled.
     */
    public Bitmap scaleToScreen(Bitmap bitmap, boolean filter) 
    {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		float aspect = (float)width / (float)height;
		int newWidth = mScreenSize[0];
		int newHeight = (int) ((float)newWidth / aspect);
		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
		return bitmap;
    }

    /**
     * Stats hooks for the subclass: the restore dialog reads areThereExistingInternalStatsLogged
     * for its extra text and reports the user's choice through responseToRestoreOldStats.
     */
    protected abstract boolean areThereExistingInternalStatsLogged();
	    
    public abstract boolean checkIfExternalStatsFileExists();
    protected abstract void responseToRestoreOldStats(boolean yes);

    /**
     * Must return true for loadStatsAndAskForPermissions to go on to the storage permission check.
     */
    protected abstract boolean attemptInternalStatsLoad();
    
    /**
     * Requests write storage only when read is already granted and write is not; the answer comes
     * back under MY_PERMISSIONS_REQUEST_SAVE_STATS, which onRequestPermissionsResult does not act
     * on.
     */
    protected void giveWritePermissionIfReadGranted()
    {
	    if (ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
	    	// i can't write...				
			if (ContextCompat.checkSelfPermission(mActivityContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
			    // .. but i have read permission, so ask for write
				ActivityCompat.requestPermissions(mActivityContext,
		        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        		MY_PERMISSIONS_REQUEST_SAVE_STATS);				
			}
		}    	
    }
      
    /**
     * Looks only at the first result. A granted MY_PERMISSIONS_REQUEST_LOAD_STATS follows up with
     * the write request and, if a stats file exists in external storage, asks whether to restore
     * it; denials and other request codes do nothing here.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
		    String permissions[], int[] grantResults) 
    {
        if (grantResults.length > 0)
        {
	        switch (grantResults[0])
	        {
	        	case PackageManager.PERMISSION_GRANTED:
	        		switch (requestCode) 
	        		{
	        		    case MY_PERMISSIONS_REQUEST_LOAD_STATS: 
	        		    {
	        		    	giveWritePermissionIfReadGranted();

	        		    	if (checkIfExternalStatsFileExists() == true)
	        		    	{
		        		    	showDialog(BASE_DIALOG_RESTORE_STATS_QUESTION);    		    		
	        		    	}
	        		    }
	        		    break;
	        		}	        		
	        	break;
	        }
        }
    }

    /**
     * Never requests anything: a missing permission only opens the missing-permission dialog,
     * whose text and Continue button use the stored mPreviousPermission pair, not these arguments.
     */
    protected boolean checkPermissionGranted(String permission, int additionalData)
    {
    	// Check if the permission is already available.
    	if (ContextCompat.checkSelfPermission(mActivityContext, permission) == PackageManager.PERMISSION_GRANTED) 
    	{
    		return true;
	    }
    	
    	showDialog(BASE_DIALOG_PERMISSION_MISSING);
        return false;
    }

    /**
     * Returns whether permission is held; when it is not, one of two paths starts and false is
     * returned at once, with the outcome arriving later in onRequestPermissionsResult. Before the
     * explainer has ever been confirmed, or while the system says a rationale should be shown, the
     * explainer dialog opens and remembers the permission and code for its Continue button. After
     * that, with no rationale wanted, the system request is made directly, and if the user chose
     * do not ask again, the system refuses it without a prompt.
     */
    protected boolean checkPermission(String permission, int additionalData)
    {
    	// Check if the permission is already available.
	    if (ContextCompat.checkSelfPermission(mActivityContext, permission) != PackageManager.PERMISSION_GRANTED) 
	    {
	    	if (mShownPermissionExplainFirstTime == true
	    		&& !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, permission)) 
	    	{
	    		//already explained once and no rationale wanted, so ask directly
	    		ActivityCompat.requestPermissions(mActivityContext, new String[]{permission}, additionalData); 
	    	}
	    	else
	    	{
		    	// First time asking, or a rationale is wanted: do a custom explainer
				mPreviousPermission = permission;
				mPreviousPermissionIDExplained = additionalData;
				showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);	    		
	    	}

	    	return false;
	    }
	    else	    
	    {
	    	// Permission is available.
	    	return true; 
	    }
    }

    /**
     * Treats the refusal as permanent when the permission is missing, the explainer has run once
     * and the system no longer wants a rationale. Before the first explainer it always returns
     * false, because on a first request shouldShowRequestPermissionRationale is false as well.
     */
    protected boolean checkUserClicked_DoNotAskAgain(String permission)
    {
    	if (ContextCompat.checkSelfPermission(mActivityContext, permission) != PackageManager.PERMISSION_GRANTED
    		&& mShownPermissionExplainFirstTime == true)
    	{
    		return !ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, permission);
    	}
    	
    	return false;
    }
    
    protected abstract boolean usingNewPermissionSystemForExternalStorage();
    
    /**
     * All four storage codes share one text, picked by IsVersionPaid; any other code yields the
     * literal text not found.
     */
    protected String getPermissionExplanation(int requestcode)
    {
    	    	
    	switch (requestcode)
    	{
    		case MY_PERMISSIONS_REQUEST_SAVE_STATS:
    		case MY_PERMISSIONS_REQUEST_LOAD_STATS:
    		case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
    		case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
    			return getString(IsVersionPaid() ? R.string.permission_warning_paid : R.string.permission_warning);
    		
    			
    		default:
    			return "not found";
    	}
    }
    
    /**
     * When checkUserClicked_DoNotAskAgain holds, a second paragraph is added after a blank line;
     * an unknown permid keeps the not found text and may still gain that paragraph.
     */
    protected String getPermissionMissingText(String Permission, int permid)
    {
    	String location = "not found";
    	
    	switch (permid)
    	{
    		case MY_PERMISSIONS_REQUEST_SAVE_STATS:
    		case MY_PERMISSIONS_REQUEST_LOAD_STATS:
    		case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
    		case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
    			location = getString(R.string.permission_missing);
    			break;
    	}
	    
    	if (checkUserClicked_DoNotAskAgain(Permission))    	
    	{
	    	location += "\n\n";
	    	location += getString(R.string.permission_missing_extra);
    	}
    	
    	return location;
    }

    /**
     * Target of the delayed MESSAGE_PERMISSION_REQUEST. Only when the internal load succeeds and
     * the subclass uses runtime storage permissions is read access checked; if it is already
     * granted nothing more happens, so the restore question only appears through a fresh grant in
     * onRequestPermissionsResult.
     */
    protected void loadStatsAndAskForPermissions()
    {
    	if (attemptInternalStatsLoad() == true)
    	{
    		if (usingNewPermissionSystemForExternalStorage())
    		{
		    	checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_LOAD_STATS);
    		}
    	}    	    	
    }
    
	public abstract void HideActionBar();
	public abstract void ShowActionBar();

    public abstract boolean DoPrivacyPolicy();
    public abstract Typeface GetFont();
    public abstract boolean GetLargeAdsOk();
    public abstract boolean Get_ScreenTransitions();
    public abstract int Get_AdContainerID();
    public abstract void PlayButtonSFX();
    public abstract String Get_AppName();
    public abstract long GetPKID();
    public abstract int GetDialogBackground();
    public abstract int GetDialogStyle();
    public abstract int getGameSpecificHardcodedPushes(String package_);
    public abstract View.OnClickListener getOnClickListener();
    
    /**
     * Festive hooks that default to the normal dialog background and to 0 as image resource.
     */
    public int GetDialogBackgroundXmas()
    {
    	return GetDialogBackground();
    }

    public int GetDialogImageXmas()
    {
    	return 0;
    }

    public int GetDialogImageXmas_Settings()
    {
    	return 0;
    }
    
    /**
     * Empty hooks that the festive dialogs call after their buttons; subclasses override them to
     * react.
     */
    public void PostCloseXmasDialog(){}
    public void leaveIntroScreen(boolean wasPopup){}
    public void switchToFestiveMode(){}
    public void switchOffFestiveMode(){}
    public boolean IsAmazonUnderground(){return false;}
	public abstract boolean IsVersionPaid();    
	protected void SetupBannerAd(ViewGroup layout){}
	/**
	 * Builds one of the base dialogs in two passes: the first switch inflates the layout and sets
	 * background, fonts and cancelability, the second fills texts and wires buttons. Any other id
	 * returns null so a subclass can handle it. Buttons close dialogs with removeDialog rather
	 * than dismiss, so the next showDialog rebuilds the dialog and picks up current state such as
	 * mPrivacy_WarnedOnce or the latest permission text.
	 */
	protected Dialog onCreateDialog_Base(final int id) 
	{
		Dialog act = null;
        switch (id) 
        {
	        case BASE_DIALOG_EXPLAIN_PERMISSION: 
	        	act = new Dialog(this,GetDialogStyle());
	            act.setContentView(R.layout.dialog_base_prompt);

	    		LinearLayout layout = (LinearLayout)act.findViewById(R.id.RootView);
	    		layout.setBackgroundResource(GetDialogBackground());
	    		
	    		act.setCancelable(false);
	    		
	    		if (GetFont() != null)
	    		{
	    			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
	    			((TextView)act.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
	    		}
	            break;    
	            
	        case BASE_DIALOG_PERMISSION_MISSING: 
	        	act = new Dialog(this,GetDialogStyle());
	            act.setContentView(R.layout.dialog_base_prompt);

	    		LinearLayout layout_pm = (LinearLayout)act.findViewById(R.id.RootView);
	    		layout_pm.setBackgroundResource(GetDialogBackground());
	    		
	    		act.setCancelable(false);
	    		
	    		if (GetFont() != null)
	    		{
	    			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
	    			((TextView)act.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
	    		}
	            break;

	        case BASE_DIALOG_RESTORE_STATS_QUESTION: 
	        	act = new Dialog(this,GetDialogStyle());
	            act.setContentView(R.layout.dialog_base_yesno);

	    		LinearLayout layout_shstq = (LinearLayout)act.findViewById(R.id.RootView);
	    		layout_shstq.setBackgroundResource(GetDialogBackground());
	    		
	    		act.setCancelable(false);
	    		
	    		if (GetFont() != null)
	    		{
	    			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
	    			((TextView)act.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
	    			((TextView)act.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
	    		}
	            break;	        	
	            
            case BASE_DIALOG_PRIVACY: 
            	// do the work to define the PRIVACY AND LICENSE INFO Dialog
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_privacy);
                act.setCancelable(false); //it has a proper button

                LinearLayout layoutDP = (LinearLayout)act.findViewById(R.id.RootView);
                layoutDP.setBackgroundResource(GetDialogBackground());
                
        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((TextView)act.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
        		}

        		((TextView)act.findViewById(R.id.Text_Privacy)).setMovementMethod(LinkMovementMethod.getInstance());
            	
            	break;
            	
            case BASE_DIALOG_PAID_PROMO: 
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_paid_promo);
                act.setCancelable(true);

        		((TextView)act.findViewById(R.id.Text)).setText(getPaidPromoText());
        		
        		// strip the 16-char package prefix and the 4-char suffix to get the game name
        		String gstub = getApplicationContext().getPackageName();
        		// The part of the package name left after cutting is looked up in
        		// crossProm_Package_Random; if no entry matches, the layout's own image stays.
        		String game = gstub.substring(16, gstub.length()-4);
        		
        		for (int i = 0; i < crossProm_Package_Random.length; i++)
	  	        {	  	            
	  	            if (game.contentEquals(crossProm_Package_Random[i]))
	  	            {	  	            	
	  	            	ImageView iv = ((ImageView)act.findViewById(R.id.ImageView01));
	  	            	iv.setImageResource(crossProm_Images_Random[i]);
	  	      			break;
	  	            }
	  	        }
        		
                LinearLayout layoutPP = (LinearLayout)act.findViewById(R.id.RootView);
                layoutPP.setBackgroundResource(GetDialogBackground());
                
        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.PaidButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
        		}

            	break;	            	            	

            case BASE_DIALOG_PRIVACY_MUST_ACCEPT: 
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_privacy_prompt);
                act.setCancelable(false); //it has a proper button

                LinearLayout layoutPM = (LinearLayout)act.findViewById(R.id.RootView);
                layoutPM.setBackgroundResource(GetDialogBackground());
                
        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.PaidButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);		    			
        		}

            	break;	            	            	

            case BASE_DIALOG_XMAS: 
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_xmas);
                act.setCancelable(false); //it has a proper button
                
        		ImageView tree2 = (ImageView)act.findViewById(R.id.ImageView01);
        		if (tree2 != null)
        		{    			        		
        			tree2.setImageResource(GetDialogImageXmas());
        		}    		

                LinearLayout layoutP = (LinearLayout)act.findViewById(R.id.RootView);
                layoutP.setBackgroundResource(GetDialogBackgroundXmas());

        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((TextView)act.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
        		}
            	
            	break;
            	
            case BASE_DIALOG_XMAS_BASIC: 
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_xmas_basic);
                act.setCancelable(false); //it has a proper button
                
        		ImageView iv1 = (ImageView)act.findViewById(R.id.ImageView01);    		
        		if (iv1 != null)
        		{    			        		
        			iv1.setImageResource(GetDialogImageXmas());
        		}
        		
        		ImageView iv2 = (ImageView)act.findViewById(R.id.ImageView02);    		
        		if (iv2 != null)
        		{    			        		
        			iv2.setImageResource(GetDialogImageXmas_Settings());
        		}    		
        		
                LinearLayout layoutP2 = (LinearLayout)act.findViewById(R.id.RootView);
                layoutP2.setBackgroundResource(GetDialogBackgroundXmas());

        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((TextView)act.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
        		}
            	
            	break;
            	
            case BASE_DIALOG_XMAS_REVERT: 
                act = new Dialog(this,GetDialogStyle());
                act.setContentView(R.layout.dialog_xmas_revert);
                act.setCancelable(false); //it has a proper button
                 
        		ImageView tree2_2 = (ImageView)act.findViewById(R.id.ImageView01);
        		if (tree2_2 != null)
        		{    			        		
        			tree2_2.setImageResource(GetDialogImageXmas());
        		}
        		
                LinearLayout layoutP_2 = (LinearLayout)act.findViewById(R.id.RootView);
                layoutP_2.setBackgroundResource(GetDialogBackgroundXmas());

        		if (GetFont() != null)
        		{
        			((TextView)act.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((TextView)act.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((TextView)act.findViewById(R.id.Text3)).setTypeface(GetFont(), Typeface.BOLD);		    			
        			((Button)act.findViewById(R.id.RevertButton)).setTypeface(GetFont(), Typeface.BOLD);
        			((Button)act.findViewById(R.id.KeepButton)).setTypeface(GetFont(), Typeface.BOLD);
        		}
            	
            	break;            	
        }
        		
        // Must have this for the canceled event to work correctly
        if (null != act) 
        {
            // Only the paid promo is cancelable, so only it can fire this; removing on cancel
            // keeps the rebuild-on-show behaviour the buttons rely on.
            act.setOnCancelListener(new DialogInterface.OnCancelListener() 
		        {
		                public void onCancel(DialogInterface dialog) 
		                {
		                    removeDialog(id);
		                }
		            });
        }
        
        switch (id) 
        {
        case BASE_DIALOG_PERMISSION_MISSING: 
            if (act != null) {
            	
            	((TextView)act.findViewById(R.id.Text)).setText(getPermissionMissingText(mPreviousPermission, mPreviousPermissionIDExplained));
                ((Button)act.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();                        	
                            removeDialog(id);                            
                            
                            // Runs the check again with the remembered pair, which either reopens
                            // the explainer or asks the system directly.
                            checkPermission(mPreviousPermission, mPreviousPermissionIDExplained);
                        }
                    });
            }
        	break;        	
        	
        case BASE_DIALOG_EXPLAIN_PERMISSION: 
            if (act != null) {
            	
            	((TextView)act.findViewById(R.id.Text)).setText(getPermissionExplanation(mPreviousPermissionIDExplained));
                ((Button)act.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();                        	
                            removeDialog(id);                            
                            
                            // Marked before the request so that later checkPermission calls can
                            // skip the explainer.
                            mShownPermissionExplainFirstTime = true;
                            
                        	// Skips the request if no permission was remembered or it was granted
                        	// meanwhile.
                        	if (mPreviousPermission != null
                        		&& ContextCompat.checkSelfPermission(mActivityContext, mPreviousPermission) != PackageManager.PERMISSION_GRANTED) 
                        	{
                        	    ActivityCompat.requestPermissions(mActivityContext,
                        	            new String[]{mPreviousPermission},
                        	            mPreviousPermissionIDExplained);		        	    
                        	}
                        }
                    });
            }
        	break;

        case BASE_DIALOG_RESTORE_STATS_QUESTION: 
            if (act != null) {
            	
            	String text = getString(R.string.restore_stats_question);
            	
            	String text_extra = "";
            	// The question gains an extra sentence only when internal stats already exist.
            	if (areThereExistingInternalStatsLogged() == true)
            	{
            		text_extra = getString(R.string.restore_stats_question_extra);
            	}
            	
            	((TextView)act.findViewById(R.id.Text)).setText(text + text_extra);
            	((TextView)act.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
            	((TextView)act.findViewById(R.id.NoButton)).setText(R.string.no_thanks);
                ((Button)act.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();
                            
                            responseToRestoreOldStats(true);                            
                            
                            removeDialog(id);                            
                        }
                    });

                ((Button)act.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {	                    	
                    	PlayButtonSFX();

                        responseToRestoreOldStats(false);
                        
                        removeDialog(id);                                		
	                }
                });
            }
        	break;
        	
        //#############################################
        case BASE_DIALOG_PAID_PROMO:
            if (act != null) 
            {
                ((Button)act.findViewById(R.id.PaidButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();
                        	// The dialog stays open while the store page opens; only the No button
                        	// removes it.
                        	openStoreURLForPaidApp();
                        }
                    });

                ((Button)act.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();
                            removeDialog(id);	
                        }
                    });
            		
            }
            
        	break;
        	
        //*********************************************
        case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
            if (act != null) 
            {
            	((TextView)act.findViewById(R.id.Text)).setText(getString(R.string.must_accept_2));
                ((Button)act.findViewById(R.id.PaidButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {                        	
	                	PlayButtonSFX();
	                	openStoreURLForPaidApp();
	                }
                });

                ((Button)act.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();
                        	
                            removeDialog(id);
                            
                            // The flag must be set before showDialog, since the rebuilt privacy
                            // dialog reads it to label its No button as exit.
                            mPrivacy_WarnedOnce = true;
                            
                            showDialog(BASE_DIALOG_PRIVACY);
                        }
                    });
            		
            }
            
        	break;        	
        //*********************************************
        case BASE_DIALOG_PRIVACY:
            if (act != null) 
            {
    	        if (mPrivacy_WarnedOnce == true)
    	        {
                    ((Button)act.findViewById(R.id.NoButton)).setText(R.string.exit_2);
    	        }
    	        else
    	        {
                    ((Button)act.findViewById(R.id.NoButton)).setText(R.string.no_2);                		
    	        }

                ((Button)act.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {                        	
                        	PlayButtonSFX();
                            removeDialog(id);
                        	
                    		// Records consent, reruns ad setup with true, and posts the same
                    		// delayed stats and permission step that AfterOnCreate posts when the
                    		// popup is not skipped.
                    		mPrivacyAccepted_ = true;
                    		InitAdAndAnalyticsStuff(true);
                        	
                    		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_PERMISSION_REQUEST), 50);
                        }
                    });

                ((Button)act.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {
	                	PlayButtonSFX();
	                    
                		// The first No shows the must-accept prompt; once that warning has been
                		// given, a second No finishes the activity.
                		if (mPrivacy_WarnedOnce)
                		{
			               	finish();
			               	return;
                		}
                		
                		removeDialog(id);
                		showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);	                			
	                }
                });
            }
            
            break;

        //#############################################
        case BASE_DIALOG_XMAS:
            if (act != null) 
            {
                ((Button)act.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() 
                        {
                        public void onClick(View view) 
                        {
                        	PlayButtonSFX();
                            // No and Yes both stop future asking; Maybe leaves
                            // mFestiveMode_DontAsk false, so showXMasModeDialog can offer this
                            // dialog again.
                            mFestiveMode_DontAsk = true;
                            mFestiveMode = false;
                            
                            removeDialog(id);
                            
                            leaveIntroScreen(true);
                            
                            PostCloseXmasDialog();
                        }
                    });

                ((Button)act.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {
	                	PlayButtonSFX();
	                    mFestiveMode_DontAsk = true;
	                    // Accepted is what later makes the revert popup eligible in
	                    // showXMasModeDialog.
	                    mFestiveMode_Accepted = true;
	                    mFestiveMode = true;	                    
	               	            
	                    switchToFestiveMode();
	                    
	                    removeDialog(id);
	                    
	                    leaveIntroScreen(true);
	                    
	                    PostCloseXmasDialog();                    
	                }
                });

                ((Button)act.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {
	                	PlayButtonSFX();
	                    
	                    removeDialog(id);                    

	                    leaveIntroScreen(true);
	                    
	                    PostCloseXmasDialog();
	                }
                });
                
            }
        	break;

        //*********************************************
        case BASE_DIALOG_XMAS_BASIC:
            if (act != null) 
            {
                ((Button)act.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {
	                	PlayButtonSFX();
	                	
	                	mFestiveMode_Basic_Done = true;
	                    
	                    removeDialog(id);                    
	                    leaveIntroScreen(true);
	                }
                });

            }
        	break;	
        
        //*********************************************
        case BASE_DIALOG_XMAS_REVERT:
            if (act != null) 
            {
                ((Button)act.findViewById(R.id.RevertButton)).setOnClickListener(new View.OnClickListener() 
                        {

                        @Override
                        public void onClick(View view) 
                        {
                        	PlayButtonSFX();
                        	
                        	// Both revert buttons set mRevertPopupDone, so the revert popup is
                        	// offered once per stored state; only Revert turns festive mode off.
                        	mRevertPopupDone = true;
                        	
                        	mFestiveMode = false;                        	
                        	switchOffFestiveMode();
                        	
                            removeDialog(id);

                            PostCloseXmasDialog();
                        }
                });

                ((Button)act.findViewById(R.id.KeepButton)).setOnClickListener(new View.OnClickListener() 
                {
	                public void onClick(View view) 
	                {
	                	PlayButtonSFX();
	                	
	                	mRevertPopupDone = true;
	                	
	                    removeDialog(id);

                        PostCloseXmasDialog();                        
	                }
                });

            }
        	break;	
        }
        
        return act;
	}
    
	@Override
    protected void onDestroy() 
    {
		super.onDestroy();
		        
		if (mActivityHandler != null)
		{
			// Drops pending delayed messages so a queued permission request cannot run after
			// destruction, then nulls the handler; ad views are cleared afterwards.
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}

		killAdViews(true);	
    }  	
	
    public void ShowPopupAd(boolean auto, boolean forceAd, boolean forceExit)
    {
    }
    
    @Override
    protected void onPause()
    {
        Log.i("AI", "ON PAUSE");

        mRunningForeground = false;
        
        super.onPause();	        
    }
    
    @Override
    protected void onResume()
    {
        Log.i("AI", "ON RESUME");

        mRunningForeground = true;
        
        super.onResume();   

    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        mIsStopped = true;
    }
    
	/**
	 * Reads the base flags from settings; each key matches one written by saveSettings_Base, so
	 * renaming a key on one side loses the stored value. mIsEUUser is recomputed instead of read.
	 * Missing revert uris stay null, and an IllegalArgumentException while parsing them only
	 * prints a stack trace.
	 */
	public void loadSettings_Base(SharedPreferences settings)
	{		
		mIsEUUser = isInEU();
		
		mPrivacyAccepted_ = settings.getBoolean("mPrivacyAccepted", false);
		
		mGamesSinceLastAd = settings.getInt("mGamesSinceLastAd", 0);		
		
		mFestiveMode = settings.getBoolean("mFestiveMode", false);
		mFestiveMode_DontAsk = settings.getBoolean("mFestiveMode_DontAsk", false);	
		mFestiveMode_Basic_Done = settings.getBoolean("mFestiveMode_Basic_Done", false);				
		mRevertPopupDone = settings.getBoolean("mRevertPopupDone", false);
		
		// Without this key in settings, the stored festive mode value is used as the default.
		mFestiveMode_Accepted = settings.getBoolean("mFestiveMode_Accepted", mFestiveMode); //festive mode doesn't have to have been on when last game was exited.						
	
		mShowPopupAdCount = settings.getInt("mShowPopupAdCount", 0);	
		
		mShownPermissionExplainFirstTime = settings.getBoolean("mShownPermissionExplainFirstTime", false);
		
		mPreviousPermission = settings.getString("mPreviousPermissionExplained", null);
		mPreviousPermissionIDExplained = settings.getInt("mPreviousPermissionIDExplained", 0);
		
		mRevertTo1 = settings.getInt("mRevertTo1", 0);
		mRevertTo2 = settings.getInt("mRevertTo2", 0);
		mRevertTo3 = settings.getInt("mRevertTo3", 0);
		mRevertTo4 = settings.getInt("mRevertTo4", 0);
		try 
		{
			mRevert_CustomBackgroundPath = null;
			String path = settings.getString("revert_customBackground", null);
			if (path != null)
			{
				mRevert_CustomBackgroundPath = Uri.parse(path);
			}		
					
			mRevert_Path2 = null;
			path = settings.getString("revert_customCardBack", null);
			if (path != null)
			{
				mRevert_Path2 = Uri.parse(path);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Only fills the editor; the caller must commit or apply it. A null revert uri is written as a
	 * null string, which SharedPreferences treats as removing the key.
	 */
	public void saveSettings_Base(SharedPreferences.Editor editor)
	{
		editor.putInt("adNetwork", mAdNetwork_);
	
		editor.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
		
		editor.putInt("mGamesSinceLastAd", mGamesSinceLastAd);

		editor.putBoolean("mFestiveMode", mFestiveMode);
		editor.putBoolean("mFestiveMode_DontAsk",  mFestiveMode_DontAsk);
		editor.putBoolean("mFestiveMode_Basic_Done",  mFestiveMode_Basic_Done);
		
		editor.putBoolean("mRevertPopupDone",  mRevertPopupDone);
		editor.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);

		editor.putInt("mShowPopupAdCount", mShowPopupAdCount);	
		
		editor.putBoolean("mShownPermissionExplainFirstTime", mShownPermissionExplainFirstTime);
		
		editor.putString("mPreviousPermissionExplained", mPreviousPermission);
		editor.putInt("mPreviousPermissionIDExplained", mPreviousPermissionIDExplained);
		
		editor.putInt("mRevertTo1", mRevertTo1);
		editor.putInt("mRevertTo2", mRevertTo2);
		editor.putInt("mRevertTo3", mRevertTo3);
		editor.putInt("mRevertTo4", mRevertTo4);
		if (mRevert_CustomBackgroundPath != null)
		{
			editor.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
		}
		else
		{				
			editor.putString("revert_customBackground", null);
		}
		
		if (mRevert_Path2 != null)
		{
			editor.putString("revert_customCardBack", mRevert_Path2.toString());
		}
		else
		{
			editor.putString("revert_customCardBack", null);
		}
	}   
	
	/**
	 * Hashes the package name and closes the activity when the result differs from GetPKID. Each
	 * character is ORed in after a one-bit left shift, so for ab the value goes 97, then 194 OR 98
	 * giving 226; bits shifted past the 64-bit long are lost.
	 */
	protected void initGoogleServices()
	{	
		// package name hash must match the expected id, otherwise close
	   	long val = 0;
	   	
		String app = getPackageName();
	    	    
		final int length = app.length();
		for (int i = 0; i < length; i++) 
		{
			val = val << 1;
			val = val | (app.charAt(i));
		}
		
		if (GetPKID() == val)
		{
			return;
		}
		    				
		Log.e("AI","Google Services Failed To Initialise");
		
		// finish only schedules the close, so AfterOnCreate still runs ad setup and posts its
		// message after this returns.
		finish();		
	}
    
	void CheckGooglePlayInstalled()
	{
		// IsAmazonVersion builds assume the store is present; otherwise the flag is set when the
		// Play Store package appears among installed packages, and it is never reset to false
		// here.
		if (IsAmazonVersion() == true)
		{
			mGooglePlayStoreInstalled = true;
		}
		else
		{
		    // This flag also lists packages removed with their data kept, so such a store package
		    // still counts as present.
		    List<PackageInfo> pacinfos = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		    
		    for(PackageInfo pi:pacinfos) 
		    {
		        if (pi.packageName.equals("com.android.vending"))
		        {
		        	mGooglePlayStoreInstalled = true;
		        	break;
		        } 
		    }
		}
	    
	}

    public boolean useAppLovin()
    {
    	return true;
    }
    
    public boolean shouldAppPromotePaidVersion()
    {
    	return true;
    }
    
	/**
	 * Defaults to true whenever a check can't decide. It returns true at the first match: SIM
	 * country, then network country unless the phone is CDMA, then the default time zone id and
	 * the Calendar time zone id. An id of 10 or more characters containing euro counts as EU, as
	 * with Europe/London; an id shorter than 10, such as UTC, sets result true, while a long
	 * non-European id like America/New_York leaves result unchanged. Any exception also sets
	 * result true.
	 */
	protected boolean isInEU() 
	{
		boolean result = true; //default is true, default to requiring dialog

		List<String> EU_countries = new ArrayList<String>();
		EU_countries.add("AT");
		EU_countries.add("BE");
		EU_countries.add("BG");
		EU_countries.add("HR");
		EU_countries.add("CY");
		EU_countries.add("CZ");
		EU_countries.add("DK");
		EU_countries.add("EE");
		EU_countries.add("FI");
		EU_countries.add("FR");
		EU_countries.add("GF");
		EU_countries.add("PF");
		EU_countries.add("TF");
		EU_countries.add("DE");
		EU_countries.add("GR");
		EU_countries.add("HU");
		EU_countries.add("IE");
		EU_countries.add("IT");
		EU_countries.add("LV");
		EU_countries.add("LT");
		EU_countries.add("LU");
		EU_countries.add("MT");
		EU_countries.add("NL");
		EU_countries.add("PL");
		EU_countries.add("PT");
		EU_countries.add("RO");
		EU_countries.add("SK");
		EU_countries.add("SI");
		EU_countries.add("ES");
		EU_countries.add("SE");
		EU_countries.add("ES");
		EU_countries.add("GB");

		try {
			String country = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
			if (country != null && country.length() == 2) 
			{
				country = country.toUpperCase();
				for (int i=0; i < EU_countries.size(); i++) 
				{
					if (EU_countries.get(i).equalsIgnoreCase(country)) 
					{
						Log.i("AI","is EU User (sim)");
						return true;
					}
				}
			}
			
			// Reached when no SIM country matched, including a missing or blank value; the later
			// checks can still return true.
			result = false;
		}
		catch (Exception e) {
			result = true;
		}
		
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);			
			// The network country is skipped on CDMA phones, where that value is known to be
			// unreliable.
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) 
			{
				String country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) 
				{
					country = country.toUpperCase();
					for (int i=0; i < EU_countries.size(); i++) 
					{
						if (EU_countries.get(i).equalsIgnoreCase(country)) 
						{
							Log.i("AI","is EU User (net)");
							return true;
						}
					}
				}
			}
		}
		catch (Exception e) {
			result = true;
		}
		
		try
		{
			String tz_ = TimeZone.getDefault().getID().toLowerCase();
			
			if (tz_.length() >= 10)
			{
				boolean eu_ = tz_.contains("euro");
				
				if (eu_)
				{
					Log.i("AI","is EU User (time)");					
					return true;
				}									
			}
			else
			{
				result = true;
			}
		}
		catch (Exception e) 
		{
			result = true;
		}

		try
		{
			String tz_ = Calendar.getInstance().getTimeZone().getID().toLowerCase();
			
			if (tz_.length() >= 10)
			{
				boolean eu_ = tz_.contains("euro");
				
				if (eu_)
				{
					Log.i("AI","is EU User (time)");					
					return true;
				}									
			}
			else
			{
				result = true;
			}
		}
		catch (Exception e) 
		{
			result = true;
		}
		
		if (result == true)
		{
			Log.i("AI","is EU User (err)");
			return true;
		}
		
		return false;
	}
    
	/**
	 * The season runs from 29 November to 2 January inclusive, by the device's default time zone;
	 * Calendar months are zero-based constants, so the comparisons use the named constants.
	 */
	protected void setIsChristmasPeriod()
	{
		Calendar cal = Calendar.getInstance();
		final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		
		if (month == Calendar.DECEMBER
			|| (month == Calendar.NOVEMBER
				&& day >= 29)
			|| (month == Calendar.JANUARY
				&& day <= 2)
			)
		{
			isChristmasPeriod = true;
		}
	}

	//================================================================
	
	
	public void swapIcon(int x1, int y1)
	{
		// Swaps two games across all five parallel arrays so each index still describes one game;
		// equal indices leave everything unchanged.
		int tmp_I = crossProm_Images_Random[x1];
		crossProm_Images_Random[x1] = crossProm_Images_Random[y1];
		crossProm_Images_Random[y1] = tmp_I;
		
		String tmp_N = crossProm_Name_Random[x1];
		crossProm_Name_Random[x1] = crossProm_Name_Random[y1];
		crossProm_Name_Random[y1] = tmp_N;
		
		String tmp_P = crossProm_Package_Random[x1];
		crossProm_Package_Random[x1] = crossProm_Package_Random[y1];
		crossProm_Package_Random[y1] = tmp_P;
		
		int tmp_S = crossProm_Special_Random[x1];
		crossProm_Special_Random[x1] = crossProm_Special_Random[y1];
		crossProm_Special_Random[y1] = tmp_S;
		
		boolean tmp_B = crossProm_Installed_Random[x1];
		crossProm_Installed_Random[x1] = crossProm_Installed_Random[y1];
		crossProm_Installed_Random[y1] = tmp_B;
	}
	
	/**
	 * Rebuilds the promotion grid: refreshes installed flags, shuffles all games, pulls games with
	 * a special priority into visible slots, applies an IsAmazonVersion ordering, then binds the
	 * first mTotalCrossPromAds games to their views. The crossPromButtons, crossPromText and
	 * crossPromTick arrays must be set and name views in the current layout, or findViewById
	 * returns null.
	 */
	protected void prepareMoreGamesLayout()
	{
	    for (int i = 0; i < crossProm_Images_Random.length; i++)
	    {
	    	String package_1 = "uk.co.zalnovik." + crossProm_Package_Random[i];
	    	
	    	crossProm_Installed_Random[i] = false;
	        // IsAmazonUnderground builds count only the ultimata variant; otherwise the paid or
	        // the free package counts. Only games found under none of these get a fresh special
	        // priority.
	        if (IsAmazonUnderground() == true)
	        {
	        	if (packageIsInstalled(package_1 + "ultimata", this) == true)
	        	{
	        		crossProm_Installed_Random[i] = true;
	        	}
	        }
	        else if (packageIsInstalled(package_1, this) == true)
	        {
	        	crossProm_Installed_Random[i] = true;
	        }
	        else if (packageIsInstalled(package_1 + "free", this) == true)
	        {
	        	crossProm_Installed_Random[i] = true;
	        }
	        else
	    	{
	    		crossProm_Special_Random[i] = getGameSpecificHardcodedPushes(package_1);
	    	}
	    }
	    
	    Random rand = new Random();
	    
	    //Randomise it all
	    int pick1, pick2;
	    // The shuffle is 32 random pair swaps for 16 games; a pair can pick the same index,
	    // leaving that game in place.
	    for (int i = 0; i < crossProm_Images_Random.length * 2; i++)
	    {
			pick1 = rand.nextInt(crossProm_Images_Random.length);
			pick2 = rand.nextInt(crossProm_Images_Random.length);
			swapIcon(pick1, pick2); 		
	    }
    
		//THEN PUSH ANYTHING WITH "SPECIALS"
		for (int i = mTotalCrossPromAds; i < crossProm_Images_Random.length; i++)
	    {
	    	// Each hidden game with a special value takes the first visible slot whose special is
	    	// 0; if every visible slot already has one, it stays hidden.
	    	if (crossProm_Special_Random[i] > 0)
	    	{
				//fill the first available slot.
	    		for (int j = 0; j < mTotalCrossPromAds; j++)
	    		{
	    			if (crossProm_Special_Random[j] == 0)
	    			{
	    				swapIcon(i, j);
	    				break;
	    			}
	    		}
	    	}
	    }
	    
	    //SPECIFIC OVERRIDES: move these games to the last slot on Amazon
	    if (IsAmazonVersion())
	    {
		    // Each listed game is swapped into the last index; each loop stops short of that
		    // index, and a later swap moves the game already there into the later game's old slot,
		    // so after all three only gomoku is sure to end last.
		    for (int i = 0; i < crossProm_Images_Random.length-1; i++)
		    {
		    	if (crossProm_Package_Random[i].contentEquals("stickyblocks"))
		    	{
		    		swapIcon(i, crossProm_Images_Random.length-1);
			    	break;
		    	}
		    }	    	

		    for (int i = 0; i < crossProm_Images_Random.length-1; i++)
		    {
		    	if (crossProm_Package_Random[i].contentEquals("tictactoe"))
		    	{
		    		swapIcon(i, crossProm_Images_Random.length-1);
			    	break;
		    	}
		    }	    	
		    
		    for (int i = 0; i < crossProm_Images_Random.length-1; i++)
		    {
		    	if (crossProm_Package_Random[i].contentEquals("gomoku"))
		    	{
		    		swapIcon(i, crossProm_Images_Random.length-1);
			    	break;
		    	}
		    }	    	
	    }
 
//###################################	    
	    
	    for (int i = 0; i < mTotalCrossPromAds; i++)
	    {
	    	// ICON BUTTONS
	    	ImageButton iv = (ImageButton) findViewById(crossPromButtons[i]);
	    	iv.setImageResource(crossProm_Images_Random[i]);
	    	iv.setOnClickListener(getOnClickListener());
	    	
			((TextView)findViewById(crossPromText[i])).setText(crossProm_Name_Random[i]);
			if (GetFont() != null)
			{
				((TextView)findViewById(crossPromText[i])).setTypeface(GetFont(), Typeface.BOLD);
			}
	    	
	    	if (crossProm_Installed_Random[i] == true)
	    	{
	    		findViewById(crossPromTick[i]).setVisibility(View.VISIBLE);	    		
	    		// setAlpha(int) takes 0 to 255, so installed games show at roughly a quarter
	    		// opacity.
	    		iv.setAlpha(70);
	    	}
	    	else
	    	{
	    		findViewById(crossPromTick[i]).setVisibility(View.INVISIBLE);
		    	iv.setAlpha(255);
	    	}
	    }
	}
	
	public String getPaidPromoText()
	{
		return getString(R.string.paid_version_promo);
	}
	
	/**
	 * Maps the clicked button id to its slot by comparing with crossPromButtons[1] through [11];
	 * an id matching none, including slot 0's, falls back to slot 0. It then opens the store page
	 * for that game: the paid listing if the paid package is installed, otherwise the free one,
	 * and the ultimata listing on IsAmazonUnderground builds.
	 */
	protected void processMoreGamesIconClick(int promSlot)
	{
		int target = 0;
		
		if (promSlot == crossPromButtons[1])
		{
			target = 1;
		}

		if (promSlot == crossPromButtons[2])
		{
			target = 2;
		}

		if (promSlot == crossPromButtons[3])
		{
			target = 3;
		}
		
		if (promSlot == crossPromButtons[4])
		{
			target = 4;
		}

		if (promSlot == crossPromButtons[5])
		{
			target = 5;
		}
		
		if (promSlot == crossPromButtons[6])
		{
			target = 6;
		}

		if (promSlot == crossPromButtons[7])
		{
			target = 7;
		}

		if (promSlot == crossPromButtons[8])
		{
			target = 8;
		}

		if (promSlot == crossPromButtons[9])
		{
			target = 9;
		}

		if (promSlot == crossPromButtons[10])
		{
			target = 10;
		}

		if (promSlot == crossPromButtons[11])
		{
			target = 11;
		}

		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		String free_package = "uk.co.zalnovik." + crossProm_Package_Random[target] + "free";
		String paid_package = "uk.co.zalnovik." + crossProm_Package_Random[target];
		
		String storeurl = "market://details?id=" + "uk.co.zalnovik." + crossProm_Package_Random[target] + "free";

		if (IsAmazonVersion())
		{
			storeurl = "amzn://apps/android?p=" + "uk.co.zalnovik." + crossProm_Package_Random[target] + "free";
		}
		
		if (IsAmazonUnderground())
		{
			free_package = "uk.co.zalnovik." + crossProm_Package_Random[target] + "ultimata";
			paid_package = "uk.co.zalnovik." + crossProm_Package_Random[target] + "ultimata";			
		}
		
		boolean ownGame = false;
		// Compares both candidate packages with this app's own, so clicking the running game's
		// icon opens no page.
		if (free_package.contentEquals(mActivityContext.getPackageName())
			|| paid_package.contentEquals(mActivityContext.getPackageName()))
		{
			ownGame = true;
		}
		
		boolean isInstalled = packageIsInstalled(paid_package, mActivityContext);
		
		if (isInstalled)
		{
			storeurl = "market://details?id=" + "uk.co.zalnovik." + crossProm_Package_Random[target];
			if (IsAmazonVersion())
			{
				storeurl = "amzn://apps/android?p=" + "uk.co.zalnovik." + crossProm_Package_Random[target];
			}
		}
		
		if (IsAmazonUnderground())
		{
			storeurl = "amzn://apps/android?p=" + "uk.co.zalnovik." + crossProm_Package_Random[target] + "ultimata";			
		}
		
		if (ownGame == false)
		{
			// The referrer carries Get_AppName as source and crossprom as campaign, with = and &
			// encoded as %3D and %26; any failure to start the activity, such as no handler for
			// the scheme, is swallowed.
			myIntent.setData(Uri.parse(storeurl + "&referrer=utm_source%3D"+Get_AppName()+"%26utm_campaign%3Dcrossprom"));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				startActivity(myIntent);
			}
			catch (Exception e)
			{
			}		
		}
	}
	
	/**
	 * Does nothing in the paid build. Otherwise it opens the listing of this package minus its
	 * last four characters, so a.b.chessfree becomes a.b.chess, tagged with the privacy campaign;
	 * a failure to start the store is swallowed.
	 */
	public void openStoreURLForPaidApp()
	{
		if (IsVersionPaid() == true)
		{
			return;
		}
		
		// the paid package is the free one without its 4-char suffix
		String gstub = getApplicationContext().getPackageName();
		String package_ = gstub.substring(0, gstub.length()-4);
		
		String storeurl = "market://details?id=" + package_;
		
		if (IsAmazonVersion())
		{
			storeurl = "amzn://apps/android?p=" + package_;
		}
		
		storeurl += "&referrer=utm_source%3D"+Get_AppName()+"%26utm_campaign%3Dprivacy";
					
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(storeurl));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(myIntent);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
			case MESSAGE_SHOW_PRIVACY:
				showDialog(BASE_DIALOG_PRIVACY);
				break;
			case MESSAGE_SHOW_INTERSTITIAL:
		    	break;
			case MESSAGE_PERMISSION_REQUEST:
				loadStatsAndAskForPermissions();
			break;
		}
		// Returns false for every code, so the Handler then also runs its own handleMessage for
		// the same message.
		return false;
	}

     public void runAfterAIFNETConnect()
    {

    }

}
