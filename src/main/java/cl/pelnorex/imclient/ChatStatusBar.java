/*
 * Builds the status strip under a chat view: a text label that stretches across the bar, a
 * separator, then a fixed icon whose tooltip marks the conversation as encrypted.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.i18n.I18n;
import cl.pelnorex.imclient.images.Images;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class ChatStatusBar extends ToolBar
{
    private final Label messageArea = new Label();
    
    public ChatStatusBar()
    {
        Label label;
        
        messageArea.setTooltip(new Tooltip(I18n.translate("MessageArea")));
        // Both lifting the max width and letting the HBox grow the label are needed to push the
        // separator and icon to the right edge; with either missing, the label keeps only its text
        // width.
        messageArea.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(messageArea, Priority.ALWAYS);
        getItems().add(messageArea);
        
        getItems().add(new Separator());
        
        label = new Label();
        label.setGraphic(new ImageView(Images.loadImage("Encripted")));
        label.setTooltip(new Tooltip(I18n.translate("ConvEncrypted")));
        getItems().add(label);
        
        setMinHeight(24.0);
        setPadding(new Insets(0, 5, 1, 5));
    }
   
}
