/*
 * Runs installer tasks on their own threads while a modal, uncloseable progress dialog covers the
 * installer window. runTask records each task in a list guarded by the static lock, starts its
 * thread and asks showIfNeeded to schedule the dialog on the Swing event thread. Each worker, when
 * its task ends, notifies waiters on the task and calls onTaskFinished. That method either
 * re-checks the oldest remaining task or queues a hide. createInstance must run before getInstance
 * returns anything but null.
 */
package com.ellarel.installer.gui.progress;

import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.LogUtils;

import app.resources.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class TaskRunnerWithProgressbar extends JDialog
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.gui.progress.TaskRunnerWithProgressbar");
  /**
   * Static monitor shared by all instances; it guards tasks and taskCount and puts show and hide
   * requests onto the event queue in a fixed order.
   */
  private static final Object lock = new Object();
  private InstallerFrame owner;
  private JLabel messageLabel;
  private List<TaskThread> tasks;
  /**
   * Only ever grows, so task orders and thread names are unique: the first task gets order 1 and
   * thread name "ProgressDialog_Thread#1".
   */
  private int taskCount = 0;
  private ColoredPanel contentPanel;
  private static TaskRunnerWithProgressbar instance;
  private JProgressBar progressBar;

  private TaskRunnerWithProgressbar(InstallerFrame parent)
  {
    // Modal, so while shown it blocks input to the installer frame.
    super(parent, true);
    this.owner = parent;
    this.tasks = new ArrayList();
    this.contentPanel = new ColoredPanel(new BorderLayout(10, 10));
    setContentPane(this.contentPanel);
    // Closing the window does nothing; the dialog is hidden only when the last task in the list
    // ends.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    initComponents();
  }

  /**
   * Later calls keep the first instance and ignore their parent argument.
   */
  public static void createInstance(InstallerFrame parent) {
    synchronized (lock) {
      if (instance == null)
        instance = new TaskRunnerWithProgressbar(parent);
    }
  }

  public static TaskRunnerWithProgressbar getInstance()
  {
    return instance;
  }

  private void initComponents() {
    this.messageLabel = new JLabel("Running...");

    // "First" and "Center" are the BorderLayout constants for the top and middle regions of the
    // content panel.
    add(this.messageLabel, "First");

    this.progressBar = new JProgressBar();
    this.progressBar.setIndeterminate(false);
    this.progressBar.setStringPainted(true);
    // With string painting on, an empty string hides the default percentage text.
    this.progressBar.setString("");
    this.progressBar.setIndeterminate(true);
    // Starting size only; showProgressDialog widens the bar to match the dialog.
    this.progressBar.setPreferredSize(new Dimension(100, 10));
    ColoredPanel middlePanel = new ColoredPanel(new FlowLayout(FlowLayout.CENTER));

    middlePanel.add(this.progressBar);
    add(middlePanel, "Center");
  }

  /**
   * The title and message always show the most recently started task, even while an older task is
   * still running.
   */
  public void runTask(AbstractTask task) {
    synchronized (lock) {
      TaskThread taskThread = new TaskThread(task);
      task.setOrder(++this.taskCount);
      this.tasks.add(taskThread);

      setTitle(task.getName());
      this.messageLabel.setText(task.getDescription());

      Thread thread = new Thread(taskThread, "ProgressDialog_Thread#" + this.taskCount);

      thread.start();
    }
    // Runs after the lock is released. If the task has already ended and was the only one, the
    // list is empty and no dialog is shown.
    showIfNeeded(false);
  }

  public boolean containsTask(AbstractTask task) {
    synchronized (lock) {
      for (TaskThread element : this.tasks) {
        if (element.task.equals(task)) {
          return true;
        }
      }
      return false;
    }
  }
  /**
   * Only the oldest task still in the list decides. Example: with task 1 disabled and task 2
   * enabled, nothing shows until task 1 ends and onTaskFinished re-checks with task 2 at the head.
   * forced shows the dialog regardless of isEnabled.
   */
  public void showIfNeeded(boolean forced) { synchronized (lock) { if (!this.tasks.isEmpty()) {
        TaskThread tmpTaskThread = this.tasks.get(0);
        if (tmpTaskThread == null) {
          return;
        }
        AbstractTask tmpTask = tmpTaskThread.task;

        if ((forced) || (tmpTask.isEnabled())) {
          logger.trace("trying to bring up progress dialog, Thread: " + Thread.currentThread().getId());
          // schedule the dialog while the lock is held, so it is queued before any hide request
          showProgressDialog();
        }
      }
    }
  }

  private void showProgressDialog()
  {
    // All sizing and showing happen on the event thread; for a modal dialog, setVisible(true) does
    // not return until the dialog is hidden.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The first pack gives the natural size. The width from GuiUtils.getDialogWidth then
        // becomes both the preferred and the minimum width, and the bar is set 20 pixels narrower
        // before packing again.
        TaskRunnerWithProgressbar.this.pack();
        Dimension psize = TaskRunnerWithProgressbar.this.getPreferredSize();
        int width = GuiUtils.getDialogWidth(TaskRunnerWithProgressbar.this, psize.width);

        TaskRunnerWithProgressbar.this.setPreferredSize(new Dimension(width, psize.height));

        TaskRunnerWithProgressbar.this.setMinimumSize(new Dimension(width, psize.height));

        TaskRunnerWithProgressbar.this.progressBar.setPreferredSize(new Dimension(width - 20, 10));

        TaskRunnerWithProgressbar.this.pack();

        TaskRunnerWithProgressbar.this.setLocationRelativeTo(TaskRunnerWithProgressbar.this.owner);
        GuiUtils.centerOnScreen(TaskRunnerWithProgressbar.this);
        TaskRunnerWithProgressbar.logger.trace("before setVisible, Thread: " + Thread.currentThread().getId());
        TaskRunnerWithProgressbar.this.setVisible(true);
      }
    });
  }

  /**
   * Runs on the worker thread. remove drops the first entry equal to finishedTask, so entries
   * wrapping equal tasks are interchangeable. The hide is queued under the lock, so the event
   * thread handles it after any show queued earlier.
   */
  private void onTaskFinished(TaskThread finishedTask) {
    synchronized (lock) {
      this.tasks.remove(finishedTask);
      if (!this.tasks.isEmpty()) {
        // Taking the lock again inside showIfNeeded is allowed because Java monitors are
        // reentrant.
        showIfNeeded(false);
      } else
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            TaskRunnerWithProgressbar.this.setVisible(false);
          }
        });
    }
  }

  /**
   * Opens only an empty 100 by 100 frame that exits the program when closed; it does not create
   * the runner or run any task.
   */
  public static void main(String... args) throws Exception
  {
    final JFrame frame = new JFrame("WHY ME");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(new Dimension(100, 100));
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        frame.setVisible(true);
      }
    });
  }

  private class TaskThread
    implements Runnable
  {
    private final AbstractTask task;

    private TaskThread(AbstractTask t)
    {
      this.task = t;
    }

    /**
     * The finally block makes the notify and the removal happen even when the task throws; the
     * exception still ends this thread afterwards.
     */
    public void run() {
      try {
        this.task.run();
      } finally {
        // wake up anyone waiting on the task
        synchronized (this.task){ this.task.notifyAll();}
        // notifyAll needs the task's monitor, hence the synchronized block just above. Removal
        // comes after it, so a woken waiter may briefly still find the task through containsTask.
        TaskRunnerWithProgressbar.this.onTaskFinished(this);
      }
    }

    /**
     * Combines the outer runner's hash and the task's hash (0 for null) with the factor 31,
     * matching equals, which compares the same two parts.
     */
    public int hashCode() {
      int result = 1;
      result = 31 * 
        result + 
        getRunner().hashCode();
      result = 31 * 
        result + (
        this.task == null ? 0 : this.task
        .hashCode());
      return result;
    }

    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      TaskThread other = (TaskThread)obj;
      if (!getRunner().equals(other.getRunner())) {
        return false;
      }if (this.task == null? other.task != null :
        !this.task.equals(other.task))
        return false;
      return true;
    }

    private TaskRunnerWithProgressbar getRunner()
    {
      return TaskRunnerWithProgressbar.this;
    }
  }
}
