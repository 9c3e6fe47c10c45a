// Stand-in for Google Play services' ConnectionResult (Play services are not served): the stand-in client never fails.
package com.google.android.gms.common;

public class ConnectionResult {
}
