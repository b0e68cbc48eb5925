/*
 * Stand-in for the DesktopFX desktop (stubs/): the buttons of a confirmation dialog.
 */
package cl.pelnorex.desktopfx.jfx;

public enum DialogOption
{
    YES_NO
}
