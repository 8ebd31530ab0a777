package unnamed;

/**
 * 画像のサイズが取得できたことを監視するインターフェイス
 */
public interface SizeListener {
    /**
     * 画像サイズが取得できたことを通知
     *
     * @param width 画像幅
     * @param height 画像高さ
     */
    void onSizeReady(int width, int height);
}
