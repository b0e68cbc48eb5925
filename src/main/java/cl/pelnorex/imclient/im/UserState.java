package cl.pelnorex.imclient.im;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.images.Images;

import javafx.scene.image.Image;

/**
 * The possible states for a contact in the contact list.
 */
public enum UserState
{
    /** Undefined state. */
    UNDEFINED     (-1, "Blocked"),
    /** Contact in offline state. */
    OFFLINE       (0,  "Offline"),
    /** Contact in online state. */
    ONLINE        (1,  "Online"),
    /** Contact busy. */
    BUSY          (2,  "Busy"),
    /** Contact will be right back. */
    BE_RIGHT_BACK (3,  "Away"),
    /** Contact idle. */
    IDLE          (4,  "Online"),
    /** Contact away. */
    AWAY          (5,  "Away"),
    /** Contact on the phone. */
    ON_THE_PHONE  (6,  "Busy"),
    /** Contact out to lunch. */
    OUT_TO_LUNCH  (7,  "Away");
    
    // =========================================================================
    // Instance stuff
    // =========================================================================
    
    // Fields
    
    public final int id;
    private final String imageName;
    private String i18nText;
    private Image image;
    
    // Constructors
    
    private UserState(int id, String imageName)
    {
        this.id = id;
        this.imageName = imageName;
    }
    
    // Methods
    
    /**
     * Gets the icon for a state.
     * @return The icon (the first time it's loaded from a resource, and then uses a cached reference).
     */
    public final Image getImage()
    {
        if (image == null) {image = Images.loadImage(imageName);}
        return image;
    }
    
    @Override
    public final String toString()
    {
        if (i18nText == null)
        {
            switch (this)
            {
                case OFFLINE       : i18nText = I18n.translate("Offline"); break;
                case ONLINE        : i18nText = I18n.translate("Online"); break;
                case BUSY          : i18nText = I18n.translate("Busy"); break;
                case BE_RIGHT_BACK : i18nText = I18n.translate("BeRightBack"); break;
                case IDLE          : i18nText = I18n.translate("Idle"); break;
                case AWAY          : i18nText = I18n.translate("Away"); break;
                case ON_THE_PHONE  : i18nText = I18n.translate("OnThePhone"); break;
                case OUT_TO_LUNCH  : i18nText = I18n.translate("OutToLunch"); break;
                default            : i18nText = I18n.translate("Unknown"); break;
            }
        }
        return i18nText;
    }
    
    // =========================================================================
    // Static methods
    // =========================================================================
    
    /** Gets a UserState from an ID. */
    public static UserState fromId(int id)
    {
        for (UserState state : values()) {if (state.id == id) {return state;}}
        return UNDEFINED;
    }
}
