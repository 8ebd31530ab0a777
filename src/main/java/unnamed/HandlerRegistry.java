/*
 * Keeps type and handler pairs in registration order and returns the handler for the first
 * registered type that the queried class can be assigned to. Both methods are synchronized on the
 * registry, so registration and lookup do not interleave.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * オブジェクトハンドラレジストリ
 */
public class HandlerRegistry {
    
    //オブジェクトハンドラエントリ
    public static final class HandlerEntry {
        public final Class type;
        public final ObjectHandler handler;

        public HandlerEntry(final Class type, final ObjectHandler handler) {
            this.type = type;
            this.handler = handler;
        }

        public boolean matchesType(final Class objectType) {
            // Matches subclasses too. An entry for Object matches every class.
            return this.type.isAssignableFrom(objectType);
        }
    }
	
	public final List handlers = new ArrayList();

	/**
	 * 指定したタイプハンドラを登録する
	 * @param type タイプ
	 * @param handler ハンドラ
	 */
	public synchronized void register(final Class type, final ObjectHandler handler) {

		final HandlerEntry entry = new HandlerEntry(type, handler);
		this.handlers.add(entry);
	}

	/**
	 * 指定したタイプのハンドラを探す
	 * @param type タイプ
	 * @return 見つからない場合はnull
	 */
	public synchronized ObjectHandler findHandler(final Class type) {
		
		final int size = this.handlers.size();
		
		for (int i = 0; i < size; i++) {
			
			final HandlerEntry entry = (HandlerEntry) this.handlers.get(i);
			
			// The first match wins, even over a more specific later entry. If Object is registered
			// before String, a lookup for String returns the Object handler.
			if (entry.matchesType(type)) {
				return entry.handler;
			}
		}
		
		return null;
	}
}
