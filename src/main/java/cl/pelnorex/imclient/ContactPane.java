package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;

/**
 * Tree with the contacts of the user.
 */
final class ContactPane extends StackPane
{
	// The contact tree
	final TreeView<ImService> tree;

	// The main program
	private final Main main;


	/**
	 * Creates a new view for the contacts.
	 */
	ContactPane(final Main main)
	{
		this.main = main;

		this.tree = new TreeView<ImService>();
		this.tree.setShowRoot(false);
		this.tree.setCellFactory(treeView -> new ContactPaneCell());
		this.tree.setOnMouseClicked(event ->
			{
				try
				{
					if (event.getClickCount() < 2)
						return;
					this.main.startChat();
				}
				catch (final Throwable e)
				{
					Dialog.showError(this, e);
				}
			});
		this.tree.setOnDragDetected(event ->
			{
				try
				{
					// Get selection, use only contacts
					final TreeItem<ImService> item = this.tree.getSelectionModel().getSelectedItem();
					if (item != null)
					{
						final ImService s = item.getValue();
						if (s instanceof Contact)
						{
							final Contact contact = (Contact)s;

							// Allow copy only
							final Dragboard db = this.tree.startDragAndDrop(TransferMode.COPY);

							// Set image representing contact
							final Image image = contact.getImage();
							if (image != null)
							{
								db.setDragView(image, image.getWidth() / 2.d, image.getHeight() / 2.d);
							}

							// Set user ID as content
							final ClipboardContent content = new ClipboardContent();
							content.put(Contact.DATA_FORMAT, contact.getID());
							db.setContent(content);
						}
					}
					event.consume();
				}
				catch (final Throwable e)
				{
					Dialog.showError(this, e);
				}
			});

		this.getChildren().add(this.tree);
	}


	/**
	 * Returns the currently selected group.
	 * @return user's group or {@code null} if none selected
	 */
	final ContactGroup selectedGroup()
	{
		final TreeItem<ImService> selected = this.tree.getSelectionModel().getSelectedItem();
		if (selected == null)
			return null;

		ImService o = selected.getValue();
		if (o instanceof Contact)
			o = selected.getParent().getValue();
		return (ContactGroup)o;
	}


	/**
	 * Returns the currently selected contact.
	 * @return user's contact or {@code null} if not contact selected
	 */
	final Contact selectedContact()
	{
		final TreeItem<ImService> selected = this.tree.getSelectionModel().getSelectedItem();
		if (selected == null)
			return null;

		ImService o = selected.getValue();
		if (!(o instanceof Contact))
			return null;
		return (Contact)o;
	}


	/**
	 * Updates the groups and users in the pane.
	 * @param groups the list of groups with the user's contacts
	 */
	final void setGroups(final List<ContactGroup> groups)
	{
		if (groups == null)
		{
			throw new NullPointerException("groups is null");
		}

		final var root = new TreeItem<ImService>();
		for (final var group : groups)
		{
			final var groupItem = new TreeItem<ImService>(group);

			for (final var contact : group.getContacts())
			{
				final var userItem = new TreeItem<ImService>(contact);
				groupItem.getChildren().add(userItem);
			}
			groupItem.setExpanded(true);
			root.getChildren().add(groupItem);
		}
		root.setExpanded(true);
		this.tree.setRoot(root);
		// Select the first row, if there is any
		if (root.getChildren().size() > 0)
		{
			this.tree.getSelectionModel().select(0);
		}
	}


	/**
	 * Refresh display of a contact in the treeView.
	 * @param contact contact to refresh
	 */
	final void refreshUser(final Contact contact)
	{
		if (contact == null)
		{
			throw new NullPointerException("user is null");
		}

		for (final TreeItem<ImService> group : this.tree.getRoot().getChildren())
		{
			for (final TreeItem<ImService> user : group.getChildren())
			{
				if (user.getValue() == contact)
					fireValueChanged(user, contact);
			}
		}
	}


	/**
	 * Refresh display of a group in the treeView
	 * @param group group
	 */
	final void refreshGroup(final ContactGroup group)
	{
		if (group == null)
		{
			throw new NullPointerException("group is null");
		}

		TreeItem<ImService> groupItem = null;
		for (final TreeItem<ImService> node : this.tree.getRoot().getChildren())
		{
			if (node.getValue() == group)
			{
				groupItem = node;
				break;
			}
		}
		if (groupItem != null)
		{
			groupItem.getChildren().clear();

			for (final var contact : group.getContacts())
			{
				final var userItem = new TreeItem<ImService>(contact);
				groupItem.getChildren().add(userItem);
			}
		}
	}


	/**
	 * Fire a value changed event on the treeItem.
	 */
	private static <T> void fireValueChanged(final TreeItem<T> treeItem, final T value)
	{
		if (treeItem == null)
		{
			throw new NullPointerException("treeItem is null");
		}

		final EventType<TreeItem.TreeModificationEvent<T>> eventType = TreeItem.<T>valueChangedEvent();
		Event.fireEvent(treeItem, new TreeItem.TreeModificationEvent<T>(eventType, treeItem, value));
	}


}
