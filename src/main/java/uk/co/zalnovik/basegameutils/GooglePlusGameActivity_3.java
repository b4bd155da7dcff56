/*
 * Provides a base activity that ties Google Play Games sign-in, the sign-in and sign-out views,
 * and turn-based multiplayer together, leaving game-specific drawing to subclasses through empty
 * hook methods. A successful sign-in updates the views, runs any action queued in
 * mMoveToAfterSignIn, and registers this activity as invitation and match-update listener when
 * UsesMultiplayer is true. Match actions (create, pick, load, cancel, leave, finish, rematch) send
 * asynchronous Games API requests whose results come back to overloaded processResult methods,
 * which check the status code and route the match to startMultiplayerMatch or
 * updateMultiplayerMatch. The shared state is mMatch, the match on screen, and isDoingTurn, which
 * tracks whether that match waits on the local player; several participant helpers read mMatch
 * without a null check, so it must be set first.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;

import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Subclasses must answer the three feature questions below and may override the empty hooks; the
 * activity itself serves as the invitation and turn-based match listener, registered only after
 * sign-in.
 */
public abstract class GooglePlusGameActivity_3 extends BaseGameActivity implements OnTurnBasedMatchUpdateReceivedListener, OnInvitationReceivedListener {

    /**
     * Passes a fixed requested-clients value to BaseGameActivity; the constructor below lets a
     * subclass choose its own.
     */
    public GooglePlusGameActivity_3() {
        super(1);
    }

    public GooglePlusGameActivity_3(int requestedClients) {
        super(requestedClients);
    }

    /**
     * When true, onSignInSucceeded registers this activity for invitations and match updates and
     * then calls multiplayerResume.
     */
    public abstract boolean UsesMultiplayer();

    /**
     * When true, onSignInSucceeded calls loadFromCloud after every successful sign-in.
     */
    public abstract boolean UsesCloudSave();

    /**
     * When true, isGooglePlusCompatible returns false before any other check, which also turns off
     * prepareSignInButtons and isGooglePlusSwitchedOn.
     */
    public abstract boolean IsAmazonVersion();

    // multiplayer
    public boolean isDoingTurn = false;
    /**
     * The match currently shown; set by updateMultiplayerMatch and by the update and load result
     * handlers, and read by cancel, leave, finish and the participant helpers.
     */
    public TurnBasedMatch mMatch;

    /**
     * Hook called when a match with no data yet arrives, meaning a new game, right before
     * updateBoardLockMultiplayer; empty here.
     */
    public void startMultiplayerMatch(TurnBasedMatch match) {}

    /**
     * Hook called after match handling changes whose turn it is, so a subclass can lock or unlock
     * board input; empty here.
     */
    public void updateBoardLockMultiplayer() {}

    /**
     * Hook called when a match can no longer be played, from updateMultiplayerMatch and from the
     * cancel result; empty here.
     */
    public void testForEndOfMatch_Specific() {}


    /**
     * Opens the Play Games opponent picker for exactly one opponent with automatch allowed; the
     * choice comes back through onActivityResult under RC_SELECT_PLAYERS. Does nothing when signed
     * out.
     */
    public void onStartMatchClicked() {
        Log.d(TAG,"onStartMatchClicked");
        if (!isSignedIn()) {
            Log.d(TAG,"onStartMatchClicked NOT SIGNED IN");
            return;
        }

        // show list of invitable players
        Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(getApiClient(), 1, 1, true);

        startActivityForResult(intent, RC_SELECT_PLAYERS);
    }

    /**
     * Creates a match against one automatched opponent without showing any picker. Returns false
     * when signed out; true only means the request was sent, and the outcome arrives later in the
     * InitiateMatchResult handler.
     */
    public boolean onQuickMatchClicked() {
        Log.d(TAG, "onQuickMatchClicked");
        if (!isSignedIn()) {
            Log.d(TAG, "onQuickMatchClicked NOT SIGNED IN");
            return false;
        }

        // automatch against a single opponent
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);

        // The variant comes from getMultiplayerVariant_Specific, 0 unless overridden; the criteria
        // ask for at least and at most one automatched player with no exclusive-role bits.
        TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().setVariant(getMultiplayerVariant_Specific()).setAutoMatchCriteria(autoMatchCriteria).build();

