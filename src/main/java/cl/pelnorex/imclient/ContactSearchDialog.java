/*
 * Modal contact search window: the user fills name, company and account filters plus a result
 * limit, Search asks the ImService for matches and lists them sorted by reversed full name, and
 * Accept copies the table selection into a list before closing. The static show method builds the
 * dialog, blocks in showAndWait until it is hidden, then returns that list, which stays empty when
 * the user cancels or closes the window. Each button handler reports failures through an error
 * dialog owned by this window instead of propagating them.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.i18n.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class ContactSearchDialog extends Stage
{
	private final TextField givenNamesField, familyNameField, secondNameField,
	                        companyField, maxContactsField, accountField;
	private final ImService searcher;
	private final String groupId;
	/**
	 * Filled only by accept; show returns it once the window has closed.
	 */
	private final List<Contact> selectedContacts;
	/**
	 * Backing list of resultsTable; it is refilled on each search that returns without throwing.
	 */
	private final ObservableList<Contact> results;
	private final TableView<Contact> resultsTable;

	/**
	 * Private so callers go through show, which waits for the dialog to close before reading the
	 * selection. A null task or searcher is rejected, while groupId is passed to the search call
	 * unchecked.
	 */
	private ContactSearchDialog(
	     final DesktopTask task,
	     final ImService searcher,
	     final String groupId) {
		if (task == null)
			throw new NullPointerException("task is null");
		if (searcher == null)
			throw new NullPointerException("searcher is null");

		this.searcher = searcher;
		this.groupId = groupId;
		selectedContacts = new ArrayList<>(10);

		// JavaFX requires owner, style and modality to be set before the stage is first shown, so
		// they are configured here in the constructor.
		this.initOwner(task.getStage());
		this.initStyle(StageStyle.DECORATED);
		// Centering waits for the shown event because only then are the dialog's final width and
		// height known.
		this.setOnShown(t -> centerOnOwner(t));
		this.setTitle(I18n.translate("SearchContacts"));
		this.initModality(Modality.APPLICATION_MODAL);
		this.getIcons().add(task.getImage("window32"));

		VBox vbox = new VBox(10);
		vbox.setPadding(new Insets(10, 10, 10, 10));

		GridPane grid = new GridPane();
		grid.setHgap(5); grid.setVgap(5);

		givenNamesField = createField(grid, 0, "GivenNames");
		familyNameField = createField(grid, 1, "FamilyName");
		secondNameField = createField(grid, 2, "SecondName");
		companyField = createField(grid, 3, "Company");
		accountField = createField(grid, 4, "Account");

		vbox.getChildren().add(grid);

		HBox hbox = new HBox(5);
		hbox.setAlignment(Pos.CENTER);

		// Default limit, the same value readMaxContacts falls back to.
		maxContactsField = new TextField("50");
		maxContactsField.setPrefColumnCount(2);
		maxContactsField.setAlignment(Pos.CENTER);
		maxContactsField.setTooltip(new Tooltip(I18n.translate("MaxContacts")));
		hbox.getChildren().add(maxContactsField);

		Button acceptButton = new Button(I18n.translate("Search"));
		acceptButton.setOnAction(t -> search(t));
		acceptButton.setMinWidth(80);
		hbox.getChildren().add(acceptButton);

		Region spacer = new Region();
		spacer.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(spacer, Priority.ALWAYS);
		hbox.getChildren().add(spacer);

		Button okButton = new Button(I18n.translate("Accept"));
		okButton.setOnAction(t -> accept(t));
		okButton.setMinWidth(80);
		hbox.getChildren().add(okButton);

		Button cancelButton = new Button(I18n.translate("Cancel"));
		cancelButton.setOnAction(t -> hide());
		cancelButton.setMinWidth(80);
		hbox.getChildren().add(cancelButton);

		vbox.getChildren().add(hbox);

		resultsTable = new TableView<>();
		// Multiple selection lets a single Accept return several contacts.
		resultsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		resultsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		VBox.setVgrow(resultsTable, Priority.ALWAYS);
		resultsTable.setPrefHeight(150);

		TableColumn<Contact, String> nameCol = new TableColumn<>(I18n.translate("Name"));
		nameCol.setCellValueFactory(d -> d.getValue().revFullNameProperty());
		resultsTable.getColumns().add(nameCol);

		TableColumn<Contact, String> companyCol = new TableColumn<>(I18n.translate("Company"));
		companyCol.setCellValueFactory(d -> d.getValue().companyProperty());
		resultsTable.getColumns().add(companyCol);

		TableColumn<Contact, String> jobCol = new TableColumn<>(I18n.translate("Job"));
		jobCol.setCellValueFactory(d -> d.getValue().jobNameProperty());
		resultsTable.getColumns().add(jobCol);

		results = FXCollections.<Contact>observableArrayList();
		resultsTable.setItems(results);
		vbox.getChildren().add(resultsTable);

		this.setScene(new Scene(vbox));
		this.sizeToScene();
	}

	/**
	 * Puts a translated, right-aligned label in column 0 and a growing text field in column 1 of
	 * the given row; the same translation doubles as the field's prompt text.
	 */
	private static TextField createField(
	     final GridPane grid,
	     final int row,
	     final String labelKey) {
		final String label = I18n.translate(labelKey);

		TextField field = new TextField();
		field.setPrefColumnCount(20);
		field.setPromptText(label);
		GridPane.setHgrow(field, Priority.ALWAYS);
		grid.add(field, 1, row);

		Label control = new Label(label);
		control.setLabelFor(field);
		GridPane.setHalignment(control, HPos.RIGHT);
		grid.add(control, 0, row);

		return field;
	}

	private void centerOnOwner(final WindowEvent event) {
		final Window owner = getOwner();
		if (owner != null) {
			// Example: owner at x=100 with width 800 and a dialog 400 wide gives x = 100 + (800 -
			// 400) / 2 = 300.
			setX(owner.getX() + (owner.getWidth() - getWidth()) / 2);
			setY(owner.getY() + (owner.getHeight() - getHeight()) / 2);
		}
	}

	private void search(final ActionEvent event) {
		try {
			final String givenNames = givenNamesField.getText();
			final String familyName = familyNameField.getText();
			final String secondName = secondNameField.getText();
			final String company = companyField.getText();
			final String account = accountField.getText();
			// Besides returning the limit, this rewrites the field with the value actually used.
			final int maxContacts = readMaxContacts();

			List<Contact> newResults =
			  searcher.searchContacts(groupId, givenNames, familyName, secondName,
			    company, account, maxContacts);
			// Cleared only after searchContacts returns, so a search that throws leaves the
			// previous results on screen.
			results.clear();
			final int size = newResults.size();
			if (size == 0)
				return;

			// Case-insensitive so that, for example, "adams" sorts before "Baker" even though
			// lowercase letters follow uppercase in plain string order.
			Collections.sort(
			    newResults, (final Contact c1, final Contact c2) ->
			      c1.getRevFullName().compareToIgnoreCase(c2.getRevFullName()));

			results.addAll(newResults);
			// Preselecting the first row lets Accept return a contact without any click in the
			// table.
			resultsTable.getSelectionModel().selectFirst();
		} catch (final Throwable e) {
			Dialog.showError(this, e);
		}
	}

	private void accept(final ActionEvent event) {
		try {
			// Selected items are appended to the list that show returns, then the dialog closes.
			selectedContacts.addAll(resultsTable.getSelectionModel().getSelectedItems());
			hide();
		} catch (final Throwable e) {
			Dialog.showError(this, e);
		}
	}

	/**
	 * Empty text or text that is not an int gives 50; parsed values below 1 are raised to 1, so
	 * "0" and "-7" both give 1 and "abc" gives 50.
	 */
	private int readMaxContacts() {
		final String maxContactsStr = maxContactsField.getText();
		int maxContacts = 50;
		if ((maxContactsStr != null) && !maxContactsStr.isEmpty()) {
			try {
				maxContacts = Integer.parseInt(maxContactsStr);
			} catch (NumberFormatException e) {
				maxContacts = 50;
			}

			maxContacts = Math.max(maxContacts, 1);
		}

		// Writing the value back shows the user the limit that was really sent to the search.
		maxContactsField.setText(Integer.toString(maxContacts));

		return maxContacts;
	}

	/**
	 * Blocks until the dialog is hidden by Accept, Cancel or the window's close control.
	 */
	public static List<Contact> show(
	     final DesktopTask task,
	     final ImService searcher,
	     final String groupId) {
		ContactSearchDialog window = new ContactSearchDialog(task, searcher, groupId);
		window.showAndWait();
		return window.selectedContacts;
	}
}
