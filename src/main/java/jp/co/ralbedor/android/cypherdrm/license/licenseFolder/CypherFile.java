package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

import jp.co.ralbedor.android.cypherdrm.license.model.Content;
import jp.co.ralbedor.android.cypherdrm.license.model.CypherCore;
import jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel;
import jp.co.ralbedor.android.cypherdrm.license.model.CypherHeader;
import jp.co.ralbedor.android.cypherdrm.license.model.License;
import jp.co.ralbedor.android.cypherdrm.license.model.Policy;
import jp.co.ralbedor.android.cypherdrm.license.model.Service;
import jp.co.ralbedor.android.cypherdrm.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.cypherdrm.license.model.device.AppDefinedDevice;

import lombok.SneakyThrows;
import auth.error.AuthException;
import unnamed.FileType;
import unnamed.ErrorMessages;
import unnamed.ServiceIdProvider;
import unnamed.DrmLog;

//	暗号化対象ファイル
public class	CypherFile {

	//	デフォルトフォーマットバージョン
	private	final int	DEFAULT_FORMAT_VERSION	= 256;

	// 回復不能な鍵エラー
	private final int AR_UNRECOVERABLE_KEY = 20100;

	// ファイルタイプ
	private	FileType		type;
	
	// データソース
	private	CypherDataModel		dataSource;
	
	// コア
	private	CypherCore			core;
	
	// ヘッダ
	private	CypherHeader		header;
	
	//	データソース設定
	//	引数	dataSource	in	設定するモデル
	//	戻り値	なし
	public void	setDataSource( CypherDataModel dataSource ) 
	{
		this.dataSource	= dataSource;
	}
	
