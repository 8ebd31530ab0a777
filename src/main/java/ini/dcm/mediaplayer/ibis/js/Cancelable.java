/*
 * Declares the single cancel() operation that V8HttpClient implements.
 */
package ini.dcm.mediaplayer.ibis.js;

/**
 * キャンセルインタフェース
 */

public interface Cancelable {
	public abstract void cancel();
}
