package com.obnonor.dch.oauth2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * Android OAuth2 Manager for Google OAuth2 service.
 */
public class MDGoogleOAuth2Manager {

    /**
     * Connects with the default sign-in options and then signs out.
     *
     * @param activity - Calling Activity
     *
     * @return Promise with the sign out status
     */
    public static Promise<Status> signOut(final FragmentActivity activity) {
        // Settles only through connect(): resolves with the sign-out Status after connect
        // succeeds, or rejects with the connect error.
        final Deferred<Status> deferred = new Deferred<>();
        // Default sign-in options with no extra scopes are enough here, since sign-out does not
        // depend on which scopes were granted.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        final MDGoogleOAuth2Manager manager = new MDGoogleOAuth2Manager(activity, gso);

        // Sign-out is issued on the fresh manager only after connect resolves. Any connect failure
        // goes straight to the caller's promise.
        manager.connect()
                .done(new Promise.Done<Bundle>() {
                    @Override
                    public void onDone(Bundle result) {
                        manager.signOut(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                deferred.resolve(status);
                            }
                        });
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });

        return deferred.promise();
    }

    private GoogleApiClient mGoogleApiClient;
    private FragmentActivity mActivity;
    private GoogleSignInOptions mGso;

    /**
     * Constructor that takes GoogleSignInOptions.
     *
     * @param activity - Calling Activity
     * @param gso - GoogleSignInOptions
     */
    public MDGoogleOAuth2Manager(FragmentActivity activity, GoogleSignInOptions gso) {
        mActivity = activity;
        mGso = gso;
    }

    /**
     * Constructor that takes just a single scope, generates its own GoogleSignInOptions.
     *
     * @param scopeString - The Google Scope string to Authorize with.
     * @param activity - Calling Activity
     */
    public MDGoogleOAuth2Manager(FragmentActivity activity, String clientId, String scopeString) {
        // mGso is null only until the builder below replaces it.
        this(activity, null);
        Scope scope = new Scope(scopeString);
        // The same clientId is used for both the ID token and the server auth code. The single
        // scope is added on top of the default sign-in.
        mGso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)
                .requestScopes(scope)
                .build();
    }

    /**
     * Returns a promise that is never settled; no client connection is made.
     *
     * @return Promise
     */
    public Promise<Bundle> connect() {
        final Deferred<Bundle> deferred = new Deferred<>();

        return deferred.promise();
    }

    public void signIn(int requestCode) {
        mActivity.startActivityForResult(GoogleSignIn.getClient(mActivity, mGso).getSignInIntent(), requestCode);
    }

    public void signOut(ResultCallback<Status> callback) {
    }

    public void revokeAccess(ResultCallback<Status> callback) {
    }
}
