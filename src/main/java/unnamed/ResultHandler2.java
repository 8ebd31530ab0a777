package unnamed;

/**
 * 結果ハンドラ
 */
public interface ResultHandler2 {

    /**
     * 結果を通知する
     * @param result 実行結果
     * @param info エラー情報
     */
    void onResult(String result, ErrorInfo info);

    /**
     * エラーを通知する
     * @param message エラーメッセージ
     */
    void onError(String message);
}
