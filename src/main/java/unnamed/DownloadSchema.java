/*
 * Holds three SQL statements as string constants, each also returned by an instance getter on the
 * shared INSTANCE: the CREATE TABLE for book_contents, the CREATE TABLE for book_contents_new, and
 * an INSERT ... SELECT that copies download state rows out of book_contents into
 * book_download_status. The strings are built once during class initialization, with several
 * column defaults spliced in from enum getValue() calls. A change to one of those enum values
 * therefore changes the DDL for tables created afterwards, but not for tables that already exist.
 */
package unnamed;

/**
 * Neither INSTANCE nor the getters hold state; each getter only returns its static string, so
 * calling it on INSTANCE or reading the field directly gives the same text.
 */
public final class DownloadSchema {

    /**
     * インスタンス.
     */
    public static final DownloadSchema INSTANCE = new DownloadSchema();

    /**
     * book_contentsテーブル作成SQL.
     */
    public static final String createBookContentsSql =
        "CREATE TABLE book_contents ("
                // 主キー
                + "_id INTEGER PRIMARY KEY,"
                // コンテンツID
                + "content_id TEXT UNIQUE NOT NULL,"
                // 巻タイトルID
                + "title_id TEXT,"
                // 作品名
                + "book_title TEXT,"
                // 作品名(ふりがな)
                + "book_title_kana TEXT,"
                // 巻タイトル
                + "book_volume_title TEXT,"
                // 巻数
                + "book_volume_count INTEGER,"
                // タイトル名(話タイトル名)
                + "episode_name TEXT,"
                // 話数
                + "episode_count INTEGER,"
                // サムネイル画像URL
                + "thumbnail_url TEXT,"
                // サムネイル画像パス
                + "book_thumbnail_filepath TEXT,"
                // 購入状態
                + "purchase_have_status INTEGER,"
                // 読了状態
                + "book_reading_completed INTEGER,"
                // 読了状態更新日時
                + "book_reading_completed_update_at TEXT,"
                // 栞位置(しおり設定)
                + "set_position TEXT,"
                // しおり更新日時
                + "set_position_update_at TEXT,"
                // 読書進捗
                + "progress INTEGER,"
                // 購入日
                + "purchase_date_at TEXT,"
                // 表示期限日
                + "display_limit_at TEXT,"
                // 粗筋(短)
                + "book_introduction_text_short TEXT,"
                // 粗筋(長)
                + "book_introduction_text_long TEXT,"
                // 次の話コンテンツID(next)
                + "next_content_id TEXT,"
                // 前の話コンテンツID(previous)
                + "previous_content_id TEXT,"
                // contentDataType
                + "content_data_type TEXT,"
                // 巻トップURL
                + "volume_detail_url_content TEXT,"
                // 巻一覧URL
                + "volume_detail_url_vol TEXT,"
                // 販売終了フラグ
                + "end_of_sales_flag INTEGER NOT NULL DEFAULT "
                + SalesFlag.DURING_DELIVERY.getValue() + ","
                // アーカイブ状態
                + "archive_status INTEGER NOT NULL DEFAULT "
                + ArchiveStatus.NOARCHIVE.getValue() + ","
                // 新刊かどうか
                + "is_new INTEGER NOT NULL DEFAULT "
                + NewBookState.NOT_NEW.getValue() + ","
                // 作品・巻の公開終了日時
                + "end_time TEXT,"
                // 巻一覧取得時の作品・巻の期間有効状態
                + "is_sale INTEGER NOT NULL DEFAULT "
                + SaleState.NOT_SALE.getValue() + ","
                // 作品第一巻の購入有効期限日
                + "sale_end_time TEXT NOT NULL DEFAULT '',"
                // 当該作品に対する最終参照データ
                + "last_read_unixtime TEXT NOT NULL DEFAULT '',"
                // 作品の第一巻のフリー巻のvolid
                + "free_volume_id TEXT NOT NULL DEFAULT '',"
                // フリー巻のタイトルID
                + "free_volume_title_id TEXT NOT NULL DEFAULT '',"
                // 作品の第一巻のフリー巻の期限
                + "free_volume_end_time TEXT NOT NULL DEFAULT '',"
                // 作品の第一巻のフリー巻の購入状態
                + "free_volume_purchase_have_status INTEGER NOT NULL DEFAULT "
                + OwnershipState.UNOWNED.getValue() + ","
                // 予約注文 対象となる作品、巻が予約注文可能であるか
                + "pre_ordering INTEGER NOT NULL DEFAULT "
                + PreOrderState.NOT_RESERVABLE.getValue() + ","
                // 予約
                + "book_reserved INTEGER NOT NULL DEFAULT "
                + ReservationState.NOT_RESERVED.getValue() + ","
                // 第一巻の発売日示すフィールド
                + "published_date TEXT NOT NULL DEFAULT ''"
                + ")";

