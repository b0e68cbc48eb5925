/*
 * Stand-in for the DesktopFX desktop (stubs/): the answer to a confirmation dialog.
 */
package cl.pelnorex.desktopfx.jfx;

public enum DialogAction
{
    YES,
    NO
}
