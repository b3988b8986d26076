/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here). The sign-in intent is answered
 * by whoever plays the sign-in screen: an answer that carries an "idToken" extra is a successful
 * sign-in with that ID token; no answer, or one without a token, is a cancelled sign-in.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("stubs.signin.SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String token = data == null ? null : data.getStringExtra("idToken");
            return new GoogleSignInResult(token == null ? null : new GoogleSignInAccount(token));
        }
    }
}
