/*
 * Runs device tasks one at a time, with the head of a linked list as the current task. executeNext
 * hands the head to the Callback and sets busy. pause, cancelCurrent and setTaskDone clear busy
 * again, and only setTaskDone and cancelCurrent remove the head. While busy, executeNext does
 * nothing, and pushTask and insertTask place new tasks behind the running head. paused marks a
 * head that could not run and is cleared by the next executeNext.
 */
package com.ralsavik.at202.control;

import com.ralsavik.at202.util.DebugLog;

import java.util.LinkedList;

/**
 * Queue of device tasks, executed one at a time through a {@link Callback}.
 */
public class TaskQueue {

  /**
   * removeType swaps in a new list, so no reference to this list should be held across calls.
   */
  protected LinkedList<Task> tasks;
  private final Callback callback;
  private boolean busy;
  private boolean paused;
  private Task completedTask = new Task(Task.TaskType.NONE);

  public TaskQueue(Callback callback) {
    this.callback = callback;
    tasks = new LinkedList<Task>();
    busy = false;
  }

  void clear() {
    tasks.clear();
  }

  /**
   * Counts only read tasks, in the order rr, ecg, acc; for example [READ_RR, RR_RANGE, READ_ECG]
   * gives {1, 1, 0}.
   */
  public int[] countTasksByType() {
    int rr = 0, ecg = 0, acc = 0;
    for (Task t : tasks) {
      switch (t.type) {
        case READ_ECG:
          ecg++;
          break;
        case READ_RR:
          rr++;
          break;
        case READ_ACC:
          acc++;
          break;
      }
    }
    return new int[] { rr, ecg, acc };
  }

  public int totalTaskCount() {
    int[] cnt = countTasksByType();
    return cnt[0] + cnt[1] + cnt[2];
  }

  public int countOfType(Task.TaskType type) {
    int count = 0;
    for (Task t : tasks) {
      if (t.type == type) {
        count++;
      }
    }
    return count;
  }

  private void resetBusy() {
    busy = false;
  }

  public Task peekTask() {
    // An empty queue yields a fresh NONE task, so callers can read .type without a null check.
    if (tasks.size() > 0) {
      return tasks.peekFirst();
    }
    return new Task(Task.TaskType.NONE);
  }


  public void pushTask(Task task) {
    // When idle, the task becomes the head and is dispatched at once, and any paused head moves to
    // second. When busy, it goes second so the running head keeps its place.
    if (!busy) {
      tasks.addFirst(task);
      executeNext();
    } else {
      if (tasks.size() > 0) {
        tasks.add(1, task);
      } else {
        tasks.addFirst(task);
        executeNext();
      }
    }
  }

  public void insertTask(Task task) {
    // Never dispatches. With two or more tasks the new one goes after the head, or after the
    // second task too when that one is an RR read or RR range; for example [READ_ECG, READ_RR, X]
    // becomes [READ_ECG, READ_RR, new, X]. A single non-busy head is displaced.
    if (tasks.size() > 1) {
      Task t = tasks.get(1);
      if (t.type != Task.TaskType.READ_RR && t.type != Task.TaskType.RR_RANGE) {
        tasks.add(1, task);
      } else {
        tasks.add(2, task);
      }
    } else if (tasks.size() > 0) {
      if (busy) {
        tasks.add(1, task);
      } else {
        tasks.add(0, task);
      }
    } else {
      tasks.add(0, task);
    }
  }

  public void addTask(Task task) {

    // The task is appended at the tail; executeNext starts it only if nothing else is queued ahead
    // and the queue is not busy.
    tasks.add(task);
    executeNext();

  }

  private String describeQueue() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (Task t : tasks) {
      sb.append(t.type.ordinal());
      sb.append(",");
    }
    sb.append("]");
    return sb.toString();
  }

  public void removeType(Task.TaskType type) {
    // When no task has this type the list is left untouched.
    if (countOfType(type) <= 0) {
      return;
    }
    LinkedList<Task> newList = new LinkedList<Task>();
    for (Task t : tasks) {
      if (t.type != type) {
        newList.add(t);
      }
    }
    tasks = newList;

  }

  public void executeNext() {
    // paused is cleared even when the busy check below returns early.
    paused = false;
    DebugLog.logVerbose("mTaskInProgress:" + busy + " " + describeQueue());
    if (busy) {
      return;
    }

    Task nextTask = tasks.peekFirst();
    if (nextTask != null) {
      busy = true;
      dispatch(nextTask);
    } else {
      DebugLog.logVerbose("All Task executed");
      callback.onIdle();
    }
  }

  private void dispatch(Task t) {
    callback.execute(t);
  }

  public boolean isPaused() {
    return paused;
  }

  public void pause() {
    resetBusy();
    paused = true;
  }

  public void cancelCurrent() {
    // Drops the head without dispatching the next task, leaving the queue idle until executeNext
    // is called.
    resetBusy();
    if (tasks.size() > 0) {
      tasks.removeFirst();
    }
  }

  public void setTaskDone() {
    DebugLog.logDefault("setTaskDone");
    resetBusy();
    // LinkedList.removeFirst throws NoSuchElementException on an empty list, so this must be
    // called only while a task is at the head.
    completedTask = tasks.removeFirst();
    executeNext();
  }

  public static final class Task {
    public final TaskType type;
    public final int begin;
    public final int end;
    public final boolean streaming;

    private Task(TaskType type, int begin, int end, boolean streaming) {
      this.type = type;
      this.begin = begin;
      this.end = end;
      this.streaming = streaming;
    }

    /**
     * Used for tasks with no range: begin and end are 0 and streaming is true.
     */
    private Task(TaskType type) {
      this.type = type;
      begin = 0;
      end = 0;
      this.streaming = true;
    }

    public static Task newRrRange() {
      return new Task(TaskType.RR_RANGE);
    }

    public static Task newAccRange() {
      return new Task(TaskType.ACC_RANGE);
    }

    public static Task newReadRr(boolean streaming) {
      return new Task(TaskType.READ_RR, 0, 0, streaming);
    }

    public static Task newReadEcg(int begin, int end, boolean streaming) {
      return new Task(TaskType.READ_ECG, begin, end, streaming);
    }

    public static Task newReadAcc(int begin, int end, boolean streaming) {
      return new Task(TaskType.READ_ACC, begin, end, streaming);
    }

    public static Task newTurnOnRr() {
      return new Task(TaskType.TURNON_RR);
    }

    /**
     * describeQueue logs these ordinals, so their order decides what the queue log shows.
     */
    public enum TaskType {
                NONE,
                RR_RANGE, READ_RR,
                ACC_RANGE, READ_ACC,
                ECG_RANGE, READ_ECG,
                TURNON_RR;
    }
  }

  /**
   * execute is called synchronously from executeNext with busy already true; the callback must end
   * the task through setTaskDone, pause or cancelCurrent before another can run.
   */
  public interface Callback {

    void onIdle();

    void execute(Task t);
  }

}
