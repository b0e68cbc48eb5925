/*
 * Builds the sound options panel: an editable table with one row per event sound setting, plus
 * buttons to preview a sound and to switch all sounds off or on. Each row shows the event, a sound
 * picked from a combo box and a notify check box. The rows are the elements from
 * options.getSortedEvents(), and each gets pushToProperties before the table is set up.
 * saveSettings later runs pullFromProperties on every row and stores the toggle state, so the
 * panel's state reaches ImOptions only through that call.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.desktopfx.jfx.Dialog;
import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.im.ImEvent;
import cl.pelnorex.imclient.sounds.Sound;
import cl.pelnorex.imclient.sounds.Sounds;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The options pane for settings related to SFX.
 */
final class SoundsSettingsPane extends VBox {
    /**
     * Holds the elements returned by options.getSortedEvents() inside an observable list, so the
     * table tracks them.
     */
    private final ObservableList<EventSoundSetting> soundSettings;
    private final TableView<EventSoundSetting> table;
    /**
     * Selected means all sounds are disabled, matching options.soundsDisabled.
     */
    private final ToggleButton allSoundsToggle;
    
    SoundsSettingsPane(final ImOptions options) throws Exception {
        // The list of choices every combo box cell in the sound column offers.
        final ObservableList<Sound> sounds = FXCollections.observableArrayList(Sounds.getSounds());
        soundSettings = FXCollections.observableArrayList();
        soundSettings.addAll(options.getSortedEvents());
        // Runs on every row before any cell reads soundProperty or notifyProperty.
        soundSettings.forEach((s) -> s.pushToProperties());
        
        setSpacing(10.0);
        setPadding(new Insets(10, 10, 10, 10));
        
        table = new TableView<>();
        table.setEditable(true);
        table.setPrefHeight(140.0);
        table.setItems(soundSettings);
        VBox.setVgrow(table, Priority.ALWAYS);
        // Min and max widths are equal for the sound and notify columns, so under the constrained
        // policy they stay at 100 and 60 pixels, and the event column takes whatever width
        // remains.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        final TableColumn<EventSoundSetting, ImEvent> eventColumn = new TableColumn<>(I18n.translate("Event"));
        // Creates the event property lazily and caches it on the setting, so later cell refreshes
        // reuse the same property. It starts from the setting's event field, and this column never
        // writes it, since the column is not editable.
        eventColumn.setCellValueFactory((cell) -> {
            // The cell event setting object.
            final EventSoundSetting cellData = cell.getValue();
            // Get its event property.
            ObjectProperty<ImEvent> prop = cellData.eventProperty;
            if (prop == null) { // First time we request it? Create it now.
                prop = new SimpleObjectProperty<>(cellData, "event", cellData.event);
                cellData.eventProperty = prop;
            }
            return prop;
        });
        eventColumn.setEditable(false);
        table.getColumns().add(eventColumn);
        
        final TableColumn<EventSoundSetting, Sound> soundColumn = new TableColumn<>(I18n.translate("Sound"));
        soundColumn.setCellFactory(ComboBoxTableCell.forTableColumn(sounds));
        soundColumn.setCellValueFactory((cell) -> {
            // The cell event setting object.
            final EventSoundSetting cellData = cell.getValue();
            // Get its sound property.
            return cellData.soundProperty();
        });
        // Setting a commit handler replaces TableColumn's default one, so this handler is what
        // stores the chosen sound in the row's property.
        soundColumn.setOnEditCommit((cell) -> {
            final EventSoundSetting setting = cell.getRowValue();
            setting.soundProperty().set(cell.getNewValue());
        });
        soundColumn.setEditable(true);
        soundColumn.setMinWidth(100.0);
        soundColumn.setMaxWidth(100.0);
        table.getColumns().add(soundColumn);
        
        final TableColumn<EventSoundSetting, Boolean> notifyColumn = new TableColumn<>(I18n.translate("Notify"));
        // The check box cell binds to the property returned below, so ticking a box changes that
        // row's notifyProperty directly.
        notifyColumn.setCellFactory(CheckBoxTableCell.forTableColumn(notifyColumn));
        notifyColumn.setCellValueFactory((cell) -> {
            // The cell event setting object.
            final EventSoundSetting cellData = cell.getValue();
            // Get its notification property.
            return cellData.notifyProperty();
        });
        notifyColumn.setOnEditCommit((cell) -> {
            final EventSoundSetting setting = cell.getRowValue();
            setting.notifyProperty().set(cell.getNewValue());
        });
        notifyColumn.setEditable(true);
        notifyColumn.setMinWidth(60.0);
        notifyColumn.setMaxWidth(60.0);
        table.getColumns().add(notifyColumn);
        
        getChildren().add(table);
        
        final HBox bottomButtonsBox = new HBox(5.0);
        bottomButtonsBox.setAlignment(Pos.CENTER);
        final Button playSndBox = new Button(I18n.translate("PlaySound"));
        playSndBox.setOnAction(evt -> playSelectedSound(evt));
        playSndBox.setMinWidth(70.0);
        bottomButtonsBox.getChildren().add(playSndBox);
        allSoundsToggle = new ToggleButton();
        allSoundsToggle.setMinWidth(70.0);
        // Seeded from the options. setSelected fires no action event, so onAction does not run
        // here.
        allSoundsToggle.setSelected(options.soundsDisabled);
        allSoundsToggle.setOnAction(evt -> updateToggleText());
        // Needed once here because the selection above set no label; without it the button would
        // start with no text.
        updateToggleText();
        bottomButtonsBox.getChildren().add(allSoundsToggle);
        getChildren().add(bottomButtonsBox);
    }
    
    /**
     * Does nothing when no row is selected. Any exception from reading or playing the sound is
     * shown in an error dialog instead of escaping the button handler.
     */
    private final void playSelectedSound(final ActionEvent evt) {
        try {
            final EventSoundSetting setting = table.getSelectionModel().getSelectedItem();
            if (setting == null) return;
            final Sound sound = setting.soundProperty().get();
            sound.play();
        } catch (Throwable t) {
            Dialog.showError(this, t);
        }
    }
    
    /**
     * The label names what a click will do. When selected, sounds are disabled, so the label
     * offers to enable them, and when unselected it offers to disable them.
     */
    private final void updateToggleText() {
        if (allSoundsToggle.isSelected())
            allSoundsToggle.setText(I18n.translate("EnableAllSounds"));
        else
            allSoundsToggle.setText(I18n.translate("DisableAllSounds"));
    }
    
    /**
     * Applies the panel's state: pullFromProperties on every row, then the toggle into
     * options.soundsDisabled. The options argument is used only for that flag.
     */
    final void saveSettings(final ImOptions options) {
        // Update the settings.
        soundSettings.forEach((s) -> s.pullFromProperties());
        
        options.soundsDisabled = allSoundsToggle.isSelected();
    }
}
