package cl.pelnorex.imclient.i18n;

import cl.pelnorex.desktopfx.util.I18nBase;

public final class I18n extends I18nBase
{
    private I18n() {super(I18n.class, "Messages");}
    
    private static final I18n instance = new I18n();
    
    /** Gets the specified message in the current language. */
    public static String translate(String key, Object... params)
    {
        return instance.tr(key, params);
    }
}
