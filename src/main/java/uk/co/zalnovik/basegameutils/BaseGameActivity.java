package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base for the game activities that use Google Play Games services: it owns the API client and
 * drives sign-in, telling the subclass through onSignInSucceeded and onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity {

    // request code of the sign-in resolution screen
    static final int RC_SIGN_IN_RESOLVE = 5000;

    protected int mRequestedClients;
    private GoogleApiClient mClient;

    /**
     * Only stored here; subclasses read mRequestedClients.
     */
    protected BaseGameActivity(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    protected boolean isGooglePlusCompatible() {
        return true;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a compatible device mClient stays null, so every sign-in method below returns
        // early and isSignedIn is false.
        if (isGooglePlusCompatible()) mClient = new GoogleApiClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no client, neither sign-in callback runs on start.
        if (mClient == null) return;
        // silent sign-in: succeeds only for a player who has signed in before
        mClient.connect();
        // The callback follows the state as it stands right after connect returns.
        if (isSignedIn()) onSignInSucceeded();
        else onSignInFailed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with connect in onStart, so each start goes through silent sign-in again.
        if (mClient != null) mClient.disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        if (mClient == null) return;
        mClient.signIn();
        onSignInSucceeded();
    }

    public void signOut() {
        if (mClient == null) return;
        // Signing out is reported through onSignInFailed, so subclasses treat signed-out and
        // failed alike.
        mClient.signOut();
        onSignInFailed();
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // Results for other request codes, or with no client, go only to the superclass.
        if (request != RC_SIGN_IN_RESOLVE || mClient == null) return;
        // An accepted resolution retries as a user sign-in; any other result, cancel included,
        // counts as a failure.
        if (response == RESULT_OK) {
            beginUserInitiatedSignIn();
        } else {
            onSignInFailed();
        }
    }
}
