package jp.co.ralbedor.android.cypherdrm.capsule.pkg;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.FileHandle;
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;
import jp.co.ralbedor.android.cypherdrm.capsule.util.CapsuleErrorCode;

import unnamed.StorageFile;
import unnamed.DrmError;
import unnamed.LicenseCallback2;
import unnamed.DrmLog;

/**
 * Wraps one native capsule handle, where 0 means not open. Readers are cached by 1-based page
 * index, and a page counts as enabled only while its reader is in the map.
 */
public	class	PackageContent 
	implements ContentReader.PageChecker {
	
	//	capsule service information
	public	CapsuleServiceInfo	serviceInfo			= null;
	//	capsule content information
	public	CapsuleContent		content				= null;
	//	file handle
	public	FileHandle			fileHandle;
	//	storage file list
	public	ArrayList<StorageFile>	pages			= new ArrayList<StorageFile>();
	//	capsule handle
	public	long				handle				= 0;
	//	reader list
	public	HashMap<Integer, ContentReader>	readers	= new HashMap<Integer, ContentReader>();
	//	activity
	public	Activity			activity;
	// listener
	public	LicenseCallback2	listener;
	
	//	コンストラクター
	//	引数	fileHandle			in		ファイルハンドル
	public	PackageContent( 
			FileHandle		fileHandle ) {

		this.fileHandle	= fileHandle;
	}
	
	//	リスナーを設定する
	public	void	setListener( LicenseCallback2	listener ) {
		
		this.listener	= listener;
	}
	
	//	更新ページが使用可能か
	//	引数	pageIndex				in		更新ページ番号（１〜）
	//	戻り値	true		: 使用可能
	//			false		: 使用不可
	@Override
	public boolean isPageEnabled( int pageIndex ) {
		
		// Availability is simply map membership. Once closeReader or release removes an entry, the
		// matching ContentReader throws on its next call.
		return readers.containsKey(pageIndex);
	}

	//	ネイティブメソッド（カプセルのオープン）
	//	引数	buff					in		ファイルパス
	//			fileHandle				in		ファイルハンドル
	//	戻り値	!=0						: カプセルのハンドル
	//			==0						: オープンできなかった
	private	native	long	createPackage(	String			buff,
											FileHandle		fileHandle	);

	//	ネイティブメソッド（カプセルのクローズ）
	//	引数	handle					in		カプセルのハンドル
	//	戻り値	無し
	private	native	void	unloadPackage(	long			handle		);

	//	ネイティブメソッド（ストレージ解凍）
	//	引数	handle					in		カプセルのハンドル
	//	戻り値	==0						: 成功
	//			!=0						: エラーコード
	private	native	int		loadStrage(	long			handle		);

	///	get content package name
	private	native	String	getContentName(	long	handle	  );
	
	//	get file name
	private	native	String	getFileName(	long	handle	  );

	//	get cap file registed content data type
	private	native	String	getDataType(	long	handle	  );	
	
	//	ネイティブメソッド（カプセルのページ数取得）
	//	引数	handle					in		カプセルのハンドル
	//	戻り値	==0						: ページ無し
	//			> 0						: 更新ページ数
	private	native	int		getPageCount(	long 			handle		);
	
	//	ネイティブメソッド（カプセルの更新ページ名取得）
	//	引数	handle					in		カプセルのハンドル
	//			pageIndex				in		更新ページ番号
	//	戻り値	NULL					：取得失敗
	//			!= NULL					：ページ名
	private	native	String	getStorageFileName(	long 			handle,
												int				pageIndex	);
	
	//	ネイティブメソッド（カプセルの更新ページのデータリーダー作成）
	//	引数	handle					in		カプセルのハンドル
	//			pageIndex				in		更新ページ番号
	//			content_status			in		ステータス
	//			errCode					in/out	CapsuleErrorCode
	//	戻り値	handle					: データリーダーのハンドル
	private	native	long	getContentReader(long					handle,
											int					pageIndex,
											int					content_status,
											CapsuleErrorCode	errCode);

	//	ネイティブメソッド（カプセルの更新ページのデータリーダー破棄）
	//	引数	handle					in		カプセルのハンドル
	//			pageIndex				in		更新ページ番号
	//	戻り値	無し
	private	native	void	unloadContentReader(long		handle,
												int			pageIndex);
	
	//	デバイスセット
	//	引数	activity				in		デバイスコンテキスト
	//	戻り値	無し
	public	void	setActivity( Activity	activity ) {
		
		this.activity	= activity;
	}
	
	//	サービス情報設定
	//	引数	serviceInfo				in		サービス情報
	//	戻り値	無し
	public	void	setServiceInfo( CapsuleServiceInfo	serviceInfo ) {
		
		this.serviceInfo	= serviceInfo;
	}
	
	//	データリーダー作成
	//			pageIndex				in		ページインデックス（１〜）
	//	戻り値	NULL					失敗
	//			!= NULL					データリーダー
	public	synchronized	ContentReader openReader(
			final int pageIndex ) {
		
		//	カプセルのコンテンツが解凍できていなかったら、何もしない
		if( handle == 0 ) {
			return null;
		}
		
		//	ページインデックスの範囲をチェックする
		if( (pageIndex < 1)
		||	(pageIndex > getPageCount(handle)) ) {
			return null;
		}
		
		//	すでにあったら、使う
		if( readers.containsKey( pageIndex ) ) {
			return readers.get( pageIndex );
		}
		
		//	StorageFile
		final StorageFile	sf	= pages.get( pageIndex - 1 );
		
		//	決め打ちなので、ページインデックスで検索する
		final CapsuleErrorCode	errCode	= new CapsuleErrorCode();
		// This local handle shadows the field. this.handle is the capsule, and the local is the
		// new reader's handle.
		final long handle	= getContentReader( this.handle,
												sf.getIndex(),
												CypherDrmManager.getStatus(),
												errCode );
		
		//	エラーコードを見て正常な場合だけ
		if( errCode.getCode() != 0 ) {
			//	デバッグログ出力
			DrmLog.debugWithTag( "CapsuleJava", 
				"PackageContent#getContentReader return ERROR!!!![" + 
				errCode.getCode() + "]" );
			return null;
		}
		
		// Putting the reader into readers is what makes isPageEnabled true for it.
		final ContentReader reader	= new ContentReader( handle, pageIndex, this );
		readers.put(pageIndex, reader);
		return reader;
	}
	
	//	データリーダー破棄
	//			pageIndex				in		ページインデックス（１〜）
	//	戻り値	無し
	public	void	closeReader(
			int	pageIndex ) {
		
		if( handle == 0 ) {
			return;
		}
		
		if( (pageIndex < 1)
		||	(pageIndex > getPageCount(handle)) ) {
			return;
		}
		
		if( !readers.containsKey( pageIndex ) ) {
			return;
		}
		
		//	StorageFile
		final StorageFile	sf	= pages.get( pageIndex - 1 );
		// The native side is addressed by storage index, while the map is keyed by page index.
		unloadContentReader( handle, sf.getIndex() );
		readers.remove( pageIndex );
	}
	
	//	オープンする
	//	引数	なし
	//	戻り値	なし
	public	void	open()	{

		if( (fileHandle != null)
		&&	fileHandle.isValid() ) {
			
			// If fileHandle is null or invalid, handle keeps its previous value, which is 0 for a
			// fresh object and leads to the failure path.
			handle	= createPackage( fileHandle.getPath() , fileHandle );
		}
		//	open 失敗
		if( handle == 0 ) {
			
			//	リスナーに通知する
			if( listener != null ) {
				// Open failure goes to the listener as code 10001 with a null result. Without a
				// listener it is silent.
				final DrmError	err	= new DrmError( 10001,
						CapsuleErrorCode.getMessageString( 10001 ) );
				listener.onResult( err, null );
			}
			return;
		}

		//	ストレージ解凍
		int error	= loadStrage(handle);
		
		//	ストレージ解凍結果を確認
		if( error != 0 ) {
			
			//	解放しちゃう
			release();
			
			//	リスナーに通知する
			if( listener != null ) {
				// The capsule is already released here, so handle is 0 when onResult runs.
				final DrmError	err	= new DrmError( error,
						CapsuleErrorCode.getMessageString( error ) );
				listener.onResult( err, null );
			}
			return;
		}
			
		//	ストレージファイルの情報を取得して設定する＿
		int	pages	= getPageCount(handle);
		// Native storage indexes run from 0 to count-1, while reader page indexes run from 1 to
		// count.
		for( int index = 0; index < pages; index++ ) {
			final String	pageName	= getStorageFileName(handle,index);
			this.pages.add( new StorageFile( pageName, index ) );
		}
		// Sorting fixes page order independently of native order, and each StorageFile keeps its
		// native index.
		Collections.sort( this.pages );
		
		//	コンテントの初期化
		content	= new CapsuleContent( handle );
		
		//	サービス情報を設定する
		content.setServiceInfo(serviceInfo);
		
		//	アクティビティを設定する＿
		content.setActivity(activity);
		
		//	リスナーを設定する
		content.setCallback(listener);
	
		//	ライセンス処理を起動する
		content.open();
	}
	
	//	ファイナライザ
	//	引数	なし
	//	戻り値	なし
	@Override
	public void finalize() throws Throwable {
		
		try {
			
			super.finalize();
		}
		finally {
			
			//	リーダ破棄
			for( int index = 1; index <= pages.size(); index++ ) {
				closeReader(index);
			}
			
			// release() returns at once when handle is 0, so finalizing after an explicit release
			// does nothing more.
			release();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * ファイルのライセンス付与検証を行う。
	 *
	 * @return 検証結果。“true” は検証合格。
	 */
	public boolean validate() {

		// The capsule handle opened here stays in this.handle after validate returns. release()
		// closes it.
		if( (this.fileHandle != null ) && this.fileHandle.isValid()) {
			this.handle	= createPackage(this.fileHandle.getPath(), this.fileHandle);
		}
		//	open 失敗
		if( this.handle == 0 ) {
			return false;
		}
		//	ストレージ解凍
		int error	= loadStrage(this.handle);
		//	ストレージ解凍結果を確認
		if( error != 0 ) {
			return false;
		}
		//	コンテントの初期化
		final CapsuleContent content = new CapsuleContent(this.handle);
		//	ライセンス検証
		boolean result = content.isAvailable();
		// コンテントの廃棄
		content.release();

		return result;
	}

	//	カプセルリソースの開放
	//	引数	なし
	//	戻り値	なし
	public	void	release() {

		// This guard lets release be called repeatedly.
		if( handle == 0 ) {
			return;
		}

		//	コンテントを破棄する
		if( content != null ) {
			// The content is built on this handle, so it is destroyed before the capsule is
			// unloaded.
			content.release();
		}

		//	カプセルをクローズ
		unloadPackage(handle);
		// handle is reset before readers are cleared. Afterwards every existing ContentReader
		// fails checkEnabled.
		handle	= 0;

		//	リーダ破棄
		readers.clear();
	}
}
