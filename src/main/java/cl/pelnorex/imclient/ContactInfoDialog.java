package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.imclient.i18n.I18n;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * A read-only dialog showing a contact's details, modal to the whole application.
 */
final class ContactInfoDialog extends Stage
{
	private ContactInfoDialog(final DesktopTask task, final Contact contact) {
		if (task == null)
			throw new NullPointerException("task is null");
		if (contact == null)
			throw new NullPointerException("IM user is null");

		this.setResizable(false);
		initOwner(task.getStage());
		setTitle(contact.getFullName());
		this.initStyle(StageStyle.DECORATED);
		// Centring waits until the window is shown, because its own width and height are not known
		// before then.
		this.setOnShown(t -> centerOnOwner(t));
		this.initModality(Modality.APPLICATION_MODAL);
		this.getIcons().add(task.getImage("window32"));

		VBox vbox = new VBox(10);
		vbox.setPadding(new Insets(10, 10, 10, 10));

		GridPane grid = new GridPane();
		VBox.setVgrow(grid, Priority.ALWAYS);
		grid.setHgap(5); grid.setVgap(5);

		// Each field takes its own row, 0 to 12 in display order. Reusing a row index would stack
		// two fields in the same grid cells.
		addReadOnlyField(grid, 0, "GivenNames", contact.getName());
		addReadOnlyField(grid, 1, "FamilyName", contact.getFatherName());
		addReadOnlyField(grid, 2, "SecondName", contact.getMotherName());
		addReadOnlyField(grid, 3, "Account", contact.getID());
		addReadOnlyField(grid, 4, "Company", contact.getCompanyName());
		addReadOnlyField(grid, 5, "Job", contact.getJobName());
		addReadOnlyField(grid, 6, "Street", contact.getWorkStreet());
		addReadOnlyField(grid, 7, "County", contact.getCounty());
		addReadOnlyField(grid, 8, "City", contact.getCity());
		addReadOnlyField(grid, 9, "Country", contact.getCountry());
		addReadOnlyField(grid, 10, "Phone", contact.getPhone());
		addReadOnlyField(grid, 11, "Fax", contact.getFax());
		addReadOnlyField(grid, 12, "Email", contact.getEmail());
		vbox.getChildren().add(grid);

		HBox hbox = new HBox(5);
		hbox.setAlignment(Pos.CENTER);

		Button closeButton = new Button(I18n.translate("Accept"));
		closeButton.setOnAction(t -> hide());
		// Being both the default and the cancel button, it closes the dialog on Enter as well as
		// on Escape.
		closeButton.setDefaultButton(true);
		closeButton.setCancelButton(true);
		closeButton.setMinWidth(70);
		hbox.getChildren().add(closeButton);

		vbox.getChildren().add(hbox);

		this.setScene(new Scene(vbox));
		this.sizeToScene();
	}

	private static void addReadOnlyField(
	     final GridPane grid,
	     final int row,
	     final String labelKey,
	     final String f) {
		// The field goes in column 1 and grows with the grid. Its translated label goes in column
		// 0, right-aligned against it.
		TextField field = new TextField(f);
		field.setEditable(false);
		field.setPrefColumnCount(20);
		GridPane.setHgrow(field, Priority.ALWAYS);
		grid.add(field, 1, row);

		String label = I18n.translate(labelKey);
		Label control = new Label(label);
		control.setLabelFor(field);
		GridPane.setHalignment(control, HPos.RIGHT);
		grid.add(control, 0, row);
	}

	private void centerOnOwner(final WindowEvent event) {
		final Window owner = getOwner();
		if (owner != null) {
			// For example, an owner at x 100 with width 800 and a dialog 300 wide gives x = 100 +
			// (800 - 300) / 2 = 350.
			setX(owner.getX() + (owner.getWidth() - getWidth()) / 2);
			setY(owner.getY() + (owner.getHeight() - getHeight()) / 2);
		}
	}

	/**
	 * Blocks until the dialog is hidden. As with any JavaFX showAndWait, it must run on the FX
	 * application thread.
	 */
	static void show(final DesktopTask task, final Contact contact) {
		ContactInfoDialog window = new ContactInfoDialog(task, contact);
		window.showAndWait();
	}
}
