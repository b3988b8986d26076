/* Stand-in for Google sign-in: why a connection to the sign-in service failed. */
package com.google.android.gms.common;

public class ConnectionResult {
}
