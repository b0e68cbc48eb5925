/*
 * Loads PNG images stored beside this class as JavaFX images. userBlocked is loaded when the class
 * initializes, so if its file is missing, initialization fails.
 */
package cl.pelnorex.imclient.images;

import java.net.URL;

import javafx.scene.image.Image;

public final class Images {

    public static final Image userBlocked = loadImage("UserBlocked");

    public static Image loadImage(String aName) {
        if (aName == null || aName.isEmpty()) {
            throw new NullPointerException("image name is null or empty");
        }
        // The name is resolved relative to this class's package. For example, "UserBlocked"
        // becomes UserBlocked.png next to Images.
        String path = aName + ".png";
        URL url = Images.class.getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Image does not exist: " + path);
        }
        return new Image(url.toExternalForm());
    }

    private Images() {
        // blank
    }
}
