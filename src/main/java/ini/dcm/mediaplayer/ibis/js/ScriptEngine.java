/*
 * Contract for an engine that evaluates scripts, loads more into a scope, calls named functions
 * with typed results and disposes the scope. ScriptHandler drives it from its handler thread and
 * receives results through the two listeners.
 */
package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.BaseNativePlugin.ScriptInfo;

import java.util.List;

/**
 * JavaScriptEngineインタフェース
 */
 
public interface ScriptEngine
{
	
	/**
	 * When this returns false, ScriptHandler re-posts the session open after 50 ms.
	 */
	public boolean evaluate(EvaluationListener evL, ErrorListener errL) throws PluginException;

	void loadScripts(Object targetScope, List scripts);

	void dispose(Object scope);

	public void invokeVoid(Object scope,String functionName, Object[] args);
	public int invokeInt(Object scope, String functionName, Object[] args);
	public long invokeLong(Object scope, String functionName, Object[] args);
	public String invokeString(Object scope, String functionName, Object[] args);
	
	public interface EvaluationListener
	{
		void onScriptEvaluationSuccess(ScriptInfo info);

		void onScriptEvaluationFailure(ScriptInfo info, Exception e);
	}

	public interface ErrorListener
	{
		void onAsynchronousError(Exception e);
	}

}
