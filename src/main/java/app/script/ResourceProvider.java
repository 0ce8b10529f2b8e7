/*
 * Looks up strings, plurals, colors and resources through a static instance assigned elsewhere;
 * getString3 simply forwards to getString.
 */
package app.script;

public abstract class ResourceProvider {
    public static ResourceProvider instance;

    public enum ColorRole {
        textDefault("textDefault"),
        lineBgSelf("lineBgSelf");

        private ColorRole(String name)
        {
        }
    }

    public abstract int getColor(ColorRole colorRole);

    public abstract Object getResource(int resourceId);

    public abstract String getPlural(int resid,int quantity,Object... format);

    public abstract String getString(int resId, Object... formatArgs);

    public String getString3(int resId, Object... formatArgs) { return getString(resId, formatArgs); }

}
