/*
 * Bottom toolbar that shows the user's code and current state on a label stretched across the bar,
 * followed by a version label. The state label is rebuilt by refresh, which runs once in the
 * constructor and again on every change of main.state. Because refresh reads main.task.getUser()
 * and main.state, both must already be set when the bar is built.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.images.Images;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Bottom toolbar displays the currently users state.
 */
final class StatusBar extends ToolBar
{
	// The main program
	private final Main main;
	// The label with the user state
	private final Label stateLabel;


	/**
	 * Creates a new status bar
	 */
	StatusBar(final Main main)
	{
		this.main = main;

		this.stateLabel = new Label();
		// Temporary icon; the refresh call at the end of the constructor replaces it with the
		// current state's image.
		this.stateLabel.setGraphic(new ImageView(Images.userBlocked));
		this.stateLabel.setTooltip(new Tooltip(I18n.translate("State")));
		// An unbounded max width together with Hgrow ALWAYS lets the label take the spare width,
		// pushing the version label to the right end.
		this.stateLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(this.stateLabel, Priority.ALWAYS);
		this.getItems().add(this.stateLabel);

		this.getItems().add(new Separator());

		final Label versionLabel = new Label();
		// Read from the package's manifest; when that attribute is absent the result is null and
		// "1.1" is shown instead.
		String version = StatusBar.class.getPackage().getSpecificationVersion();
		if (version == null)
			version = "1.1";
		versionLabel.setText(version);
		versionLabel.setTooltip(new Tooltip(I18n.translate("Version")));
		this.getItems().add(versionLabel);

		this.setMinHeight(24);
		this.setPadding(new Insets(0, 5, 1, 5));

		// The listener only fires on later changes, so refresh is also called directly to fill the
		// label now.
		this.main.state.addListener((source, oldState, newState) -> this.refresh());
		this.refresh();
	}


	/**
	 * Update status bar text
	 */
	private void refresh()
	{
		final String id = this.main.task.getUser().getCode();
		final UserState state = this.main.state.get();
		// For example, user code "u1" and a state whose toString is "ONLINE" give the text "u1
		// (online)".
		final String name = state.toString().toLowerCase();
		this.stateLabel.setText(id + " (" + name + ")");
		this.stateLabel.setGraphic(new ImageView(state.getImage()));
	}

}
