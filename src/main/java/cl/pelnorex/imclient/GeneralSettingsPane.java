/*
 * Builds the general options panel from the ImOptions passed in. It holds two wrapping check boxes
 * seeded from options.closeLast and options.keepLog, and a titled row with a log-directory text
 * field and a browse button. Nothing in this class writes the controls back into ImOptions. The
 * browse button opens a directory chooser that starts at the typed directory or the default one
 * and copies the choice into the text field.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.i18n.I18n;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The options pane for settings that affect the entire application.
 */
final class GeneralSettingsPane extends VBox {
    /**
     * Package-visible, so other classes in the package can read the edited values; they start from
     * the options given to the constructor.
     */
    final CheckBox autoCloseBox, saveConvsBox;
    final TextField logsDirField;
    // Fallback directory when the entered one does not exist.
    private final String defaultLogsDir;
    
    GeneralSettingsPane(final ImOptions options) {
        setSpacing(10.0);
        setPadding(new Insets(10, 10, 10, 10));
        
        autoCloseBox = new CheckBox();
        autoCloseBox.setText(I18n.translate("AutoClose"));
        autoCloseBox.setSelected(options.closeLast);
        autoCloseBox.setWrapText(true);
        getChildren().add(autoCloseBox);
        
        saveConvsBox = new CheckBox();
        saveConvsBox.setText(I18n.translate("SaveConvs"));
        saveConvsBox.setSelected(options.keepLog);
        saveConvsBox.setWrapText(true);
        getChildren().add(saveConvsBox);
        
        final TitledPane logsDirPane = new TitledPane();
        logsDirPane.setText(I18n.translate("LogsDirectory"));
        logsDirPane.setCollapsible(false);
        
        final HBox logsDirBox = new HBox(5.0);
        logsDirBox.setPadding(new Insets(5, 5, 5, 5));
        
        logsDirField = new TextField();
        defaultLogsDir = options.getDefaultLogDir();
        // A null or empty saved directory shows the default path instead of a blank field.
        logsDirField.setText(options.logDirText == null
                || options.logDirText.isEmpty() ? options.getDefaultLogDir() : options.logDirText);
        HBox.setHgrow(logsDirField, Priority.ALWAYS);
        logsDirBox.getChildren().add(logsDirField);
        
        final Button selectDirButton = new Button();
        selectDirButton.setText("...");
        selectDirButton.setOnAction(evt -> chooseLogsDirectory(evt));
        logsDirBox.getChildren().add(selectDirButton);
        
        logsDirPane.setContent(logsDirBox);
        getChildren().add(logsDirPane);
    }
    
    private final void chooseLogsDirectory(final ActionEvent evt) {
        try {
            final DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Select a directory for log files");
            
            // Set the chooser to the current log dir.
            File curDir = new File(logsDirField.getText());
            // Falls back to the default when the typed text is empty, does not exist or names a
            // file. If even the default is not a directory, the chooser keeps its own starting
            // point.
            if (!curDir.isDirectory()) curDir = new File(defaultLogsDir);
            if (curDir.isDirectory()) dc.setInitialDirectory(curDir);
            
            // Needs the pane to be in a scene with a window. The call blocks until the user picks
            // a directory or cancels, and it returns null on cancel.
            final File selectedDir = dc.showDialog(getScene().getWindow());
            // Cancelling leaves the field as it was.
            if (selectedDir == null) return;
            logsDirField.setText(selectedDir.toString());
        } catch (Throwable t) {
            // Any failure, including a pane with no scene, is shown in an error dialog instead of
            // escaping the button handler.
            Dialog.showError(this, t);
        }
    }
}
