/*
 * Draws each ImService in the contact tree with its text, image and tooltip, clearing all three
 * for empty rows.
 */
package cl.pelnorex.imclient;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

/**
 * Individual cell of the ContactPane TreeView.
 */
final class ContactPaneCell extends TreeCell<ImService>
{

	@Override
	protected final void updateItem(final ImService item, final boolean empty)
	{
		// The super call must come first so TreeCell records the new item and empty flag.
		super.updateItem(item, empty);
		if (item != null && !empty)
		{
			this.setText(item.getText());
			this.setGraphic(new ImageView(item.getImage()));
			this.setTooltip(new Tooltip(item.getToolTipText()));
		}
		else
		{
			// Cells are reused while the tree scrolls, so without this reset an empty row would
			// keep showing the previous contact.
			this.setText(null);
			this.setGraphic(null);
			this.setTooltip(null);
		}
	}

}
