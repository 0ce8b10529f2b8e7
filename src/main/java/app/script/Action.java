/*
 * A callback with no arguments and no result, through its single run method.
 */
package app.script;

public interface Action {
    void run();
}
