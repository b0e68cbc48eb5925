package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.UserState;

import java.util.Collections;
import java.util.List;

import javafx.scene.image.Image;

public interface ImService
{
	public default String getText() {
		return null;
	}

	public default Image getImage() {
		return null;
	}

	public default String getToolTipText() {
		return null;
	}

	public default List<Contact> searchContacts(final String groupId,
	                                    final String givenNames,
	                                    final String familyName,
	                                    final String secondName,
	                                    final String company,
	                                    final String account,
	                                    final int maxContacts)
		throws Exception {
		return Collections.emptyList();
	}

	public default void refresh()
		throws Exception {
		// do nothing
	}

	public default void setState2(final UserState state)
		throws Exception {
		// do nothing
	}

	public default void setContactState(final Contact contact, final UserState state)
		throws Exception {
		// do nothing
	}

	public default void addToGroup(final String groupTitle, final Contact fromContact)
		throws Exception {
		// do nothing
	}

	public default void removeContact(final Contact contact)
		throws Exception {
		// do nothing
	}

	public default void setContactRank(final Contact contact, final int rank)
		throws Exception {
		// do nothing
	}

	public default void ignoreContact(final Contact contact)
		throws Exception {
		// do nothing
	}

	public default void renameContact(final Contact contact,
	                          final String newName)
		throws Exception {
		// do nothing
	}

	public default void setContactNote(final Contact contact, final String note)
		throws Exception {
		// do nothing
	}

	public default void setContactAlias(final Contact contact, final String alias)
		throws Exception {
		// do nothing
	}

	public default void sendFile(final FileOffer fileOffer)
		  throws Exception {
		// do nothing
	}

	public default boolean isOverlapping(
	     final long ip,
	     final long timeoutSec) {
		return false;
	}
}
