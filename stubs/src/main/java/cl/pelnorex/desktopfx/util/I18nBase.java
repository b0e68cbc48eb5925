/*
 * Stand-in for the DesktopFX desktop (stubs/): translations from the resource bundle of the owner's package.
 */
package cl.pelnorex.desktopfx.util;

import java.util.ResourceBundle;

public class I18nBase
{
    private final ResourceBundle bundle;

    protected I18nBase(Class<?> owner, String bundleName)
    {
        bundle = ResourceBundle.getBundle(owner.getPackageName() + "." + bundleName);
    }

    /**
     * Translates a key: the key gives a text (the key itself where missing), the text is looked up once more
     * (a language's bundle may be keyed by the base text), then the params are formatted into it.
     */
    public final String tr(String key, Object... params)
    {
        String text = lookup(lookup(key));
        return params.length == 0 ? text : String.format(text, params);
    }

    private String lookup(String key)
    {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
