package unnamed;

/**
 * ライフサイクルの通知を受け取る
 */
public interface LifecycleListener
{
	/**
	 * 開始時にコールされる
	 */
    void onStart();

    /**
	 * 停止時にコールされる
     */
    void onStop();

    /**
     * 終了時にコールされる
     */
    void onDestroy();
}
