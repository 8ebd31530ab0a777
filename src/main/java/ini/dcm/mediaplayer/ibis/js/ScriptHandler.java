/*
 * Runs script work for one session on the handler's own thread while caller threads block until
 * each step finishes. openSession, updateScripts, closeSession and the call*Method methods post a
 * message and wait on replyLock. handleMessage does the work on the looper thread, stores the
 * result or error in shared fields, then notifies the waiting caller. asyncLock lets only one
 * caller round trip run at a time. Calls that arrive while an open is still being retried are
 * re-posted every 50 ms. Engine evaluation results and errors are forwarded to the SessionListener
 * through a separate callback Handler.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;
import ini.dcm.mediaplayer.plugin.BaseNativePlugin.ScriptInfo;

import java.util.List;

/**
 * スクリプト実行用のHandler
 */

public class ScriptHandler extends Handler {
	private static final String TAG_NAME = "Ibis.ScriptHandler";
	// メッセージ名(整数値)
	private static final int OPEN_SESSION = 1;
	/**
	 * These codes must match the literal numbers passed to obtainMessage and sendEmptyMessage
	 * below: 1 opens, 3 closes, 4 updates scripts, 5 calls a function.
	 */
	private static final int CLOSE_SESSION = 3;
	private static final int UPDATE_SCRIPTS = 4;
	private static final int CALL_METHOD_AND_REPLY = 5;
	/**
	 * Callers wait on this lock and the handler thread notifies it once a message is done, so
	 * result, callError and pendingError are handed over under it.
	 */
	private final Object replyLock;
	/**
	 * Held by a caller for the whole request and reply, so a second caller cannot reset result or
	 * callError before the first one reads them.
	 */
	private final Object asyncLock;
	private PluginException callError;
	private ScriptEngine engine;
	/**
	 * Error from the last open, update or close. openSession and updateScripts rethrow it, and
	 * calls deferred during an open report it.
	 */
	private PluginException pendingError;
	/**
	 * Set by openSession and cleared on the handler thread once evaluation returns true. It is
	 * volatile because the caller writes it and the handler thread reads it.
	 */
	private volatile boolean sessionOpening;
	private boolean sessionOpen;
	private SessionListener listener;
	private final Context context;
	private Handler callbackHandler;
	private Object scope;
	private Object result;
	private boolean timingEnabled;
	
	
	
	public ScriptHandler(Looper looper, Context context) {//コンストラクタ
		super(looper);
		this.timingEnabled = false;
		this.pendingError = null;
		this.scope = null;
		this.asyncLock = new Object();
		this.replyLock = new Object();
		this.callError = null;
		this.context = context;
		this.sessionOpen = false;
	}
	
