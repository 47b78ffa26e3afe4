package com.rennenia.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Google Play games sign-in helper: the sign-in service is absent, so the
 * helper is never signed in, has no api client and no sign-in error.
 */
public class GameHelper {

    /** Marks a screen that signs in; no sign-in result ever comes. */
    public interface GameHelperListener {
    }

    public static class SignInFailureReason {
    }

    private final Activity activity;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
    }

    public void enableDebugLog(boolean enabled) {
    }

    public void setConnectOnStart(boolean connectOnStart) {
    }

    public void setup(GameHelperListener listener) {
    }

    public void onStart(Activity act) {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public boolean isSignedIn() {
        return false;
    }

    public GoogleApiClient getApiClient() {
        return null;
    }

    /**
     * Empty here, so no sign-in flow starts; unlike the real helper, the listener never hears
     * back.
     */
    public void beginUserInitiatedSignIn() {
    }

    public void signOut() {
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public String getInvitationId() {
        return null;
    }

    public void reconnectClient() {
    }

    public boolean hasSignInError() {
        return false;
    }

    public SignInFailureReason getSignInError() {
        return null;
    }
}
