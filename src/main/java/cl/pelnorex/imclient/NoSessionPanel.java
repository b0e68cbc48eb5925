/*
 * Shows a centered, bordered box with a translated "no session" message and a button whose click
 * calls refreshGroups on the Main passed to the constructor.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

final class NoSessionPanel extends VBox {

    // Creates a new "no session" panel.
    NoSessionPanel(final Main main) {
        // Initialize this instance.
        this.setAlignment(Pos.CENTER);

        final VBox container = new VBox(5);
        container.setStyle(
                "-fx-border-color: -fx-text-box-border; -fx-border-radius: 5;"
        );
        container.setPadding(new Insets(5, 5, 5, 5));
        container.setAlignment(Pos.CENTER);
        // The 150 pixel cap keeps the box from stretching to the panel's full width, so the
        // centered alignment leaves it narrow.
        container.setMaxWidth(150);

        final Label text = new Label(I18n.translate("NoActiveSession"));
        container.getChildren().add(text);

        final Button initButton = new Button(I18n.translate("StartSession"));
        // The click only calls main; this panel does not remove or change itself.
        initButton.setOnAction(
                e -> main.refreshGroups()
        );
        container.getChildren().add(initButton);

        this.getChildren().add(container);
    }

} // end NoSessionPanel
