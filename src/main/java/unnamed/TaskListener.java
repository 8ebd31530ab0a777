package unnamed;

/**
 * Told when the native viewer finishes a blocking or a background task.
 */
public interface TaskListener {
    void onBlockingTaskFinished();

    void onNonBlockingTaskFinished();
}
