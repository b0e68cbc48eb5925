/*
 * Builds the menu bar of a Talk window with three menus (conversation, files and sounds), wiring
 * each item to a Talk method. The log and mute items follow Talk's saveLog and muted properties
 * through listeners, so they redraw on every change, whichever code caused it. The files and
 * sounds menus keep fixed leading items built here. setFiles and setBellRecipients replace
 * everything after those items on each call, and setFiles also rebuilds the public contextMenu
 * with matching download items. Both setters depend on the files menu having exactly one fixed
 * item and the sounds menu exactly three.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.images.Images;
import cl.pelnorex.imclient.talk.Talk;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The menu bar for a {@link Talk} window.
 */
public final class TalkMenuBar extends MenuBar
{
    private final Talk talk;
    private final Menu filesMenu;
    private final Menu soundsMenu;
    /**
     * Only setFiles fills this menu in the code shown; it clears the items on each call, so items
     * added from elsewhere are dropped on the next call.
     */
    public final ContextMenu contextMenu;
    
    public TalkMenuBar(final Talk talk)
    {
        this.talk = talk;
        this.contextMenu = new ContextMenu();
        
        ObservableList<Menu> menus = getMenus();
        Menu menu;
        ObservableList<MenuItem> items;
        
        { // Conversation menu
            menu = new Menu(I18n.translate("Talk"));
            items = menu.getItems();
            MenuItem inviteItem = new MenuItem(I18n.translate("InviteContact"));
            inviteItem.setGraphic(new ImageView(Images.loadImage("StartTalk")));
            inviteItem.setOnAction(e -> talk.inviteMembers());
            items.add(inviteItem);
            items.add(new SeparatorMenuItem());
            MenuItem logItem = new MenuItem();
            // Sets the initial text and icon from the current saveLog value; the listener below
            // keeps them in step after that.
            updateLogItem(logItem, talk.saveLog.get());
            logItem.setOnAction(e -> talk.toggleSaveLog());
            talk.saveLog.addListener((ov, b0, b1) -> updateLogItem(logItem, b1.booleanValue()));
            items.add(logItem);
            MenuItem openLogItem = new MenuItem(I18n.translate("OpenLogFolder"));
            openLogItem.setOnAction(e -> {
                try
                {
                    // Returns quietly when the desktop API or a real log folder is missing. Any
                    // failure while opening is passed back through Platform.runLater, so the error
                    // dialog is built on the JavaFX thread.
                    if (!Desktop.isDesktopSupported()) {return;} // nothing to do
                    File dir = talk.options.getLogDir();
                    if (dir == null || !dir.isDirectory()) {return;} // no usable folder
                    EventQueue.invokeLater(() -> {try {Desktop.getDesktop().open(dir);} catch (Throwable t) {Platform.runLater(() -> Dialog.showError(talk, t));}}); // off the JavaFX thread, where GTK deadlocks
                }
                catch (Throwable t) {Dialog.showError(talk, t);}
            });
            items.add(openLogItem);
            items.add(new SeparatorMenuItem());
            MenuItem clearItem = new MenuItem(I18n.translate("ClearConv"));
            clearItem.setGraphic(new ImageView(Images.loadImage("Delete")));
            clearItem.setOnAction(e -> talk.clearMessages());
            items.add(clearItem);
            items.add(new SeparatorMenuItem());
            MenuItem closeItem = new MenuItem(I18n.translate("Close"));
            closeItem.setOnAction(e -> talk.task.terminate(true));
            items.add(closeItem);
            menus.add(menu);
        }
        { // Files menu
            menu = new Menu(I18n.translate("Files"));
            items = menu.getItems();
            MenuItem sendFileItem = new MenuItem(I18n.translate("SendFile"));
            sendFileItem.setGraphic(new ImageView(Images.loadImage("SendFile")));
            sendFileItem.setOnAction(e -> talk.sendFile());
            items.add(sendFileItem);
            // No more menu items will be added except in setFiles()
            filesMenu = menu;
            menus.add(menu);
        }
        { // Sounds menu
            menu = new Menu(I18n.translate("Sounds"));
            items = menu.getItems();
            MenuItem muteItem = new MenuItem();
            muteItem.setOnAction(e -> talk.toggleMuted());
            // The item's initial state comes from muted, and the listener redraws the item
            // whenever muted changes.
            updateSoundsItem(muteItem, talk.muted.get());
            talk.muted.addListener((ov, b0, b1) -> updateSoundsItem(muteItem, b1));
            items.add(muteItem);
            items.add(new SeparatorMenuItem());
            MenuItem soundAllItem = new MenuItem(I18n.translate("SendBellAll"));
            // Passes null rather than a contact; the per-contact items added by setBellRecipients
            // pass their own contact.
            soundAllItem.setOnAction(e -> talk.sendBell(null));
            items.add(soundAllItem);
            // No more menu items will be added except in setBellRecipients()
            soundsMenu = menu;
            menus.add(menu);
        }
    }
    