	/** JNIに読み込ませる由 **/
	private	native	int		readFileJni(int type, byte[] binary, String serviceId);
	/**
	 * This reads this.dataSource.getServiceId(), so a model must be set first through
	 * setDataSource(model) or getDataSource(). Otherwise this throws NullPointerException.
	 */
	public	void	setDataSource( byte[] binary ) throws AuthException
	{
		//	セットされた binary から dataSource へ設定
		String		ServiceId = ServiceIdProvider.getInstance().resolveServiceId(this.dataSource.getServiceId());
		// Native code gets the FileType ordinal, so FileType order matters. Only
		// AR_UNRECOVERABLE_KEY raises here, and any other nonzero result returns normally.
		int ret = readFileJni(type.ordinal(), binary, ServiceId);
		// 暗号エラー発生
		if(ret != 0) {
			// 回復不能な鍵エラー
			if(ret == AR_UNRECOVERABLE_KEY){
				throw new AuthException(1500, ErrorMessages.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
			}
		}
	}
	
	//	コンストラクター
	//	引数	type	in	ファイルタイプ
	//	戻り値	なし
	public	CypherFile( FileType type ) {
		
		this.type		= type;
		dataSource	= null;
		core			= new CypherCore();
		header		= new CypherHeader();
	}
	
	//	コア取得
	//	引数	なし
	//	戻り値	!= NULL	：コア（ファイルフォーマットバージョンなど）
	private	CypherCore	getCore() {
		
		return core;
	}
	
	//	ヘッダ取得
	//	引数	なし
	//	戻り値	!= NULL	：ヘッダ
	private	CypherHeader	getHeader() {
		
		return header;
	}
	
	//	ファイルオープン
	//	引数	なし
	//	戻り値	true	：ファイルオープン成功
	//			false	：ファイルオープン失敗
	@SneakyThrows
	public	boolean	readFile()
	{
		// With no model set, this reports false instead of throwing.
		if( dataSource == null ) {
			
			//	データソースがセットされていない
			return false;
		}
		
		byte[]		binary;
		
		//	FileManager から読み込み
		binary	= FileManager.getInstance().readFileAt( 
				dataSource.getFileName(),
				dataSource.getServiceId(),
				dataSource.getContentId(),
				type );
		
		if( binary == null ) {
			
			//	データが無かった
			DrmLog.debugWithTag( "File Not Found", String.format( "FileName : %s", dataSource.getFileName() ) );
			return false;
		}

		// FileManager received the raw service id, while the native reader gets the resolved one.
		String	ServiceId = ServiceIdProvider.getInstance().resolveServiceId(dataSource.getServiceId());
		int ret = readFileJni(type.ordinal(), binary, ServiceId);
		
		if( ret != 0 ) {
			DrmLog.debugWithTag( "File Open Error", String.format( "FileName : %s", dataSource.getFileName() ) );	
			
			// 回復不能な鍵エラー
			if(ret == AR_UNRECOVERABLE_KEY){
				// @SneakyThrows lets this checked AuthException escape although readFile declares
				// none.
				throw new AuthException(1500, ErrorMessages.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
			}
			return false;
		}

		return true;
	}
	
	//	ファイルセーブ
	//	引数	なし
	//	戻り値	true	：ファイルセーブ成功
	//			false	：ファイルセーブ失敗
	public	boolean	saveFile() throws AuthException{

		if( dataSource == null ) {
			return false;
		}

		// This one-element array is an out parameter that native code fills. binary[0] is what
		// gets written.
		byte[][] binary = new byte[1][];
		String	ServiceId = ServiceIdProvider.getInstance().resolveServiceId(dataSource.getServiceId());
		int ret = createSaveFileJni(type.ordinal(), ServiceId, binary);
		if( ret != 0 ) {
			// ファイルのセーブに失敗
			
			// 回復不能な鍵エラー
			if(ret == AR_UNRECOVERABLE_KEY){
				throw new AuthException(1500, ErrorMessages.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
			}
			
			// Every nonzero result throws. 20100 maps to code 1500, and any other value is passed
			// on as the code.
			throw new AuthException(ret, ErrorMessages.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
		}
		
		FileManager	fileManager	= FileManager.getInstance();
		
		//	セーブ実行
		boolean policyFlag	= false;
		// Only license files carry a policy flag. The cast assumes dataSource is a License
		// whenever type is LICENSE_FILE.
		if( type.equals( FileType.LICENSE_FILE ) ) {
			//	Policy から policy フラグを取得する
			final Policy p	= ((License)dataSource).getPolicy();
			policyFlag		= p.getPolicyFlag().isEnabled();
		}
		
		return fileManager.writeFile(
				dataSource.getFileName(),
				binary[0],
				dataSource.getServiceId(),
				dataSource.getContentId(),
				type,
				policyFlag );
	}
	
	
	//	セーブ用バイナリ作成
	//	引数	type		in	ファイルタイプ
	//			ServiceId	in	サービスID
	//			binary		out	作成したバイナリ
	//	戻り値	0	：成功
	//			!= 0	：エラーコード
	private	native	int		createSaveFileJni(int type, String ServiceId, byte[][] binary);	
	
	//	コピーファイル
	//	引数	destPath	in	コピー先
	//	戻り値	なし
	public	void	copyFile( String destPath	) {
		
		// copyFile, deleteFile and isExist use dataSource without a null check, so a model must be
		// set first.
		FileManager	fileManager	= FileManager.getInstance();
		fileManager.copyFileWithLock( 
				dataSource.getFileName(),
				destPath,
				dataSource.getServiceId(),
				dataSource.getContentId(),
				type );
	}
	
	//	ファイル削除
	//	引数	なし
	//	戻り値	削除結果
	public	boolean	deleteFile() {
		
		FileManager	fileManager	= FileManager.getInstance();
		
		return fileManager.deleteFileOfType( 
				dataSource.getFileName(),
				dataSource.getServiceId(),
				dataSource.getContentId(),
				type );
	}
	
	//	存在チェック
	//	引数	なし
	//	戻り値	true	：存在する
	//			false	：存在しない
	public	boolean	isExist() {
		
		FileManager	fileManager	= FileManager.getInstance();
		return fileManager.checkFileExistsLocked( 
				dataSource.getFileName(),
				dataSource.getServiceId(),
				dataSource.getContentId(),
				type );
	}

	//	データソース取得
	//	引数	なし
	//	戻り値	データソース
	public CypherDataModel getDataSource() {
		
		// The model is created lazily by file type and reused on later calls. An unlisted type
		// leaves it null and returns null.
		if (dataSource == null) {
			switch (type) {
				case CONTENT_FILE: {
					dataSource = new Content();
					break;
				}
				case LICENSE_FILE: {
					dataSource = new License();
					break;
				}
				case SERVICE_FILE: {
					dataSource = new Service();
					break;
				}
				case POLICY_FILE: {
					dataSource = new Policy();
					break;
				}
				case ANDROID_DEVICE_FILE: {
					dataSource = new AndroidDevice();
					break;
				}
				case APPDEFINED_DEVICE_FILE: {
					dataSource = new AppDefinedDevice();
					break;
				}
				default: {
					break;
				}

			}
		}
		return dataSource;
	}

	//	ファイルタイプを取得する
	//	引数	なし
	//	戻り値	ファイルタイプ
	public	FileType	getType() {
		
		return type;
	}
	
	
	//	新規作成
	//	引数	なし
	//	戻り値	なし
	public	void	setNewFile() {

		//	コアの情報をデフォルトにする
		core.setFormatVersion(DEFAULT_FORMAT_VERSION);
		// A new file starts with format version 256 and reservation 0.
		core.setReservation( 0 );
	}
}
