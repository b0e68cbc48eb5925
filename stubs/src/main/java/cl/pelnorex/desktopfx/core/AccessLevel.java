/*
 * Stand-in for the DesktopFX desktop (stubs/): whose settings a task reads and writes.
 */
package cl.pelnorex.desktopfx.core;

public enum AccessLevel
{
    /** The settings of the desktop's user, in a folder of their own. */
    USER
}
