/*
 * Declares an empty subclass of LineRecorder that adds no members or behaviour.
 */
package app.core;

import app.script.LineRecorder;

public class DatabaseBase extends LineRecorder
{
}
