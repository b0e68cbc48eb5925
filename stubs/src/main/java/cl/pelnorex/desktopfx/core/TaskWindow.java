/*
 * Stand-in for the DesktopFX desktop (stubs/): the window of a desktop task.
 */
package cl.pelnorex.desktopfx.core;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class TaskWindow
{
    private final Stage stage;

    TaskWindow(Stage stage)
    {
        this.stage = stage;
    }

    /** The desktop's page: the screen area that windows may take. */
    public Rectangle2D getPage()
    {
        return Screen.getPrimary().getVisualBounds();
    }

    public double getX()
    {
        return stage.getX();
    }

    public double getY()
    {
        return stage.getY();
    }

    public double getWidth()
    {
        return stage.getWidth();
    }

    public double getHeight()
    {
        return stage.getHeight();
    }

    public void setX(double x)
    {
        stage.setX(x);
    }

    public void setY(double y)
    {
        stage.setY(y);
    }

    public void setTitle(String title)
    {
        stage.setTitle(title);
    }
}
