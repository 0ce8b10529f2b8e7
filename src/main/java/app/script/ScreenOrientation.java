/*
 * Two screen orientation values: portrait and unspecified.
 */
package app.script;

public enum ScreenOrientation {
    portrait,
    unspecified
}
