// Stand-in for Google Play services' GoogleAuthException, which no registry here serves; thrown by the GoogleAuthUtil stand-in.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String msg) {
        super(msg);
    }
}
