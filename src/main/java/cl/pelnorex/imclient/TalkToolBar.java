/*
 * Builds one talk's action toolbar of icon links that invite contacts, send a file, open a
 * download menu, toggle sounds, toggle log saving and clear messages, each delegating to the Talk.
 * The sound and log links follow the talk's muted and saveLog properties through listeners, so
 * their icon and tooltip track changes made anywhere, not only clicks here.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.images.Images;
import cl.pelnorex.imclient.talk.Talk;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

public final class TalkToolBar extends ToolBar
{
    /**
     * Supplied by the caller and only shown here, anchored under the download link; this class
     * adds no items to it.
     */
    private final ContextMenu downloadMenu;

    public TalkToolBar
    (
        final Talk talk,
        final ContextMenu downloadMenu
    )
    {
        // Only the menu is checked; a null talk still fails inside this constructor, at
        // talk.muted.get().
        if (downloadMenu == null)
        {
            throw new NullPointerException("download menu is null");
        }
        this.downloadMenu = downloadMenu;
        
        Hyperlink link;
                
        link = new Hyperlink();
        link.setGraphic(new ImageView(Images.loadImage("StartTalk")));
        link.setTooltip(new Tooltip(I18n.translate("InviteContact")));
        link.setOnAction(e -> talk.inviteMembers());
        // Every link turns off focus traversal so Tab skips the toolbar buttons.
        link.setFocusTraversable(false);
        getItems().add(link);
        
        getItems().add(new Separator());
        
        link = new Hyperlink();
        link.setGraphic(new ImageView(Images.loadImage("SendFile")));
        link.setTooltip(new Tooltip(I18n.translate("UploadFile")));
        link.setOnAction(e -> talk.sendFile());
        link.setFocusTraversable(false);
        getItems().add(link);
        
        link = new Hyperlink();
        link.setGraphic(new ImageView(Images.loadImage("RecvFile")));
        link.setTooltip(new Tooltip(I18n.translate("DownloadFile")));
        link.setOnAction(e -> showDownloadMenu(e));
        link.setFocusTraversable(false);
        getItems().add(link);
        
        getItems().add(new Separator());
        
        final Hyperlink soundsLink = new Hyperlink();
        soundsLink.setOnAction(e -> talk.toggleMuted());
        // The icon is set once from the current value before the listener is added, because a
        // listener fires only on later changes; without this the link starts with no graphic.
        updateSoundsButton(soundsLink, talk.muted.get());
        talk.muted.addListener((u, o, n) -> updateSoundsButton(soundsLink, n));
        soundsLink.setFocusTraversable(false);
        getItems().add(soundsLink);
        
        final Hyperlink logLink = new Hyperlink();
        updateLogButton(logLink, talk.saveLog.get());
        logLink.setOnAction(e -> talk.toggleSaveLog());
        talk.saveLog.addListener((o, u, n) -> updateLogButton(logLink, n));
        logLink.setFocusTraversable(false);
        getItems().add(logLink);
        
        getItems().add(new Separator());
        
        link = new Hyperlink();
        link.setGraphic(new ImageView(Images.loadImage("Delete")));
        link.setTooltip(new Tooltip(I18n.translate("ClearConv")));
        link.setOnAction(e -> talk.clearMessages());
        link.setFocusTraversable(false);
        getItems().add(link);
        
        setMinHeight(24.0);
        setPadding(new Insets(0, 5, 1, 5));
    }
    
    private void showDownloadMenu(ActionEvent event)
    {
        try
        {
            // The clicked hyperlink from the event source is the anchor, so the menu opens right
            // beneath it with no offset.
            downloadMenu.show((Node)event.getSource(), Side.BOTTOM, 0, 0);
        }
        catch (Throwable e)
        {
            Dialog.showError(this, e);
        }
    }
    
    /**
     * Takes a boxed Boolean because it receives the listener's new value; true shows BellNo, and a
     * null would throw when unboxed in the if.
     */
    private static void updateSoundsButton(Hyperlink link, Boolean isOff)
    {
        if (isOff)
        {
            link.setGraphic(new ImageView(Images.loadImage("BellNo")));
            link.setTooltip(new Tooltip(I18n.translate("SoundsDisabled")));
        }
        else
        {
            link.setGraphic(new ImageView(Images.loadImage("BellYes")));
            link.setTooltip(new Tooltip(I18n.translate("SoundsEnabled")));
        }
    }
    
    /**
     * Here true means the feature is on, the reverse of the sounds flag: saving shows TalkLogYes
     * with the ConvSaved tooltip.
     */
    private static void updateLogButton(Hyperlink link, boolean on)
    {
        if (on)
        {
            link.setGraphic(new ImageView(Images.loadImage("TalkLogYes")));
            link.setTooltip(new Tooltip(I18n.translate("ConvSaved")));
        }
        else
        {
            link.setGraphic(new ImageView(Images.loadImage("TalkLogNo")));
            link.setTooltip(new Tooltip(I18n.translate("ConvNotSaved")));
        }
    }
}
