/*
 * Stand-in for the DesktopFX desktop (stubs/): an event of a desktop task.
 */
package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.util.Settings;

import javafx.event.Event;
import javafx.event.EventType;

public final class TaskEvent extends Event
{
    private static final long serialVersionUID = 1L;

    public static final EventType<TaskEvent> ANY = new EventType<>(Event.ANY, "TASK");
    /** The desktop asks the task for the settings to keep for its next start. */
    public static final EventType<TaskEvent> TASK_STATE_REQUEST = new EventType<>(ANY, "TASK_STATE_REQUEST");
    /** The task ends. */
    public static final EventType<TaskEvent> TASK_TERMINATED = new EventType<>(ANY, "TASK_TERMINATED");

    private transient Settings taskState;

    TaskEvent(DesktopTask task, EventType<TaskEvent> type)
    {
        super(task, null, type);
    }

    /** Replies to TASK_STATE_REQUEST. */
    public void setTaskState(Settings settings)
    {
        taskState = settings;
    }

    Settings getTaskState()
    {
        return taskState;
    }
}
