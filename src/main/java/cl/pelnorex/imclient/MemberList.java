package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.im.UserState;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * List of members in an IM talk session.
 */
public final class MemberList extends ListView<Contact> implements Callback<ListView<Contact>, ListCell<Contact>> {
	
	/** IM session with which this list is associated. */
	private final ImTalkSession session;
	
	/** Items in the list. */
	public final ObservableList<Contact> members;
	
	/**
	 * Creates an instance of a member list.
	 * @param imsession The IM session that this list is used in.
	 */
	public MemberList(ImTalkSession imsession) {
		if (imsession == null) {
			throw new NullPointerException("imsession is null");
		}
		
		session = imsession;
		members = FXCollections.observableArrayList();
		setItems(members);
		setCellFactory(this);
		
		// Starts one row high so the empty list still takes visible space.
		updateHeight(1);
		
		// set up drag-and-drop support to send chat invitations
		
		setOnDragOver(evt -> {
			try {
				// Only drags that carry a contact and start outside this list are offered a copy;
				// drags from the list itself are ignored.
				if (evt.getGestureSource() != evt.getSource() && evt.getDragboard().hasContent(Contact.DATA_FORMAT)) {
					evt.acceptTransferModes(TransferMode.COPY);
				}
				
				// The event is consumed even when the drag is not accepted.
				evt.consume();
			} catch (Throwable ex) {
				Dialog.showError(MemberList.this, ex);
			}
		});
		setOnDragDropped(evt -> {
			try {
				// determine which contact is being dropped onto the session
				Contact mem = null;
				
				Dragboard db = evt.getDragboard();
				
				// mem stays null unless the dragboard holds a String ID, and the drop is then
				// refused below.
				if (db != null && db.hasContent(Contact.DATA_FORMAT)) {
					Object id = db.getContent(Contact.DATA_FORMAT);
					if (id instanceof String) {
						String userId = (String)id;
						if (userId == null || userId.isEmpty()) {
							throw new NullPointerException("userID is null");
						}
						mem = session.imService.usersById.get(userId);
					}
				}
				
				// determine whether the member can be added to the session
				boolean acceptDrop = false;
				
				// Offline members and users already in the session are not invited, and the drop
				// is reported as not completed.
				if (mem != null && mem.getState() != UserState.OFFLINE && !session.users.containsKey(mem.getID())) {
					session.inviteMember(mem);
					acceptDrop = true;
				}

				evt.setDropCompleted(acceptDrop);
				
				// done
				evt.consume();
			} catch (Throwable ex) {
				Dialog.showError(MemberList.this, ex);
			}
		});
	}
	
	/** Updates the list of members for this session. */
	public final void setMembers(List<Contact> users) {
		if (users == null) {
			throw new NullPointerException("members is null");
		}
		
		members.clear();
		members.addAll(users);
		
		updateHeight(members.size());
	}
	
	/** Updates the height of the list of members. */
	private void updateHeight(int rowCount) {
		// limit the rows shown to between 1 and 3 (this will allow a scroll bar to show up when required)
		rowCount = Math.min(Math.max(rowCount, 1), 3);
		
		final double ROW_HEIGHT = 24;
		final double BORDER = 2;
		
		// adjust the list view's height
		double height = rowCount * ROW_HEIGHT + BORDER;
		
		// Min and max are both set so the layout can neither stretch nor shrink the list. For
		// example, 5 members give 3 rows and 3 * 24 + 2 = 74 px, and 0 members give 1 row and 26
		// px.
		setMinHeight(height);
		setMaxHeight(height);
	}
	
	//
	// Override Callback
	//

	@Override
	public final ListCell<Contact> call(ListView<Contact> param) {
		// create the graphics for each list entry

		final ImageView imgv = new ImageView();
				
		// Each cell owns one ImageView, which is reused as its graphic whenever the cell shows
		// another item.
		ListCell<Contact> rv = new ListCell<Contact>() {
			
			@Override
			protected final void updateItem(Contact item, boolean empty) {
				super.updateItem(item, empty);
				
				if (item != null && !empty) {
					setText(item.getRevFullName());
					imgv.setImage(item.getImage());
				}
				else {
					// Empty or recycled cells clear the text and the image so data from a previous
					// item does not stay visible.
					setText(null);
					imgv.setImage(null);
				}
			}
			
		};
		
		rv.setGraphic(imgv);
		
		return rv;
	}

}