        // The callback runs when the server answers; the processResult overload is chosen by the
        // result type, here the InitiateMatchResult one.
        Games.TurnBasedMultiplayer.createMatch(getApiClient(), tbmc).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                        processResult(result);
                    }
                }
        );
        return true;
    }

    /**
     * Returns null in the base; onSignInSucceeded registers the activity itself instead of using
     * this getter.
     */
    public OnInvitationReceivedListener getOnInvitationReceivedListener() {
        return null;
    }

    /**
     * Only shows a toast at the top of the screen naming the inviter; the invitation is neither
     * accepted nor stored here.
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
        Log.d(TAG,"onInvitationReceived");
        Toast toast = Toast.makeText(this, "An invitation has arrived from " +
                invitation.getInviter().getDisplayName(), TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Only shows a toast; the id of the removed invitation is ignored.
     */
    @Override
    public void onInvitationRemoved(String s) {
        Log.d(TAG,"onInvitationRemoved");

        Toast toast = Toast.makeText(this, "An invitation was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }


    /**
     * Shows a toast for every update but applies the match only when testMatchNeedsToBeUpdated
     * agrees; the base version returns false, so without an override pushed updates never change
     * mMatch or the screen.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        Log.d(TAG,"onTurnBasedMatchReceived ----------------------------------------------------------------");
        Toast toast = Toast.makeText(this, "A match was updated.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();

        if (!testMatchNeedsToBeUpdated(match)) return;
        updateMultiplayerMatch(match, false);
    }

    /**
     * Only a toast; mMatch is left unchanged even when it is the removed match.
     */
    @Override
    public void onTurnBasedMatchRemoved(String s) {
        Log.d(TAG,"onTurnBasedMatchRemoved");
        Toast toast = Toast.makeText(this, "A match was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }


    /**
     * Hook run after each sign-in when multiplayer is used, once both listeners are registered;
     * empty here.
     */
    public void multiplayerResume() {

    }

    public void onStateLoaded(int src, int key, byte[] data) {}

    public byte[] onStateConflict(byte[] localData, byte[] serverData) {return null;}



    // -----------------------------
    //
    // stuff for google plus from Google Play Services
    // and cloud save

    protected String mNetworkMessage = null;
    protected boolean mRecapMoveInProgress = false;
    /**
     * Caches a positive compatibility result; nothing in this class sets it back to false.
     */
    protected boolean googlePlusCompatible = false;
    /**
     * The user's choice to keep Google Play off; it is ignored while signed in, see
     * isGooglePlusSwitchedOn.
     */
    protected boolean googlePlusSwitchedOff = false;

    // request codes
    final static int RC_SELECT_PLAYERS = 10000;
    /**
     * Request code for the match inbox; together with RC_SELECT_PLAYERS these are the only codes
     * onActivityResult acts on.
     */
    final static int RC_LOOK_AT_MATCHES = 10001;
    public final static int RC_RESOLVE = 5000;
    /**
     * Used for the achievements and leaderboard screens, whose results need no handling since
     * onActivityResult has no case for this code.
     */
    public final static int RC_UNUSED = 5001;

    // Tag for logging
    final static String TAG = "Multiplayer";



    /**
     * IsAmazonVersion is checked before the cache, so a cached true can never turn Google Play on
     * in that build; otherwise any Android version from Gingerbread upward counts as compatible
     * and the answer is cached.
     */
    @Override
    protected boolean isGooglePlusCompatible() {
        if (IsAmazonVersion()) return false;

        if (googlePlusCompatible) return true;
        if (HelperAPIs.getAndroidVersion() >= Build.VERSION_CODES.GINGERBREAD) {
            googlePlusCompatible = true;
            return true;
        }
        return false;
    }

    /**
     * -1 means no queued action; see onSignInSucceeded for the codes and the reset.
     */
    public int mMoveToAfterSignIn = -1;
    /**
     * Leaderboard id used only with queued action 3.
     */
    public String mMoveToAfterSignIn_specific;

    /**
     * Being signed in wins over the switched-off flag; when signed out the flag decides, and
     * incompatible devices always get false.
     */
    protected boolean isGooglePlusSwitchedOn() {
        if (isGooglePlusCompatible()) {
            if (isSignedIn()) return true;
            return !googlePlusSwitchedOff;
        }
        return false;
    }


    /**
     * The view and string id getters return -1 when a subclass has no such view; the plus-one and
     * switch-off lookups check for -1 before calling findViewById, the others only check the
     * lookup result for null.
     */
    public int getGooglePlusText_ViewID() { return -1; }

    public int getGooglePlusText1_StringID() { return -1; }

    public int getGooglePlusText2_StringID() { return -1; }

    public int getSignInButton_ViewID() { return -1; }

    public int getSignOutButton_ViewID() { return -1; }

    public int getPlusOneButton_ViewID() { return -1; }

    public int getSwitchOffButton_ViewID() { return -1; }

    /**
     * Loaded once from the app assets by prepareSignInButtons and reused on later calls.
     */
    public Typeface mGoogleFont = null;


    /**
     * Wires the listener to the sign-in and sign-out buttons and sets the label text and button
     * visibility to match the current sign-in state. Everything, including the state-dependent
     * part, is skipped on incompatible devices. The sign-in button gets the bundled font asset;
     * the sign-out button and the label get the caller's font and style.
     */
    public void prepareSignInButtons(View.OnClickListener listener, Typeface customFont, int textStyle) {

        if (isGooglePlusCompatible()) {
            if (mGoogleFont == null) mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
            if (findViewById(getSignInButton_ViewID()) != null) ((Button) findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
            if (findViewById(getSignInButton_ViewID()) != null) findViewById(getSignInButton_ViewID()).setOnClickListener(listener);
            if (findViewById(getSignOutButton_ViewID()) != null) {
                findViewById(getSignOutButton_ViewID()).setOnClickListener(listener);
                ((Button) findViewById(getSignOutButton_ViewID())).setTypeface(customFont, textStyle);
            }
        // Signed in: member text, sign-out and plus-one shown, sign-in hidden; signed out: the
        // reverse. onSignInSucceeded and onSignInFailed later repeat the same visibility settings
        // without touching fonts.
        if (isSignedIn()) {
            if (findViewById(getGooglePlusText_ViewID()) != null) {
                ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID()); // plus member
                ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(customFont, textStyle);
            }
            if (findViewById(getSignInButton_ViewID()) != null) findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
            if (findViewById(getSignOutButton_ViewID()) != null) findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
            if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
        } else {
            if (findViewById(getGooglePlusText_ViewID()) != null) {
                ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID()); // not signed in
                ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(customFont, textStyle);
            }
            if (findViewById(getSignInButton_ViewID()) != null) findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
            if (findViewById(getSignOutButton_ViewID()) != null) findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
            if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
        }
            }

    }


    // actual activity may implement
    public void processGoogleLogging() {}

    /**
     * Resets the Google Play views to the signed-out look; unlike prepareSignInButtons it runs
     * even on incompatible devices and leaves fonts alone.
     */
    @Override
    public void onSignInFailed() {
        if (findViewById(getGooglePlusText_ViewID()) != null) {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID()); // Google SignIn
        }
        if (findViewById(getSignInButton_ViewID()) != null) findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
        if (findViewById(getSignOutButton_ViewID()) != null) findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
        if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
    }

    /**
     * Called after each successful sign-in when UsesCloudSave is true.
     */
    public void loadFromCloud() {} // actual game may implement

    /**
     * Updates the views for the signed-in state and disables the switch-off checkbox, then runs
     * the logging hook, any queued action, and the multiplayer and cloud-save setup, in that
     * order.
     */
    @Override
    public void onSignInSucceeded() {
        if (findViewById(getGooglePlusText_ViewID()) != null) {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID()); // plus member
        }
        if (findViewById(getSignInButton_ViewID()) != null) findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        if (findViewById(getSignOutButton_ViewID()) != null) findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        if ((getPlusOneButton_ViewID() != -1) && (findViewById(getPlusOneButton_ViewID()) != null)) findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
		if ((getSwitchOffButton_ViewID() != -1) && (findViewById(getSwitchOffButton_ViewID()) != null)) {
            // can only switch off when not logged in
            ((CheckBox) findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
			((CheckBox) findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
		}

        // Hook for the subclass to record the sign-in; it runs before any queued action is
        // started.
        processGoogleLogging();

        Intent intent;
        // mMoveToAfterSignIn holds an action requested while signed out: 1 achievements, 2 all
        // leaderboards, 3 the leaderboard named by mMoveToAfterSignIn_specific, 4 opponent picker,
        // 5 quick match, 6 match inbox. Any other value starts nothing.
        if (mMoveToAfterSignIn == 1) {
            if (isSignedIn()) {
                intent = Games.Achievements.getAchievementsIntent(getApiClient());
                startActivityForResult(intent, RC_UNUSED);
            }
        } else if (mMoveToAfterSignIn == 2) {
            if (isSignedIn()) {
                intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
                startActivityForResult(intent, RC_UNUSED);
            }
        } else if (mMoveToAfterSignIn == 3) {
            if (isSignedIn()) {
                intent = Games.Leaderboards.getLeaderboardIntent(getApiClient(), mMoveToAfterSignIn_specific);
                startActivityForResult(intent, RC_UNUSED);
            }
        }  else if (mMoveToAfterSignIn == 4) {
            if (isSignedIn()) {
                onStartMatchClicked();
            }
        } else if (mMoveToAfterSignIn == 5) {
            if (isSignedIn()) {
                onQuickMatchClicked();
            }
        } else if (mMoveToAfterSignIn == 6) {
            if (isSignedIn()) {
                onCheckGamesClicked();
            }
        }
        // Cleared whatever its value, so a queued action runs at most once even if sign-in
        // succeeds again later.
        mMoveToAfterSignIn = -1;

        // multiplayer
        if (UsesMultiplayer()) {
            // Registration repeats on every successful sign-in and happens after the queued action
            // has been started.
            Games.Invitations.registerInvitationListener(getApiClient(), this);
            Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);
            multiplayerResume();
        }

        if (UsesCloudSave()) {
            loadFromCloud();
        }
    }



    public void saveGameBeforeLogin() {} // actual game may implement

    public void startGame() {} // actual game may implement

    /**
     * Holds the last warning dialog shown; each showWarning call replaces the reference.
     */
    private AlertDialog mAlertDialog;

    /**
     * Shows a dialog that cannot be dismissed by back or outside touches, only by its OK button,
     * which does nothing else.
     */
    public void showWarning(String title, String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title).setMessage(message);
        dialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        mAlertDialog = dialogBuilder.create();
        mAlertDialog.show();
    }


    // called when we get an activity result back from Google Play Services
    @Override
    public void onActivityResult(int request, int response, Intent data) {
        Log.d(TAG, "onActivityResult Start");

        // The base class sees every result first; the switch below acts only on the two match
        // request codes and ignores the rest.
        super.onActivityResult(request, response, data);

        switch (request) {
            case RC_SELECT_PLAYERS:
                // we got the result from the player selection UI
                if (response == Activity.RESULT_OK) {
                    // get the invitee list
                    final ArrayList<String> invitees = data.getStringArrayListExtra("players");

                    // get automatch criteria
                    Bundle autoMatchCriteria = null;
                    // Missing extras read as 0. A minimum of 0 means no automatch slots, so the
                    // criteria stay null and only the picked invitees are in the match; for
                    // example min 1 and max 1 give criteria for exactly one automatched player.
                    int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
                    int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);
                    if (minAutoMatchPlayers > 0) {
                        autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                    } else {
                        autoMatchCriteria = null;
                    }

                    // create the match
                    TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees).setVariant(getMultiplayerVariant_Specific()).setAutoMatchCriteria(autoMatchCriteria).build();

                    // The result arrives later in the InitiateMatchResult handler; the please-wait
                    // hook below runs right after the request is sent, before that.
                    Games.TurnBasedMultiplayer.createMatch(getApiClient(), tbmc).setResultCallback(
                            new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                                @Override
                                public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                                    processResult(result);
                                }
                            }
                    );

                    Log.d(TAG, "onActivityResult RC_SELECT_PLAYERS");

                    // show a please-wait UI while the match is created
                    showUIPleaseWait_Specific();
                } else {
                    Log.d(TAG, "onActivityResult RC_SELECT_PLAYERS, USER CANCELLED ");
                }
                break;
            case RC_LOOK_AT_MATCHES:
                // Returning from the 'Select Match' dialog

                if (response != Activity.RESULT_OK) {
                    // user canceled
                    Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES, USER CANCELLED ");
                    return;
                } else  {
                    TurnBasedMatch match = (TurnBasedMatch) data
                            .getParcelableExtra("turn_based_match");

                    if (match != null) {
                            // A match without data is a new game: the turn flag is set from its
                            // turn status and it is started. One with data is an ongoing game,
                            // applied through updateMultiplayerMatch with dialogs allowed.
                            if (match.getData() == null) {
                                isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
                                startMultiplayerMatch(match);
                                updateBoardLockMultiplayer();
                            } else {
                                updateMultiplayerMatch(match, true);
                            }


                    }

                    // Also logged when the extra was absent and match is null.
                    Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES = " + match);
                }

                break;
        }
    }


    /**
     * Passed to Toast.makeText as the duration of every toast in this class.
     */
    final static int TOAST_DELAY = 2000;

    /**
     * Variant sent with every match created here, both quick and picker matches; 0 unless a
     * subclass overrides it.
     */
    public int getMultiplayerVariant_Specific() {
        return 0;
    }


    /**
     * Returns null; this class builds no room configuration.
     */
    public RoomConfig.Builder makeBasicRoomConfigBuilder() { return null;
    }

    // ******************************************
    // LOAD, LEAVE, CANCEL & FINISH MATCH
    // ******************************************


    public void loadMatch(String matchId) {
        // Asks the server for the match by id; the LoadMatchResult handler decides whether to
        // apply it.
        Log.d(TAG, "loadMatch");

        Games.TurnBasedMultiplayer.loadMatch(getApiClient(), matchId).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
                        processResult(result);
                    }
                }
        );
    }




    /*
    * Cancel the match.
    */
    public void cancelMatch() {
        // Does nothing without a current match. isDoingTurn is cleared at once, before the server
        // confirms; on a good status the CancelMatchResult handler refreshes the board lock and
        // runs the end-of-match hook.
        Log.d(TAG, "cancelMatch");
        if (mMatch != null) {
            Games.TurnBasedMultiplayer.cancelMatch(getApiClient(), mMatch.getMatchId()).setResultCallback(
                    new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
                            processResult(result);
                        }
                    }
            );
            isDoingTurn = false;
        }
    }

    /*
     * Leave the match. During our turn the turn is passed on to the next
     * participant; otherwise the match is left out of turn.
     */
    public void leaveMatch() {
        Log.d(TAG, "leaveMatch");
        if (mMatch != null) {
            // During our turn the server needs the next participant; getNextParticipantId_AddOne
            // returns null when the next seat is an open automatch slot.
            if (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                String nextParticipantId = getNextParticipantId_AddOne();
                Games.TurnBasedMultiplayer.leaveMatchDuringTurn(
                                getApiClient(), mMatch.getMatchId(), nextParticipantId).setResultCallback(
                                new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
                                    @Override
                                    public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
                                        processResult(result);
                                    }
                                }
                        );
            } else {
                Games.TurnBasedMultiplayer.leaveMatch(
                                getApiClient(), mMatch.getMatchId()).setResultCallback(
                                new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
                                    @Override
                                    public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
                                        processResult(result);
                                    }
                                }
                        );
            }
            // Cleared immediately on both paths; the result handler only refreshes the board if
            // testMatchNeedsToBeUpdated lets the match through.
            isDoingTurn = false;
        }
    }

    /*
     * Finish the match. An existing match can be finished when it's the human's
     * turn to play.
     */
    public void finishMatch() {
        Log.d(TAG, "finishMatch");

        if (mMatch != null) {
            // The flag is recomputed from mMatch here, so a stale value can neither start nor
            // block the request.
            isDoingTurn = (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);

            if (isDoingTurn) {
                Games.TurnBasedMultiplayer.finishMatch(getApiClient(), mMatch.getMatchId()).setResultCallback(
                            new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                                @Override
                                public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                                    processResult(result);
                                }
                            }
                    );
                // Cleared before the UpdateMatchResult arrives; that handler sets it again from
                // the returned match.
                isDoingTurn = false;
                Log.d(TAG, "finishMatch done, as it was your turn");
            } else {
                Log.d(TAG, "finishMatch not done - wasn't your turn");
            }
        }
    }

    /**
     * Returns the index of the seat after the local player's, wrapping to 0. With ids [a, b, c]:
     * for b the loop leaves 2, which is returned; for c it leaves 3, not below the size, so 0.
     * Unlike getNextParticipantId_AddOne it ignores open automatch slots. Requires mMatch.
     */
    public int getNextParticipantIndex() {
        Log.d(TAG, "getNextParticipantIndex");

        String playerId = Games.Players.getCurrentPlayerId(getApiClient());
        String participantId = mMatch.getParticipantId(playerId);

        ArrayList<String> participantIds = mMatch.getParticipantIds();

        String myId = participantId;
        int turnedForIndex = -1;

        // The loop does not stop at a match, so if an id appeared twice the later position would
        // decide.
        for (int i = 0; i < participantIds.size(); i++) {
            String participantId2 = participantIds.get(i);
            if (participantId2.equals(myId)) {
                turnedForIndex = i + 1;
            }
        }

        if (turnedForIndex < participantIds.size()) {
            return turnedForIndex;
        }

        return 0;
    }


    /**
     * Gives the same result as getNextParticipantId_AddOne, including null for an open automatch
     * slot.
     */
    public String getNextParticipantId() {
        return getNextParticipantId_AddOne();
    }

    /**
     * Get the next participant, going round-robin through the known players.
     *
     * @return participantId of next player, or null if the next slot is an automatch slot
     */
    public String getNextParticipantId_AddOne() {
        Log.d(TAG, "getNextParticipantId ORIGINAL");

        String playerId = Games.Players.getCurrentPlayerId(getApiClient());
        String participantId = mMatch.getParticipantId(playerId);

        ArrayList<String> participantIds = mMatch.getParticipantIds();

        String myId = participantId;
        int turnedForIndex = -1;

        for (int i = 0; i < participantIds.size(); i++) {
            String participantId2 = participantIds.get(i);
            if (participantId2.equals(myId)) {
                turnedForIndex = i + 1;
            }
        }

        // With ids [a, b]: for a the index is 1, so b is returned; for b it is 2, equal to the
        // size, so the turn wraps below.
        if (turnedForIndex < participantIds.size()) {
            return participantIds.get(turnedForIndex);
        }

        // turn must have wrapped, so the automatch slot is next
        if (mMatch.getAvailableAutoMatchSlots() > 0) {
            /* Since we can't determine in advance who is going to get the automatch slot,
             * we can't know for sure who is up next. In this case, return null.
             */
            return null;
        } else {
            // No open automatch slots: the turn wraps to the first listed participant.
            return participantIds.get(0);
        }
    }


    /**
     * Hook run right after a picker match is requested; empty here.
     */
    public void showUIPleaseWait_Specific() {}

    /*
     * Update the UI to reflect the state of the match.
     */
    public void updateMultiplayerMatch_Specific(TurnBasedMatch match, boolean isMyTurn, boolean showDialog) {}


    /**
     * Decides from the overall match status whether the match is still playable, clearing
     * isDoingTurn for the listed statuses except an unfinished complete one. false tells the
     * caller to stop; updateMultiplayerMatch then tries to finish a complete match whose turn
     * status is not yet complete.
     */
    public boolean checkMatchStatus(TurnBasedMatch match) {
        String toastMessage = null;

        Log.d(TAG, "----checkMatchStatus");

        // Game ended by either completed, expired, or cancel action.
        switch (match.getStatus()) {
            case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                toastMessage = "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_COMPLETE";
                // While our own turn status is not complete, the caller still has to finish it.
                if (match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE) return false;
                break;
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
                toastMessage = "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING";
                break;
            case TurnBasedMatch.MATCH_STATUS_CANCELED:
                toastMessage = "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_CANCELED";
                if (toastMessage != null) {
                    Log.d(TAG, toastMessage);
                }
                isDoingTurn = false;
                return false;
            case TurnBasedMatch.MATCH_STATUS_EXPIRED:
                toastMessage = "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_EXPIRED";
                if (toastMessage != null) {
                    Log.d(TAG, toastMessage);
                }
                isDoingTurn = false;
                return false;
            // Any other status, including active play, returns true without touching the turn
            // flag. Only auto-matching, and complete once our turn is complete too, fall through and
            // clear the flag while still returning true.
            default:
                return true;
        }

        if (toastMessage != null) {
            Log.d(TAG, toastMessage);
        }

        isDoingTurn = false;
        return true;

    }

    /**
     * Maps a Games status code to success or failure. Only the OK code and the deferred network
     * code count as success, the deferred one meaning the change is held locally until it can be
     * sent. Every other code gets a readable message handed to showErrorMessage with the match,
     * which may be null, and returns false so the caller drops the result.
     */
    protected boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
        Log.d(TAG, "checkStatusCode");
        String str = null;
        switch (statusCode) {
            case 0:
                str = "checkStatusCode, STATUS_OK";
                Log.d(TAG, str);
                return true;
            case 5:
                str = "checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
                Log.d(TAG, str);
                return true;
            case 1:
                Log.d(TAG, "checkStatusCode, STATUS_INTERNAL_ERROR");
                str = "Internal error";
                break;
            case 6500:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE");
                str = "Invalid participant - move possibly made out of turn";
                break;
            case 6:
                Log.d(TAG, "checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_FAILED");
                str = "Network error: Operation failed";
                break;
            case 2:
                Log.d(TAG, "checkStatusCode, STATUS_CLIENT_RECONNECT_REQUIRED");
                str = "Games client reconnect required";
                break;
            case 6501:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_INACTIVE_MATCH");
                str = "This match is inactive.";
                break;
            case 6507:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_LOCALLY_MODIFIED");
                str = "This match has locally-modified data.  This "
                        + "operation cannot be performed until the match is sent to the server.";
                break;
            case 6505:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_ALREADY_REMATCHED");
                str = "This rematch has already been started!";
                break;
            case 6001:
                Log.d(TAG, "checkStatusCode, STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER");
                str = "Anyone you invite must be a trusted tester";
                break;
            // Unknown codes are reported the same way and also logged with their number.
            default:
                Log.d(TAG, "checkStatusCode, default");
                str = "Unexpected status";
                showErrorMessage(match, statusCode, str);
                Log.d(TAG, "Did not have warning or string to deal with: " + statusCode);
                return false;
        }

        showErrorMessage(match, statusCode, str);

        return false;
    }

    /**
     * Hook for showing status errors; empty, so failures are only logged unless overridden. match
     * is null for cancel and load results.
     */
    public void showErrorMessage(TurnBasedMatch match, int statusCode, String str) {}



    /**
     * Opens the Play Games match inbox; the picked match comes back under RC_LOOK_AT_MATCHES. Does
     * nothing when signed out.
     */
    public void onCheckGamesClicked() {
        Log.d(TAG, "onCheckGamesClicked");
        if (!isSignedIn()) {
            Log.d(TAG, "onCheckGamesClicked NOT SIGNED IN");
            return;
        }

        Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(getApiClient());
        startActivityForResult(intent, RC_LOOK_AT_MATCHES);
    }


    /**
     * Requires mMatch to be set.
     */
    public int getMultiplayerParticipantCount() {
        return mMatch.getParticipantIds().size();
    }

    /**
     * Returns the display name of the participant at slot, or "You" for the local player when
     * addYou is set; null with no match or a slot past the end.
     */
    public String getMultiplayerPlayerName(int slot, boolean addYou) {
        if (mMatch != null) {
            String playerId = Games.Players.getCurrentPlayerId(getApiClient());
            String participantId = mMatch.getParticipantId(playerId);
            ArrayList<Participant> participants = mMatch.getParticipants();
            if (slot <= (participants.size() - 1)) {
                Participant p = participants.get(slot);
                if (TextUtils.equals(p.getParticipantId(), participantId) && addYou) return "You";
                else return p.getDisplayName();
            }
        }
        return null;
    }

    /**
     * Returns the participant status at slot, or 0 with no match or a slot past the end.
     */
    public int getMultiplayerPlayerStatus(int slot) {
        int status = 0;
        if (mMatch != null) {
            ArrayList<Participant> participants = mMatch.getParticipants();
            if (slot <= (participants.size() - 1)) {
                Participant p = participants.get(slot);
                status = p.getStatus();
            }
        }
        return status;
    }

    /**
     * Position of the local player in the participant id list, or -1 if absent; requires mMatch.
     */
    public int getMultiplayerMyParticipantSlot() {
        String playerId = Games.Players.getCurrentPlayerId(getApiClient());
        String participantId = mMatch.getParticipantId(playerId);
        ArrayList<String> participantIds = mMatch.getParticipantIds();
        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(participantId)) return i;
        }
        return -1;
    }

    /**
     * Icon URI of the participant at position, or null with no match or a position past the end.
     */
    public Uri getMultiplayerPlayerSmallAvatar(int position) {
        if (mMatch != null) {
            ArrayList<Participant> participants = mMatch.getParticipants();
            if (position <= (participants.size() - 1)) {
                Participant p = participants.get(position);
                return p.getIconImageUri();
            }
        }
        return null;
    }

    /**
     * Starts loading the avatar only when there is a URI and the view is empty or overwrite is
     * set; returns whether a load was started. ImageManager fills the view asynchronously.
     */
    public boolean showPlayerProfileIcon(ImageView iv, int slot, boolean overwrite) {
        ImageManager imageManager = ImageManager.create(this);
        Drawable dr = iv.getDrawable();
        Uri avatarUri = getMultiplayerPlayerSmallAvatar(slot);
        if (avatarUri != null) {
            if (dr == null || overwrite) {
                imageManager.loadImage(iv, avatarUri);
                return true;
            }
        }
        return false;
    }

    /*
     * CALLBACKS SECTION.  This section shows how we implement the several games
     * API callbacks.
     */

    private void processResult(TurnBasedMultiplayer.InitiateMatchResult result) {
        // Handles results of quick matches, picker matches, inbox-free rematches and any other
        // InitiateMatchResult. After a good status, a match with no data is started fresh; one
        // with data is applied as an ongoing game with dialogs allowed.
        Log.d(TAG, "TurnBasedMultiplayer.InitiateMatchResult");

        final TurnBasedMatch match = result.getMatch();

        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }

        // Set before either path, so startMultiplayerMatch and the board lock see the new turn.
        isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);

        if (match.getData() != null) {
            // This is a game that has already started
            updateMultiplayerMatch(match, true);
            return;
        }
        startMultiplayerMatch(match);
        updateBoardLockMultiplayer();
    }

    /**
     * Gate for pushed updates and for update, leave and load results; returning false, as the base
     * does, makes those paths ignore the match entirely.
     */
    public boolean testMatchNeedsToBeUpdated(TurnBasedMatch match) {
        return false;
    }



    /**
     * Handles finish-match results. The gate runs before the status check, so a gated-out result
     * is not checked or reported. On our turn the match goes through updateMultiplayerMatch;
     * otherwise it only replaces mMatch and refreshes the board lock.
     */
    public void processResult(TurnBasedMultiplayer.UpdateMatchResult result) {
        Log.d(TAG, "TurnBasedMultiplayer.UpdateMatchResult");

        final TurnBasedMatch match = result.getMatch();

        if (!testMatchNeedsToBeUpdated(match)) return;

        if (!checkStatusCode(match, result.getStatus().getStatusCode())) return;

        isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);

        if (isDoingTurn) {
            updateMultiplayerMatch(match, false);
            return;
        }

        mMatch = match;
        updateBoardLockMultiplayer();
    }

    /*
     * CANCEL MATCH result.
     */
    private void processResult(TurnBasedMultiplayer.CancelMatchResult result) {
        // Cancel results carry no match to keep, so only the status decides; on success the turn
        // flag is cleared, the board lock refreshed and the end-of-match hook run.
        Log.d(TAG, "TurnBasedMultiplayer.CancelMatchResult");

        if (!checkStatusCode(null, result.getStatus().getStatusCode())) return;

        isDoingTurn = false;
        updateBoardLockMultiplayer();

        testForEndOfMatch_Specific();
    }

    /*
     * LEAVE MATCH result.
     */
    private void processResult(TurnBasedMultiplayer.LeaveMatchResult result) {
        Log.d(TAG, "TurnBasedMultiplayer.LeaveMatchResult");

        final TurnBasedMatch match = result.getMatch();

        // A null match ends handling here, before the gate and the status check.
        if (match == null) return;

        if (!testMatchNeedsToBeUpdated(match)) return;

        if (!checkStatusCode(match, result.getStatus().getStatusCode())) return;
        isDoingTurn = false;
        updateBoardLockMultiplayer();
    }

    /*
     * LOAD MATCH result.
     */
    private void processResult(TurnBasedMultiplayer.LoadMatchResult result) {
        // Same steps as the update result, except that showErrorMessage receives null instead of
        // the match.
        Log.d(TAG, "TurnBasedMultiplayer.LoadMatchResult");

        final TurnBasedMatch match = result.getMatch();

        if (!testMatchNeedsToBeUpdated(match)) return;

        if (!checkStatusCode(null, result.getStatus().getStatusCode())) return;

        isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);

        if (isDoingTurn) {
            updateMultiplayerMatch(match, false);
            return;
        }

        mMatch = match;
        updateBoardLockMultiplayer();
    }

    /**
     * Starts a new match with the same players; the result goes to the InitiateMatchResult handler
     * like any new match. The turn flag is cleared at once and set again by that handler.
     */
    public void rematch(TurnBasedMatch match) {
        Log.d(TAG, "REMATCH");
        Games.TurnBasedMultiplayer.rematch(
                getApiClient(), match.getMatchId()).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                        processResult(result);
                    }
                }
        );

        isDoingTurn = false;
        Log.d(TAG, "rematch");
    }



    /*
     * COMMON UTILITY METHODS SECTION.
     */

    public void updateMultiplayerMatch(TurnBasedMatch match, boolean showDialog) {
        // mMatch is replaced before any check, so even an ended match becomes the current one for
        // the helpers and hooks.
        mMatch = match;
        Log.d(TAG, "--updateMultiplayerMatch");

        /*
         * Depending on the status of the match, handle things.
         */
        if (!checkMatchStatus(match)) {
            // match status complete (2), but our turn status is not complete (3)
            if ((match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) && (match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE)) {
                // finishMatch reads mMatch, just set to this match, and only sends the request if
                // it is our turn.
                finishMatch();
            }
            // Runs for every match checkMatchStatus rejects: cancelled, expired, or complete but
            // not yet finished by us.
            testForEndOfMatch_Specific();
            Log.d(TAG, "--updateMultiplayerMatch returned early");
            return;
        }

        int turnStatus = match.getTurnStatus();
        // Each handled case passes isMyTurn to the subclass hook, except the invited case, which
        // only refreshes the board lock; any other turn status does nothing.
        switch (turnStatus) {
            case TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE:
                Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_COMPLETE");
                updateMultiplayerMatch_Specific(match, false, showDialog);
                isDoingTurn = false;
                break;

            case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
                Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_INVITED");
                updateBoardLockMultiplayer();
                isDoingTurn = false;
                break;

            case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
                Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_MY_TURN");
                // Always true here, since the case already matched our turn.
                isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
                updateMultiplayerMatch_Specific(match, true, showDialog);
                Log.d(TAG, "--updateMultiplayerMatch: TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN");
                break;

            case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
                Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_THEIR_TURN");
                updateMultiplayerMatch_Specific(match, false, showDialog);
                isDoingTurn = false;
                break;
        }
    }


}
