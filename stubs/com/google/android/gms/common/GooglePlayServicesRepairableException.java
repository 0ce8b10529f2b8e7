// Stand-in for Play services' exception (Play services are not present here): one of the two that
// ProviderInstaller.installIfNeeded declares and MyApp catches; the stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