    /** Sets the content of the "save log" menu item. */
    private static void updateLogItem(MenuItem item, boolean saveLog)
    {
        if (saveLog)
        {
            item.setText(I18n.translate("ConvSaved"));
            item.setGraphic(new ImageView(Images.loadImage("TalkLogYes")));
        }
        else
        {
            item.setText(I18n.translate("ConvNotSaved"));
            item.setGraphic(new ImageView(Images.loadImage("TalkLogNo")));
        }
    }
    
    /** Sets the list of files available for download. */
    public final void setFiles(List<FileOffer> files)
    {
        ObservableList<MenuItem> contextItems = contextMenu.getItems();
        contextItems.clear();
        
        ObservableList<MenuItem> items = filesMenu.getItems();
        // Removes items from the end down to index 1, so indexes don't shift while removing. With
        // 4 items (send file, separator, two offers) it removes 3, 2 and 1, leaving only the
        // send-file item.
        for (int i = items.size() - 1; i > 0; i--) {items.remove(i);}
        // A null or empty list leaves the send-file item with no trailing separator and an empty
        // context menu.
        if (files == null || files.size() == 0) {return;} // Nothing else to do
        items.add(new SeparatorMenuItem());
        // One Image is shared, but each item gets its own ImageView, because a JavaFX node can sit
        // under only one parent.
        Image image = Images.loadImage("RecvFile");
        for (FileOffer offer : files)
        {
            String name = offer.fileName;
            int sizeKb = offer.getSizeKb();
            String text = I18n.translate("DownloadSize", name, sizeKb);
            MenuItem item = new MenuItem(text);
            // Each lambda captures its own offer from this loop pass, so each item downloads the
            // file it names.
            item.setOnAction((event) -> talk.downloadFile(offer));
            ImageView icon = new ImageView(image);
            item.setGraphic(icon);
            items.add(item);
            // Also add to conversation context menu
            item = new MenuItem(text);
            item.setOnAction((event) -> talk.downloadFile(offer));
            icon = new ImageView(image);
            item.setGraphic(icon);
            contextItems.add(item);
        }
    }
    
    /** Sets the content of the "mute" menu item. */
    private static void updateSoundsItem(MenuItem item, Boolean muted)
    {
        if (muted)
        {
            item.setText(I18n.translate("EnableSounds"));
            item.setGraphic(new ImageView(Images.loadImage("BellNo")));
        }
        else
        {
            item.setText(I18n.translate("DisableSounds"));
            item.setGraphic(new ImageView(Images.loadImage("BellYes")));
        }
    }
    
    /** Sets the list of recipients of a nudge or buzz. */
    public final void setBellRecipients(List<Contact> contacts)
    {
        ObservableList<MenuItem> items = soundsMenu.getItems();
        // Removes from the end down to index 3, keeping the three fixed items. With 5 items it
        // removes 4 and 3.
        for (int i = items.size() - 1; i > 2; i--) {items.remove(i);}
        // Unlike setFiles, no separator is added between the send-to-all item and the per-contact
        // items.
        if (contacts == null || contacts.size() == 0) {return;} // Nothing else to do
        for (Contact contact : contacts)
        {
            String id = contact.getID();
            String text = I18n.translate("SendBellTo", id);
            MenuItem item = new MenuItem(text);
            item.setOnAction(e -> talk.sendBell(contact));
            items.add(item);
        }
    }
}
