/*
 * Backs the ResourceProvider lookups with Android resources. Strings and plurals come from the
 * application resources, drawables from ResourcesCompat, and colors from theme attributes resolved
 * through the application context. getColor handles two color roles; any other role is reported
 * through fail.
 */
package app.core;

import android.graphics.Color;

import app.script.FentavexUtil;
import app.script.ResourceProvider;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

public class ResourceResolver extends ResourceProvider
{
    @Override
    public int getColor(ColorRole colorRole)
    {
        // Stays 0 for roles that reach the default branch.
        int color = 0;
        switch (colorRole)
        {
            case textDefault:
                color = getThemeAttrColor(android.R.attr.textColor);
                break;

            case lineBgSelf:
                color = getThemeAttrColor(R.attr.line_bg_self_color);
                break;

            default:
                FentavexUtil.instance.fail("getColor colorName not implemented:" + colorRole.name());
                break;
        }
        return color;
    }

    @Override
    public Object getResource(int resourceId)
    {
        Object resource = null;
        try
        {
            // Any failure, such as an unknown id, leaves the result null instead of throwing.
            resource = androidx.core.content.res.ResourcesCompat.getDrawable(MyApp.instance.getResources(), resourceId, null);
        }
        catch (Exception ignored)
        {
        }
        return resource;
    }

    @Override
    public String getPlural(int id, int quantity, Object... formatArgs)
    {
        // Android picks the plural form for quantity and fills in formatArgs.
        return MyApp.instance.getResources().getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getString(int id, Object... formatArgs)
    {
        return MyApp.instance.getResources().getString(id, formatArgs);
    }

    public int getThemeAttrColor(int attribute)
    {
        // The attribute is resolved against the application context's theme, not an activity's,
        // and Color.BLUE is returned when it is not defined.
        int color = com.google.android.material.color.MaterialColors.getColor(MyApp.instance.getApplicationContext(), attribute, Color.BLUE);
        if (color == 0)
        {
            // A resolved 0, which is fully transparent black, is reported but still returned.
            FentavexUtil.instance.fail("getColor color attribute not returned:" + attribute);
        }
        return color;
    }
}