	/**
	 * 宣言されていない検査例外をそのまま投げる
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The unchecked cast lets a checked PluginException leave openSession and updateScripts,
		// which declare no throws clause. The RuntimeException return type only lets call sites
		// write throw sneakyThrow(...), so the compiler treats the branch as ending there.
		throw (T) throwable;
	}
	
	/**
	 * セッションを開く
	 * 
	 * @param scripts スクリプトリスト
	 * @param sessionListener　セッションリスナー
	 * @param handler 
	 * @param data 外部から渡されたデータ
	 * @param config　コンフィグ情報
	 * @param verify
	 * @throws PluginException
	 */
	public void openSession(List scripts, SessionListener sessionListener, Handler handler, NativePlugin.SharedData data, NativePlugin.Configuration config, PluginMethodInvocation verify) {
		MediaLog.info(TAG_NAME, "openSession");
		synchronized (this.asyncLock) {
			this.sessionOpening = true;
			synchronized (this.replyLock) {
				// wait releases replyLock, so the handler thread can enter it and notify. The
				// caller wakes after the first open attempt even when that attempt only queued a
				// retry, so sessionOpening may still be true on return.
				obtainMessage(1, new Object[] { scripts, sessionListener, handler, data, config, verify }).sendToTarget();
				try {
					this.replyLock.wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				// initSession clears pendingError on the handler thread before building the
				// engine, so a value found here came from this open.
				if (this.pendingError != null) {
					throw sneakyThrow(this.pendingError);
				}
				this.sessionOpen =true;
			} 
		} 
	} 
	
	/**
	 * セッションを閉じる
	 */
	public void closeSession() {
		// With no open session, nothing is sent and nothing waits. An error from releaseEngine is
		// recorded in pendingError, and this method returns normally.
		if(this.sessionOpen) {
			synchronized (this.asyncLock) {
				synchronized (this.replyLock) {
					sendEmptyMessage(3);
					try {
						this.replyLock.wait();
					} catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
				} 
			}
		}
		this.sessionOpen = false;
	}
	
	/**
	 * メソッドコールの開始
	 * 
	 * @param methodName メソッド名
	 * @param resultType 返却結果の型
	 * @param methodArgs 引数
	 * @return 返却結果
	 * @throws PluginException
	 */
	private Object callMethodSync2(String methodName, Class resultType, Object[] methodArgs) throws PluginException {
		long startTimes = SystemClock.elapsedRealtime();
		// Clears result and callError, posts message 5, and blocks until the handler fills one of
		// them. callError is rethrown as it is, and an interrupted wait becomes a PluginException.
		synchronized (this.asyncLock) {
			synchronized (this.replyLock) {
				this.result = null;
				this.callError = null;
				MediaLog.info(TAG_NAME, "callMethodSync(request): " + resultType.getSimpleName() + " " + methodName);
				obtainMessage(5, new MethodCall(methodName, methodArgs, resultType)).sendToTarget();
				try {
					this.replyLock.wait();
					if (this.callError != null) {
						MediaLog.info(TAG_NAME, "callStringMethodSync(exception): " + methodName + ": " + this.callError.toString());
						throw this.callError;
					}
					MediaLog.info(TAG_NAME, "callStringMethodSync(result): " + methodName + ": " + this.result);
					return this.result;
				} catch (InterruptedException ie) {
					throw new PluginException("command has been interrupted", ie);
				} finally {
					if (this.timingEnabled) {
						MediaLog.debug(TAG_NAME, "function [" + methodName + "] execution time: " + (SystemClock.elapsedRealtime() - startTimes) + "ms");
					}
				} 
			} 
		} 
	}
	
	/**
	 * 文字列をリターンするメソッドを呼び出す
	 * 
	 * @param methodName メソッド名　
	 * @param methodArgs 引数
	 * @return 返却される結果
	 * @throws PluginException 
	 */
	public String callStringMethod(String methodName, Object... methodArgs) throws PluginException {
		return (String) callMethodSync2(methodName, String.class, methodArgs);
	}
	
	/**
	 * 整数値をリターンするメソッドを呼び出す
	 * 
	 * @param methodName
	 * @param methodArgs
	 * @return
	 * @throws PluginException
	 */
	public int callIntMethod(String methodName, Object... methodArgs) throws PluginException {
		return ((Integer) callMethodSync2(methodName, Integer.class, methodArgs)).intValue();
	}
	
	/**
	 * リターン値を返さないメソッドを呼び出す
	 * 
	 * @param methodName　メソッド名
	 * @param methodArgs　引数
	 * @throws PluginException
	 */
	public void callVoidMethod(String methodName, Object... methodArgs) throws PluginException {
		// Void.class makes dispatchCall use invokeVoid and return null.
		callMethodSync2(methodName, Void.class, methodArgs);
	}
	
	/**
	 * スクリプトを更新する
	 * 
	 * @param scripts スクリプトリスト
	 * @throws PluginException
	 */
	public void updateScripts(List scripts) {
		synchronized (this.asyncLock) {
			synchronized (this.replyLock) {
				// Cleared before posting so that an error left from an earlier open or update is
				// not rethrown for this update.
				this.pendingError = null;
				obtainMessage(4, scripts).sendToTarget();
				try {
					this.replyLock.wait();
				} catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
				if (this.pendingError != null) {
					throw sneakyThrow(this.pendingError);
				}
			} 
		}
	}
	
	/**
	 * セッションを初期化する
	 * 
	 * @param scripts スクリプトリスト
	 * @param sessionListener コールバック等を行う
	 * @param handler
	 * @param data
	 * @param config
	 * @param verify
	 * @return
	 * @throws PluginException
	 */
	private boolean initSession(List scripts, SessionListener sessionListener, Handler handler, NativePlugin.SharedData data, NativePlugin.Configuration config, PluginMethodInvocation verify)throws PluginException {
		// Runs on the handler thread. The listener and handler are stored before evaluation so
		// that evaluation callbacks can reach them. Any previous engine is disposed before the new
		// V8Session replaces it.
		this.listener = sessionListener;
		this.callbackHandler = handler;
		if (this.engine != null) {
			this.engine.dispose(this.scope);
		}
		this.pendingError = null;
		
		this.engine = new V8Session(this.context, scripts, data, config, verify);
		// The boolean decides OPEN_SESSION's next step: true ends the opening phase, and false
		// queues a retry.
		return this.engine.evaluate(this.evaluationListener, this.errorListener);
	}
	
	/**
	 * スクリプトを読み込む
	 * 
	 * @param scripts　スクリプトリスト
	 */
	private void loadScriptsInternal(List scripts) throws PluginException {
		// engine is null before the first open and after CLOSE_SESSION, so this needs a session
		// opened earlier.
		engine.loadScripts(this.scope, scripts);
	}
	
	/**
	 * メソッドをコールする
	 * 
	 * @param msg メッセージ
	 * @return Object 返却される結果
	 */
	private Object dispatchCall(Message msg) throws PluginException {
		// Maps the requested result class to the matching invoke. Integer and Long are boxed,
		// while Void or any other class runs invokeVoid and yields null. Example: callIntMethod
		// sends Integer.class, so invokeInt runs and its int is boxed.
		MethodCall call = (MethodCall) msg.obj;
		Class resultType = MethodCall.getResultType(call);
		if (String.class.equals(resultType)) {
			return this.engine.invokeString(scope, MethodCall.getMethodName(call), MethodCall.getArguments(call));
		}
		if (Integer.class.equals(resultType)) {
			return Integer.valueOf(this.engine.invokeInt(scope, MethodCall.getMethodName(call), MethodCall.getArguments(call)));
		}
		if (Long.class.equals(resultType)) {
			return Long.valueOf(this.engine.invokeLong(scope, MethodCall.getMethodName(call), MethodCall.getArguments(call)));
		}
		if (Void.class.equals(resultType)) {
			this.engine.invokeVoid(scope, MethodCall.getMethodName(call), MethodCall.getArguments(call));
			return null;
		}
		this.engine.invokeVoid(scope, MethodCall.getMethodName(call), MethodCall.getArguments(call));
		return null;
	}
	
	/**
	 * セッションを解放する
	 */
	private void releaseEngine() throws PluginException {
		// Needs a non-null engine. closeSession only posts CLOSE_SESSION while sessionOpen is
		// true.
		this.engine.dispose(this.scope);
		this.engine = null;
	}
	
	/**
	 * メッセージハンドラ
	 * 
	 * @param msg メッセージ
	 */
	public void handleMessage(Message msg) {
		Object reEnqueue;
		int i = msg.what;
		switch (i) {
		case CALL_METHOD_AND_REPLY:
			MediaLog.debug(TAG_NAME, "CALL_METHOD_AND_REPLY");
			// While an open is still retrying, no call is run. An open failure is returned to the
			// caller as callError; otherwise the message is copied and re-posted after 50 ms. The
			// copy is needed because the Looper recycles msg after this method returns.
			if (this.sessionOpening) {
				// When the open failed, the caller is woken with the open error as callError.
				if (this.pendingError != null) {
					synchronized (this.replyLock) {
						this.callError = this.pendingError;
						this.replyLock.notifyAll();
					}
					return;
				}
				reEnqueue = Message.obtain();
				((Message) reEnqueue).copyFrom(msg);
				sendMessageDelayed((Message) reEnqueue, 50);
				return;
			}
			// notifyAll runs in finally, so the waiting caller is released on success and on
			// failure. FunctionNotDefinedException is returned without being logged.
			synchronized (this.replyLock) {
				try {
					this.result = dispatchCall(msg);
				} catch (PluginException e) {
					if (!(e instanceof FunctionNotDefinedException)) {
						MediaLog.error(TAG_NAME, "caught an exception: " + e);
					}
					this.callError = e;
				} finally {
					this.replyLock.notifyAll();
				}
			}
			break;
		case OPEN_SESSION: {
			MediaLog.debug(TAG_NAME, "OPEN_SESSION:");
			try {
				Object[] args = (Object[]) msg.obj;
				// A retry copies the same arguments and sets arg1 to 1, so only the first attempt,
				// where arg1 is 0, wakes openSession.
				if (initSession((List) args[0], (SessionListener) args[1], (Handler) args[2],
						(NativePlugin.SharedData) args[3], (NativePlugin.Configuration) args[4], (PluginMethodInvocation) args[5])) {
					this.sessionOpening = false;
				} else {
					reEnqueue = Message.obtain();
					((Message) reEnqueue).copyFrom(msg);
					((Message) reEnqueue).arg1 = 1;
					sendMessageDelayed((Message) reEnqueue, 50);
				}
			} catch (PluginException e2) {
				// Kept for openSession to rethrow and for calls deferred during opening to report.
				this.pendingError = e2;
			}
			// Notified after the first attempt only, including when it queued a retry.
			if (msg.arg1 == 0) {
				synchronized (this.replyLock) {
					this.replyLock.notifyAll();
				}
			}
			break;
		}
		case CLOSE_SESSION: {
			MediaLog.debug(TAG_NAME, "CLOSE_SESSION");
			synchronized (this.replyLock) {
				try {
					releaseEngine();
				} catch (PluginException e3) {
					this.pendingError = e3;
				}
				// Notified whether or not releaseEngine failed, so closeSession never stays
				// blocked on an engine error.
				this.replyLock.notifyAll();
			}
			break;
		}
		case UPDATE_SCRIPTS: {
			MediaLog.debug(TAG_NAME, "UPDATE_SCRIPTS");
			synchronized (this.replyLock) {
				try {
					loadScriptsInternal((List) msg.obj);
				} catch (PluginException e4) {
					this.pendingError = e4;
				} finally {
					this.replyLock.notifyAll();
				}
			}
			break;
		}
		default:
		}
	}

	/**
	 * Immutable request carried in msg.obj from callMethodSync2 to dispatchCall, read through the
	 * static accessors.
	 */
	public static class MethodCall {
		private final String methodName;
		private final Object[] arguments;
		private final Class resultType;

		public MethodCall(String mName, Object[] args, Class rType) {
			this.methodName = mName;
			this.arguments = args;
			this.resultType = rType;
		}

		public static Class getResultType(MethodCall call) {
			return call.resultType;
		}

		public static String getMethodName(MethodCall call) {
			return call.methodName;
		}

		public static Object[] getArguments(MethodCall call) {
			return call.arguments;
		}
	}
	
	/**
	 * 評価リスナー
	 */
	final private ScriptEngine.EvaluationListener evaluationListener = new ScriptEngine.EvaluationListener() {

		// Evaluation results are re-posted to callbackHandler, so SessionListener runs on that
		// handler's thread. With no handler or no listener, the result is dropped.
		@Override
	    public void onScriptEvaluationFailure(final ScriptInfo info, final Exception exception) {
	        if (callbackHandler != null && listener != null) {
	            callbackHandler.post(new Runnable() {
	                @Override
					public void run() {
	                    listener.onScriptEvaluationFailure(info, exception);
	                }
	            });
	        }
	    }

		@Override
	    public void onScriptEvaluationSuccess(final ScriptInfo info) {
	        if (callbackHandler != null && listener != null) {
	            callbackHandler.post(new Runnable() {
	                @Override
					public void run() {
	                    listener.onScriptEvaluationSuccess(info);
	                }
	            });
	        }
	    }
	};
	
	/**
	 * エラーリスナー(非同期)
	 */
	private ScriptEngine.ErrorListener errorListener = new ScriptEngine.ErrorListener() {
		
		// An exception that is not a PluginException is wrapped in one before it reaches
		// SessionListener. Like the evaluation callbacks, it is delivered through callbackHandler
		// and dropped when either field is null.
		@Override
		public void onAsynchronousError(final Exception exception) {
			MediaLog.info(TAG_NAME, "=== onAsynchronousError");
	        if (callbackHandler != null && listener != null) {
	            callbackHandler.post(new Runnable() {
	                @Override
					public void run() {
	                	listener.onAsynchronousExecutionError(exception instanceof PluginException ? (PluginException) exception
								: new PluginException("Error in async callback", exception));
	                }
	            });
	        }
		}
	};
	 
	/**
	　* セッション開始についてのリスナー
	 */
	public interface SessionListener
	{
		/**
		 * Each method runs on the Handler that was passed to openSession.
		 */
		public void onAsynchronousExecutionError(PluginException exception);

		public void onScriptEvaluationFailure(ScriptInfo info, Exception exception);

		public void onScriptEvaluationSuccess(ScriptInfo info);
	}

}
