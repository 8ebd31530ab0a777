package jp.co.ralbedor.android.cypherdrm.crypto;

//
// 暗号処理ＪＮＩクラス
//
public class CryptoJni {
    //
    // 暗号方式
    //
    public enum Algorithm{
        /**
         * Native code receives ordinal(), so reordering or inserting constants changes the
         * algorithm it sees. For example, eAES256 is passed as 1.
         */
        eAES128,
        eAES256,
        eSHA256,
        eCRC32,
        eSHA1,
        eSHA224
    };
    //
    // 暗号モード
    //
    public enum CipherMode{
        /**
         * These are also passed by ordinal. nothing is 0 and eAES_CBC is 1, so the order must
         * match the native side.
         */
        nothing,
        eAES_CBC,
        eAES_CBC_CTS,
        eAES_CBC_PKCS7,
        eAES_CFB,
        eAES_ECB
    };
    //
    // アプリ公開鍵で暗号化
    // 引数     publicKey               公開鍵
    //          substance               暗号化対象
    // 戻り値   暗号化後
    //
    public byte[] encryptRsaPublic(String publicKey, byte[] substance)
    {
        return encryptoRSAPublicV2Jni( publicKey, substance );
    }
    private	native byte[] encryptoRSAPublicV2Jni( String publicKey, byte[] substance );

    //
    // 乱数発生
    // 引数     byteSize                生成するバイトサイズ
    // 戻り値   乱数
    //
    public byte[] createRandomBytes(int byteSize)
    {
        return createRandomByteJni( byteSize );
    }
    private	native byte[] createRandomByteJni( int byteSize );

    //
    // 乱数発生
    // 引数     byteSize                生成するバイトサイズ
    // 戻り値   乱数
    //
    public byte[] createCRandomBytes(int byteSize)
    {
        return createCRandomByteJni( byteSize );
    }
    private	native byte[] createCRandomByteJni( int byteSize );

    private	native void createCRandomDammyJni(  int dataSize, int max );

    //
    // 暗号化
    // 引数     algorithm				暗号化方式
    //			modeId					暗号モード
    //			key						暗号化キー
    //			iv						I.V.
    //			substance				暗号化対象
    // 戻り値   暗号化後
    //
    public byte[] encryptData(Algorithm algorithm, CipherMode modeId, byte[] key, byte[] iv, byte[] substance )
    {
        // A null algorithm or mode throws NullPointerException at ordinal() before any native
        // call.
        return encryptoDataJni( algorithm.ordinal(), modeId.ordinal(), key, iv, substance );
    }
    private	native byte[] encryptoDataJni( int algorithm, int modeId, byte[] key, byte[] iv, byte[] substance );

    private	native byte[] decryptoDataJni( int algorithm, int modeId, byte[] key, byte[] iv, byte[] substance, int flag );

    //
    // 問い合わせＸＭＬの暗号化
    // 引数     responceXMLPath		    XMLファイルパス
    //          symetricKey             共通鍵
    //          ivPara                  I.V.
    //          cypherData              暗号化後のデータ
    // 戻り値   暗号化成功：true
    //          暗号化失敗：false
    //
    public boolean encryptRequestXml(String responceXMLPath, byte[] symetricKey, byte[] ivPara, String[] cypherData)
    {
        // Only a native result of exactly 1 counts as success. The output is returned through the
        // cypherData array.
        return ((encryptoRequestXMLJni( responceXMLPath, symetricKey, ivPara, cypherData )) == 1 ? true : false );
    }
    private	native int encryptoRequestXMLJni( String responceXMLPath, byte[] symetricKey, byte[] ivPara, String[] cypherData );

    //
    // XMLの復号化
    // 引数     inputXML				応答ＸＭＬ
    //			symetricKey				共通鍵
    //			ivPara					I.V.
    //			cypherData				結果格納先
    // 戻り値   復号化成功：true
    //          復号化失敗：false
    //
    public boolean decryptResponseXml(String inputXML, byte[] symetricKey, byte[] ivPara, String[] cypherData)
    {
        // As with encryption, only 1 is success and the result is written into cypherData.
        return ((decryptoResponseXMLJni( inputXML, symetricKey, ivPara, cypherData )) == 1 ? true : false );
    }
    private	native int decryptoResponseXMLJni( String inputXML, byte[] symetricKey, byte[] ivPara, String[] cypherData );

    //
    // Start：RSA 暗号／復号処理
    //
    private	native byte[]	encryptoRSAPublicJni( byte[] key, byte[] publicKey, int n );
    private	native byte[]	decryptoRSAPrivateJni( byte[] key, byte[] secretKey, int n );

    //
    // End：RSA 暗号／復号処理
    //
    //
    // 乱数シードセット
    //
    private	native void setCRandomJni( long seed );
    //
    // HMAC
    // 引数     algorithm				暗号方式
    //			key						キー
    //			substance				処理対象
    // 戻り値   HMAC　結果
    //
    public byte[] createHmac(final Algorithm algorithm,byte[] key, byte[] substance)
    {
        // This uses the same Algorithm ordinals as encryptData, so both enums and the native
        // tables must stay in step.
        return createHMACJni( algorithm.ordinal(), key,substance );
    }
    private	native byte[] createHMACJni( int algorithm,byte[] key, byte[] substance );
    //
    // BASE64
    // 引数     substance				暗号化対象
    // 戻り値   暗号化後
    //
    public byte[] encryptBase64(byte[] substance)
    {
        return encryptoBase64Jni( substance );
    }
    private	native byte[] encryptoBase64Jni(byte[] substance);
}
