/*
 * Describes one manifest page: its layout settings, the source that gives the image path and link
 * data, its index, and whether it is visible.
 */
package unnamed;

/**
 * 見開きページ、見開きページ内分割画像をまとめるレイアウト情報..
 * レイアウト情報、画像ファイルへのアクセス機能を持つ
 */
public interface Page {

    PageSettings getLayout();

    PageSource getSource();

    int getIndex();

    boolean isVisible();
}
