package cl.pelnorex.imclient.im;

import cl.pelnorex.imclient.i18n.I18n;

/**
 * The possible states for who can add the user to their contacts list.
 */
public enum UserPrivacy
{
    /** An undefined privacy. */
    UNDEFINED (-1),
    /** No one can add the user to their contact list. */
    NONE      (0),
    /** Only the user's contacts can add the user to their contact list. */
    CONTACTS  (1),
    /** Anyone in the servers can add the user to their contact list. */
    ALL       (2);
    
    // =========================================================================
    // Instance stuff
    // =========================================================================
    
    // Fields
    
    public final int id;
    private String i18nText;
    
    // Constructors
    
    private UserPrivacy(int id)
    {
        this.id = id;
    }
    
    // Methods
    
    @Override
    public final String toString()
    {
        if (i18nText == null)
        {
            switch (this)
            {
                case NONE     : i18nText = I18n.translate("NoSysUser"); break;
                case CONTACTS : i18nText = I18n.translate("YourUnblocked"); break;
                case ALL      : i18nText = I18n.translate("AllSysUsers"); break;
                default       : i18nText = I18n.translate("Unknown"); break;
            }
        }
        return i18nText;
    }
    
    // =========================================================================
    // Static methods
    // =========================================================================
    
    /** Gets a UserPrivacy from an ID. */
    public static UserPrivacy fromId(int id)
    {
        for (UserPrivacy state : values()) {if (state.id == id) {return state;}}
        return UNDEFINED;
    }
}
