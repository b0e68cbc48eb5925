/*
 * Builds the program's menu bar with a Task menu and a Contacts menu, and wires each item either
 * to the main program or to a request sent through its IM service. The server-backed items follow
 * one pattern: check that the service is initialized, fill a NetServerMessage with a named layout
 * and fields, run a named transaction, treat any reply code other than 35 as failure, then copy
 * the reply fields into the local model and refresh the contact tree. The state radio items share
 * one toggle group, which a listener added at the end of construction keeps in step with the main
 * program's state property.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.desktopfx.netserver.NetServerMessage;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImException;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.images.Images;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

/**
 * Main menu to be placed below programs title bar.
 */
final class MainMenuBar extends MenuBar
{
	// The main program
	private final Main main;

	// group with all options for the user state
	private final ToggleGroup stateGroup;


	/**
	 * Creates a new main menu
	 */
	MainMenuBar(final Main main)
	{
		this.main = main;

		// The group must exist before the loop below, because each state item joins it; a toggle
		// group keeps at most one item selected, so picking a state deselects the previous one.
		this.stateGroup = new ToggleGroup();

		// Task

		final Menu taskMenu = new Menu(I18n.translate("Task"));
		this.getMenus().add(taskMenu);
		final ObservableList<MenuItem> taskMenuItems = taskMenu.getItems();

		// The state submenu is filled first and then nested inside the Task menu.
		final Menu stateMenu = new Menu(I18n.translate("MyState"));
		final ObservableList<MenuItem> stateMenuItems = stateMenu.getItems();
		for (final UserState state : UserState.values())
		{
			// States with a negative id get no menu item, so selectState finds no toggle for them
			// and leaves the selection as it is.
			if (state.id < 0)
				continue;
			final RadioMenuItem stateMenuItem = new RadioMenuItem(state.toString());
			stateMenuItem.setOnAction(event ->
				{
					try
					{
						// Choosing OFFLINE calls disconnect on the main program instead of sending
						// a state change to the server.
						if (state == UserState.OFFLINE)
						{
							this.main.disconnect();
						}
						else
						{
							// Get the IM service
							final ImServiceClient imService = this.main.imService;
							// The service must be initialized before currentUser is read; if the
							// chosen state already equals the current one, no request is sent.
							imService.checkInitialized();

							// Only if the state has changed
							if (imService.currentUser.getState() != state)
							{
								/*
								 * This message sends the IMS_USER to the server
								 */
								final NetServerMessage msg = new NetServerMessage();
								msg.setLayout(imService.client.getLayout("IMS_USER"));
								msg.setString("SERVICEID", imService.serviceId);
								msg.setInteger("USERSTATE", state.id);
								msg.setNull("CONTACTSONLY");
								msg.setNull("PRIVACY");
								final NetServerMessage answer = imService.executeTransaction("ChangeState", msg);
								// Reply code 35 is the only success value accepted here; any other
								// code raises ImException with the reply data in its message,
								// which the catch below reports.
								if (answer.getReplyCode() != 35)
									throw new ImException(I18n.translate("CouldNotUpdState", answer.getData()));
								// The stored state comes from the server's USERSTATE reply rather
								// than from the menu choice, and the callback is notified only
								// after it is stored.
								imService.currentUser.setState(UserState.fromId(answer.getInteger("USERSTATE")));
								imService.callback.stateChanged(imService.currentUser.getState());
							}
						}
					}
					catch (final Throwable e)
					{
						// After a failure the radio item the user clicked would stay selected, so
						// the toggle is reset to the main program's current state before the error
						// is shown.
						this.selectState(this.main.state.get());
						Dialog.showError(this.main, e);
					}
				});
			// The state is kept as user data so that selectState can match toggles to states by
			// identity.
			stateMenuItem.setGraphic(new ImageView(state.getImage()));
			stateMenuItem.setToggleGroup(this.stateGroup);
			stateMenuItem.setUserData(state);
			stateMenuItems.add(stateMenuItem);
		}
		taskMenuItems.add(stateMenu);

		taskMenuItems.add(new SeparatorMenuItem());

		final MenuItem openLogMenuItem = new MenuItem(I18n.translate("OpenLogFolder"));
		openLogMenuItem.setOnAction(event ->
			{
				try
				{
					// The log folder opens only when the desktop API is supported and the
					// configured log dir exists as a directory; in every other case the click does
					// nothing.
					if (!Desktop.isDesktopSupported())
						return;
					final File logDir = this.main.options.getLogDir();
					if (logDir == null)
						return;
					if (!logDir.isDirectory())
						return;
					// An error thrown by Desktop.open on the AWT queue is handed back with
					// Platform.runLater, so the error dialog is created on the JavaFX thread.
					EventQueue.invokeLater(() -> {try {Desktop.getDesktop().open(logDir);} catch (Throwable e) {Platform.runLater(() -> Dialog.showError(this.main, e));}}); // off the JavaFX thread, where GTK deadlocks
				}
				catch (final Throwable e)
				{
					Dialog.showError(this.main, e);
				}
			});
		taskMenuItems.add(openLogMenuItem);

		taskMenuItems.add(new SeparatorMenuItem());

		final MenuItem optionsMenuItem = new MenuItem(I18n.translate("OptionsDots"));
		optionsMenuItem.setOnAction(event ->
			{
				try
				{
					OptionsDialog.show(this.main.task, this.main.options, this.main.imService);
				}
				catch (final Throwable e)
				{
					Dialog.showError(this.main, e);
				}
			});
		taskMenuItems.add(optionsMenuItem);

		taskMenuItems.add(new SeparatorMenuItem());

		final MenuItem closeTaskMenuItem = new MenuItem(I18n.translate("Close"));
		// Close calls terminate on the task directly, without the try/catch that the other
		// handlers use.
		closeTaskMenuItem.setOnAction(event -> this.main.task.terminate(true));
		taskMenuItems.add(closeTaskMenuItem);

		// Contacts

		final Menu contactMenu = new Menu(I18n.translate("Contacts"));
		this.getMenus().add(contactMenu);
		final ObservableList<MenuItem> contactMenuItems = contactMenu.getItems();

		final MenuItem startConversationMenuItem = new MenuItem(I18n.translate("StartConv"));
		startConversationMenuItem.setGraphic(new ImageView(Images.loadImage("StartTalk")));
		startConversationMenuItem.setOnAction(event -> this.main.startChat());
		contactMenuItems.add(startConversationMenuItem);

		contactMenuItems.add(new SeparatorMenuItem());

		final MenuItem addMenuItem = new MenuItem(I18n.translate("AddContact"));
		addMenuItem.setGraphic(new ImageView(Images.loadImage("AddUser")));
		addMenuItem.setOnAction(event -> this.main.addContacts());
		contactMenuItems.add(addMenuItem);

		final MenuItem toggleBlockMenuItem = new MenuItem(I18n.translate("BlockContact"));
		toggleBlockMenuItem.setGraphic(new ImageView(Images.userBlocked));
		toggleBlockMenuItem.setOnAction(event ->
			{
				try
				{
					// The action needs a selected contact; with nothing selected, or with a group
					// row selected, it returns without a request.
					final Contact contact = this.main.contactTree.selectedContact();
					if (contact == null)
						return;
					// The flag is inverted: a blocked contact sends 0, which unblocks it, and an
					// unblocked one sends 1.
					final int newBlocked = contact.isBlocked() ? 0 : 1;

					// Toggle the blocked state
					final ImServiceClient imService = this.main.imService;
					imService.checkInitialized();

					/*
					 * This message sends the IMS_CONTACT to the server
					 */
					final NetServerMessage msg = new NetServerMessage();
					msg.setLayout(imService.client.getLayout("IMS_CONTACT"));
					msg.setString("SERVICEID", imService.serviceId);
					msg.setString("GROUPID", "");
					msg.setString("USERNAME", contact.getID());
					msg.setInteger("BLOCKED", newBlocked);
					final NetServerMessage answer = imService.executeTransaction("AllowBlock", msg);
					if (answer.getReplyCode() != 35)
						throw new ImException(I18n.translate("CouldNotAdmit", answer.getData()));

					// Read properties
					Contact user = imService.getOrCreateUser(answer.getString("USERNAME"));
					// The reply fields go onto the user found or created for the returned
					// USERNAME; refreshUser then matches tree items by identity with the selected
					// contact object and redraws only those items.
					user.setName(answer.getString("GIVENNAMES"));
					user.setFatherName(answer.getString("FATHERNAME"));
					user.setMotherName(answer.getString("MOTHERNAME"));
					user.setCompanyName(answer.getString("COMPANYNAME"));
					user.setState(UserState.fromId(answer.getInteger("USERSTATE")));
					// Any nonzero BLOCKED value in the reply counts as blocked.
					user.setBlocked(answer.getInteger("BLOCKED") != 0);
					this.main.contactTree.refreshUser(contact);
				}
				catch (final Throwable e)
				{
					Dialog.showError(this.main, e);
				}
			});
		contactMenuItems.add(toggleBlockMenuItem);

		final MenuItem removeContactMenuItem = new MenuItem(I18n.translate("RemoveContact"));
		removeContactMenuItem.setGraphic(new ImageView(Images.loadImage("RemoveUser")));
		removeContactMenuItem.setOnAction(event -> this.main.removeContact());
		contactMenuItems.add(removeContactMenuItem);

		final MenuItem contactProfileItem = new MenuItem(I18n.translate("ContactProfile"));
		contactProfileItem.setGraphic(new ImageView(Images.loadImage("InviteUser")));
		contactProfileItem.setOnAction(event ->
			{
				try
				{
					// Private details are fetched from the server each time the profile is opened,
					// written onto the selected contact, and then shown in the info dialog.
					final Contact contact = this.main.contactTree.selectedContact();
					if (contact == null)
						return;

					// Get the IM service
					final ImServiceClient imService = this.main.imService;
					imService.checkInitialized();

					/*
					 * This message sends the IMS_USERPRIVATE to the server
					 */
					final NetServerMessage msg = new NetServerMessage();
					msg.setLayout(imService.client.getLayout("IMS_USERPRIVATE"));
					msg.setString("SERVICEID", imService.serviceId);
					msg.setString("USERNAME", contact.getID());
					final NetServerMessage answer = imService.executeTransaction("GetUserPrivate", msg);
					if (answer.getReplyCode() != 35)
						throw new ImException(I18n.translate("CouldNotGetProps", answer.getData()));

					contact.setJobName(answer.getString("JOBTITLE"));
					contact.setWorkStreet(answer.getString("WORKSTREET"));
					contact.setCounty(answer.getString("WORKCOUNTY"));
					contact.setCity(answer.getString("WORKCITY"));
					contact.setCountry(answer.getString("WORKCOUNTRY"));
					contact.setPhone(answer.getString("WORKPHONE"));
					contact.setFax(answer.getString("WORKFAX"));
					contact.setEmail(answer.getString("EMAIL"));

					ContactInfoDialog.show(this.main.task, contact);
				}
				catch (final Throwable e)
				{
					Dialog.showError(this.main, e);
				}
			});
		contactMenuItems.add(contactProfileItem);

		contactMenuItems.add(new SeparatorMenuItem());

		final MenuItem createGroupMenuItem = new MenuItem(I18n.translate("CreateGroupDots"));
		createGroupMenuItem.setGraphic(new ImageView(Images.loadImage("AddGroup")));
		createGroupMenuItem.setOnAction(event -> this.main.createGroup());
		contactMenuItems.add(createGroupMenuItem);

		final MenuItem renameGroupMenuItem = new MenuItem(I18n.translate("RenameGroup"));
		renameGroupMenuItem.setOnAction(event ->
			{
				try
				{
					// Selected and check
					final ContactGroup group = this.main.contactTree.selectedGroup();
					// selectedGroup returns the parent group when a contact row is selected, so a
					// rename works from either kind of row.
					if (group == null)
						return;

					String newTitle = Dialog.showInput(this.main,
							I18n.translate("ThisGroupName", group.title),
							I18n.translate("RenameGroup"));
					// A cancelled input, which returns null, or an empty one ends the action
					// before any request is sent.
					if (newTitle == null || newTitle.isEmpty())
					{
						return;
					}

					// Get the IM service
					final ImServiceClient imService = this.main.imService;
					imService.checkInitialized();

					/*
					 * This message sends the IMS_GROUP to the server
					 */
					final NetServerMessage msg = new NetServerMessage();
					msg.setLayout(imService.client.getLayout("IMS_GROUP"));
					msg.setString("SERVICEID", imService.serviceId);
					msg.setString("GROUPID", group.groupId);
					msg.setString("GROUPTITLE", newTitle);
					final NetServerMessage answer = imService.executeTransaction("RenameGroup", msg);
					if (answer.getReplyCode() != 35)
						throw new ImException(I18n.translate("CouldNotRenGroup", answer.getData()));

					// Store title and rebuild
					group.setTitle(newTitle);
					// sortedGroups is set to null before getSortedGroups is read, and setGroups
					// rebuilds the whole tree from that list, which also moves the selection to
					// the first row.
					imService.sortedGroups = null;
					this.main.contactTree.setGroups(this.main.imService.getSortedGroups());
				}
				catch (final Throwable e)
				{
					Dialog.showError(this.main, e);
				}
			});
		contactMenuItems.add(renameGroupMenuItem);

		final MenuItem deleteGroupMenuItem = new MenuItem(I18n.translate("DeleteGroup"));
		deleteGroupMenuItem.setGraphic(new ImageView(Images.loadImage("RemoveGroup")));
		deleteGroupMenuItem.setOnAction(event -> this.main.removeGroup());
		contactMenuItems.add(deleteGroupMenuItem);

		// Listen to changes in the state
		this.main.state.addListener((source, oldState, newState) -> this.selectState(newState));
		// The listener only fires on later changes, so this direct call sets the initial radio
		// selection.
		this.selectState(this.main.state.get());
	}


	/**
	 * Selects the desired state.
	 * @param state user state
	 */
	private void selectState(final UserState state)
	{
		// Toggles are compared by identity with the state held in their user data; the first match
		// is selected, and if none matches the current selection is left unchanged.
		for (final Toggle toggle : this.stateGroup.getToggles())
		{
			if (toggle.getUserData() == state)
			{
				this.stateGroup.selectToggle(toggle);
				break;
			}
		}
	}

}