    /**
     * book_contentsテーブル作成SQL取得.
     *
     * @return book_contentsテーブル作成SQL
     */
    public final String getCreateBookContentsSql() {
        // book_contents defines 40 columns. content_id is UNIQUE NOT NULL, so a second row with an
        // existing content_id violates the constraint and a row without one is rejected. The
        // numeric state columns (sales flag, archive, new, sale, free-volume ownership, pre-order,
        // reservation) are NOT NULL with enum-derived defaults, and the other NOT NULL text
        // columns default to an empty string, so an insert that names only content_id still
        // succeeds. Every other column accepts NULL.
        return createBookContentsSql;
    }

    /**
     * book_contents_newテーブル作成SQL.
     */
    public static final String createBookContentsNewSql =
        "CREATE TABLE book_contents_new ("
                // 主キー
                + "_id INTEGER PRIMARY KEY,"
                // コンテンツID
                + "content_id TEXT UNIQUE NOT NULL,"
                // 巻タイトルID
                + "title_id TEXT,"
                // 作品名
                + "book_title TEXT,"
                // 作品名(ふりがな)
                + "book_title_kana TEXT,"
                // 巻タイトル
                + "book_volume_title TEXT,"
                // 巻数
                + "book_volume_count INTEGER,"
                // タイトル名(話タイトル名)
                + "episode_name TEXT,"
                // 話数
                + "episode_count INTEGER,"
                // サムネイル画像URL
                + "thumbnail_url TEXT,"
                // サムネイル画像パス
                + "book_thumbnail_filepath TEXT,"
                // 購入状態
                + "purchase_have_status INTEGER,"
                // 読了状態
                + "book_reading_completed INTEGER,"
                // 読了状態更新日時
                + "book_reading_completed_update_at TEXT,"
                // 栞位置(しおり設定)
                + "set_position TEXT,"
                // しおり更新日時
                + "set_position_update_at TEXT,"
                // 読書進捗
                + "progress INTEGER,"
                // 購入日
                + "purchase_date_at TEXT,"
                // 表示期限日
                + "display_limit_at TEXT,"
                // 粗筋(短)
                + "book_introduction_text_short TEXT,"
                // 粗筋(長)
                + "book_introduction_text_long TEXT,"
                // 次の話コンテンツID(next)
                + "next_content_id TEXT,"
                // 前の話コンテンツID(previous)
                + "previous_content_id TEXT,"
                // contentDataType
                + "content_data_type TEXT,"
                // 巻トップURL
                + "volume_detail_url_content TEXT,"
                // 巻一覧URL
                + "volume_detail_url_vol TEXT,"
                // 販売終了フラグ
                + "end_of_sales_flag INTEGER NOT NULL DEFAULT "
                + SalesFlag.DURING_DELIVERY.getValue() + ","
                // アーカイブ状態
                + "archive_status INTEGER NOT NULL DEFAULT "
                + ArchiveStatus.NOARCHIVE.getValue() + ","
                // 新刊かどうか
                + "is_new INTEGER NOT NULL DEFAULT "
                + NewBookState.NOT_NEW.getValue() + ","
                // 作品・巻の公開終了日時
                + "end_time TEXT,"
                // 巻一覧取得時の作品・巻の期間有効状態
                + "is_sale INTEGER NOT NULL DEFAULT "
                + SaleState.NOT_SALE.getValue() + ","
                // 作品第一巻の購入有効期限日
                + "sale_end_time TEXT NOT NULL DEFAULT '',"
                // 当該作品に対する最終参照データ
                + "last_read_unixtime TEXT NOT NULL DEFAULT ''"
                + ")";

    /**
     * book_contents_newテーブル作成SQL取得.
     *
     * @return book_contents_newテーブル作成SQL
     */
    public final String getCreateBookContentsNewSql() {
        // book_contents_new repeats the first 33 column definitions of book_contents in the same
        // order, with the same constraints and defaults, ending at last_read_unixtime. It lacks
        // the seven columns for the free volume, pre-ordering, reservation and published date, so
        // any statement that copies rows between the two tables by position can only cover those
        // 33 columns.
        return createBookContentsNewSql;
    }

    /**
     * book_contentsからbook_download_statusにINSERTするSQL.
     */
    public static final String insertDownloadStatusSql =
        "INSERT INTO book_download_status ("
            + "content_id, "
            + "download_status, "
            + "download_error_code) "
            + " SELECT content_id, "
            + "download_status, "
            + "download_error_code"
            + " FROM book_contents"
            + " WHERE download_status <> "
            + DownloadStatus.NO_DOWNLOAD.getValue();

    /**
     * book_contentsからbook_download_statusのINSERT文のSQL取得.
     *
     * @return book_contentsからbook_download_statusのINSERT文のSQL
     */
    public final String getInsertDownloadStatusSql() {
        // Copies content_id, download_status and download_error_code for each book_contents row
        // whose download_status differs from the NO_DOWNLOAD value. Because the filter uses <>,
        // rows whose download_status is NULL are skipped too, since in SQL a comparison with NULL
        // is never true.
        return insertDownloadStatusSql;
    }
}
