package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.UserState;

import java.util.List;

import javafx.scene.image.Image;

public interface ImService
{
	public String getText();

	public Image getImage();

	public String getToolTipText();

	public List<Contact> searchContacts(final String groupId,
	                                    final String givenNames,
	                                    final String familyName,
	                                    final String secondName,
	                                    final String company,
	                                    final String account,
	                                    final int maxContacts)
		throws Exception;

	public void refresh()
		throws Exception;

	public void setState2(final UserState state)
		throws Exception;

	public void setContactState(final Contact contact, final UserState state)
		throws Exception;

	public void addToGroup(final String groupTitle, final Contact fromContact)
		throws Exception;

	public void removeContact(final Contact contact)
		throws Exception;

	public void setContactRank(final Contact contact, final int rank)
		throws Exception;

	public void ignoreContact(final Contact contact)
		throws Exception;

	public void renameContact(final Contact contact,
	                          final String newName)
		throws Exception;

	public void setContactNote(final Contact contact, final String note)
		throws Exception;

	public void setContactAlias(final Contact contact, final String alias)
		throws Exception;

	public void sendFile(final FileOffer fileOffer)
		  throws Exception;

	public boolean isOverlapping(
	     final long ip,
	     final long timeoutSec);
}
