package unnamed;

/**
 * 編集フッターのボタン操作の通知を受け取る (BookSeriesFooter)
 */
public interface LifecycleListener
{
	/**
	 * 削除ボタン押下時にコールされる
	 */
    void onDeleteSelected();

    /**
	 * ダウンロードボタン押下時にコールされる
     */
    void onCloudDownloadRequested();

    /**
     * アーカイブボタン押下時にコールされる
     */
    void onArchiveSelected();
}
