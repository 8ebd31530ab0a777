package unnamed;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 識別子クラス.
 */
@SuppressWarnings("HiddenField")
public final class UniqueId {

    // 親オブジェクト間識別子
    public final String typeName;
    public final String name;
    public final long id;

    /**
     * A process-wide counter, so ids start at 1 and are unique across all type names. It restarts
     * with the process.
     */
    public static final AtomicLong counter = new AtomicLong();

    /**
     * コンストラクタ.
     *
     * @param typeName 親オブジェクト型
     * @param name     識別子名
     * @param id       管理id
     */
    public UniqueId(final String typeName, final String name,
                    final long id) {
        // typeName must be non-null and non-empty; name may be null.
        Preconditions.checkNotNull(typeName, "typeName");
        Preconditions.checkArgument(!typeName.isEmpty(), "empty type");
        this.typeName = typeName;
        this.name = name;
        this.id = id;
    }

    /**
     * ユニークIDを生成する.
     *
     * @param serviceClazz 主サービスクラス
     * @param name         識別子名
     * @return ユニークID
     */
    public static UniqueId create(final Class<?> serviceClazz, final String name) {

        return create(typeNameOf(serviceClazz), name);
    }

    /**
     * ユニークIDを生成する.
     *
     * @param typeName 親オブジェクト型
     * @param name     識別子名
     * @return ユニークID
     */
    public static UniqueId create(final String typeName, final String name) {

        return new UniqueId(typeName, name, nextId());
    }

    /**
     * 型名を取得する.
     *
     * @param sclazz クラスインスタンス
     * @return 型名
     */
    public static String typeNameOf(final Class<?> sclazz) {
        final String s = Preconditions.checkNotNull(sclazz, "type").getSimpleName();
        if (!s.isEmpty()) {
            return s;
        } else { // for anonymous class
            return sclazz.getName().substring(sclazz.getPackage().getName().length() + 1);
        }
    }

    /**
     * 次のユニークIDを取得する.
     *
     * @return ID
     */
    public static long nextId() {
        return counter.incrementAndGet();
    }

    /**
     * IDを取得する.
     *
     * @return ID
     */
    public long getId() {
        return id;
    }

    /**
     * ユニークIDキー文字列を取得する.
     *
     * @return ユニークIDキー文字列
     */
    public String toKeyString() {
        // For example "SyncService<3>".
        return this.typeName + "<" + this.id + ">";
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(toKeyString());
        // With a name the result is, e.g., "SyncService<3>: (fetch)"; without one it is only the
        // key string.
        if (this.name != null) {
            builder.append(": (").append(this.name).append(')');
        }
        return builder.toString();
    }
}
