/*
 * Stand-in for the DesktopFX desktop (stubs/): a task of the desktop. Its content, the task's class built
 * through its (DesktopTask) constructor, is shown in a window of its own, which exists before the content.
 */
package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.netserver.NetServerClient;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class DesktopTask
{
    private static final Logger logger = Logger.getLogger(DesktopTask.class.getName());

    private final Desktop desktop;
    private final DesktopTask creator;
    private final String className;
    private final Object argument;
    private final Settings settings;
    private final Stage stage;
    private final TaskWindow window;
    private final Map<EventType<TaskEvent>, List<EventHandler<TaskEvent>>> handlers = new HashMap<>();
    private boolean terminated;

    private DesktopTask(Desktop desktop, DesktopTask creator, String className, String title, Object argument, Settings settings)
    {
        this.desktop = desktop;
        this.creator = creator;
        this.className = className;
        this.argument = argument;
        this.settings = settings;
        stage = new Stage();
        stage.setTitle(title);
        stage.getIcons().add(desktop.icon);
        stage.setOnCloseRequest(event -> {event.consume(); terminate(true);});
        window = new TaskWindow(stage);
    }

    /** Creates the task and shows its content. */
    static DesktopTask open(Desktop desktop, DesktopTask creator, String className, String title, Object argument, Settings settings)
    {
        DesktopTask task = new DesktopTask(desktop, creator, className, title, argument, settings);
        Parent content;
        try
        {
            content = (Parent)Class.forName(className).getConstructor(DesktopTask.class).newInstance(task);
        }
        catch (ReflectiveOperationException e)
        {
            task.terminate(false);
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (cause instanceof RuntimeException) {throw (RuntimeException)cause;}
            throw new IllegalStateException(cause.getMessage(), cause);
        }
        task.stage.setScene(new Scene(content));
        if (content instanceof TaskWindowChangeListener) {((TaskWindowChangeListener)content).onTaskWindowChanged(task.window);}
        task.stage.show();
        return task;
    }

    public TaskWindow getWindow()
    {
        return window;
    }

    public Stage getStage()
    {
        return stage;
    }

    /** The task's own settings. */
    public Settings getSettings()
    {
        return settings;
    }

    /** The settings of the given name; null when none were written. */
    public Settings readSettings(AccessLevel level, String name) throws IOException
    {
        return Settings.read(desktop.userFolder.resolve(name + ".properties"));
    }

    public void writeSettings(AccessLevel level, String name, Settings values) throws IOException
    {
        values.write(desktop.userFolder.resolve(name + ".properties"));
    }

    public Desktop.User getUser()
    {
        return desktop.user;
    }

    public Desktop.Station getStation()
    {
        return desktop.station;
    }

    public void addEventHandler(EventType<TaskEvent> type, EventHandler<TaskEvent> handler)
    {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public void removeEventHandler(EventType<TaskEvent> type, EventHandler<TaskEvent> handler)
    {
        handlers.getOrDefault(type, new ArrayList<>()).remove(handler);
    }

    /** A client on the desktop's NetServer channel of that name. */
    public NetServerClient createNetServerClient(String channelName)
    {
        return desktop.channel(channelName).createClient(channelName, this);
    }

    /**
     * Creates a task of the given class, that this task is the creator of, in a window of its own.
     * @param icon the window's icon; the desktop's when null
     */
    public DesktopTask createTask(Image icon, String taskClassName, String title, Object taskArgument)
    {
        DesktopTask task = open(desktop, this, taskClassName, title, taskArgument, new Settings());
        if (icon != null) {task.stage.getIcons().setAll(icon);}
        return task;
    }

    public <T> T getArgument(Class<T> type)
    {
        return type.cast(argument);
    }

    /** The task that created this one; null for the desktop's first task. */
    public DesktopTask getCreator()
    {
        return creator;
    }

    /** The desktop's images are blank placeholders. */
    public Image getImage(String name)
    {
        return desktop.icon;
    }

    /**
     * Ends the task: TASK_TERMINATED, then its window closes. With saveState it is first asked for
     * its state (TASK_STATE_REQUEST), and the settings it replies are its settings at the next start.
     */
    public void terminate(boolean saveState)
    {
        if (terminated) {return;}
        terminated = true;
        if (saveState)
        {
            TaskEvent request = new TaskEvent(this, TaskEvent.TASK_STATE_REQUEST);
            fire(request);
            try {if (request.getTaskState() != null) {request.getTaskState().write(desktop.stateFile(className));}}
            catch (IOException e) {logger.log(Level.WARNING, "Could not keep the task's state", e);}
        }
        fire(new TaskEvent(this, TaskEvent.TASK_TERMINATED));
        stage.close();
        if (creator == null) {desktop.close();}
    }

    private void fire(TaskEvent event)
    {
        @SuppressWarnings("unchecked")
        EventType<TaskEvent> type = (EventType<TaskEvent>)event.getEventType();
        for (EventHandler<TaskEvent> handler : new ArrayList<>(handlers.getOrDefault(type, List.of())))
        {
            try {handler.handle(event);}
            catch (RuntimeException e) {logger.log(Level.SEVERE, "Error in a handler of " + type, e);}
        }
    }
}
