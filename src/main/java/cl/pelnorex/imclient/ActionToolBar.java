/*
 * Builds the top toolbar of five icon-only links, split by separators into group actions, contact
 * actions and starting a conversation. Each link forwards its click to a method on the Main
 * instance passed in, so the toolbar keeps no state of its own. Icons are loaded by key through
 * Images.loadImage and tooltips come from I18n.translate.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.images.Images;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Top most Toolbar with actions.
 */
final class ActionToolBar extends ToolBar
{

	/**
	 * Creates a new action toolbar
	 * @param main the main program
	 */
	ActionToolBar(final Main main)
	{
		// The link gets no text, only a graphic, so its translated tooltip is the only label the
		// user sees.
		final Hyperlink createGroupLink = new Hyperlink(); 
		createGroupLink.setGraphic(new ImageView(Images.loadImage("AddGroup")));
		createGroupLink.setTooltip(new Tooltip(I18n.translate("CreateGroupDots")));
		// The lambda captures main, so each click calls main.createGroup on that instance at the
		// moment of the click.
		createGroupLink.setOnAction(event -> main.createGroup());
		// Turning off focus traversal keeps Tab from stopping on toolbar links.
		createGroupLink.setFocusTraversable(false);
		this.getItems().add(createGroupLink);

		final Hyperlink deleteGroupLink = new Hyperlink(); 
		deleteGroupLink.setGraphic(new ImageView(Images.loadImage("RemoveGroup")));
		deleteGroupLink.setTooltip(new Tooltip(I18n.translate("DeleteGroup")));
		deleteGroupLink.setOnAction(event -> main.removeGroup());
		deleteGroupLink.setFocusTraversable(false);
		this.getItems().add(deleteGroupLink);

		// Separates the group actions from the contact actions that follow.
		this.getItems().add(new Separator());

		final Hyperlink addContactLink = new Hyperlink(); 
		addContactLink.setGraphic(new ImageView(Images.loadImage("AddUser")));
		addContactLink.setTooltip(new Tooltip(I18n.translate("AddContact")));
		addContactLink.setOnAction(event -> main.addContacts());
		addContactLink.setFocusTraversable(false);
		this.getItems().add(addContactLink);

		final Hyperlink removeContactLink = new Hyperlink(); 
		removeContactLink.setGraphic(new ImageView(Images.loadImage("RemoveUser")));
		removeContactLink.setTooltip(new Tooltip(I18n.translate("RemoveContact")));
		removeContactLink.setOnAction(event -> main.removeContact());
		removeContactLink.setFocusTraversable(false);
		this.getItems().add(removeContactLink);

		this.getItems().add(new Separator());

		final Hyperlink startLink = new Hyperlink(); 
		startLink.setGraphic(new ImageView(Images.loadImage("StartTalk")));
		startLink.setTooltip(new Tooltip(I18n.translate("StartConv")));
		startLink.setOnAction(event -> main.startChat());
		startLink.setFocusTraversable(false);
		this.getItems().add(startLink);

		// Same minimum height and padding as the bottom StatusBar.
		this.setMinHeight(24);
		this.setPadding(new Insets(0, 5, 1, 5));
	}

}
