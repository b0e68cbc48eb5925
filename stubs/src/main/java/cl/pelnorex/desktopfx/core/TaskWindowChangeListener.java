/*
 * Stand-in for the DesktopFX desktop (stubs/): a task's content that the desktop tells of its window.
 */
package cl.pelnorex.desktopfx.core;

public interface TaskWindowChangeListener
{
    void onTaskWindowChanged(TaskWindow window);
}
