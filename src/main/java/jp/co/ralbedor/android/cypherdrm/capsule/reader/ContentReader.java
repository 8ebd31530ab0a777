/*
 * Wraps one native page reader handle: each public read first asks the PageChecker whether its
 * page index is still enabled, then passes the stored handle to a native call. Both public reads
 * are synchronized, so calls on one reader run one at a time.
 */
package jp.co.ralbedor.android.cypherdrm.capsule.reader;

import java.nio.ByteBuffer;

public	class	ContentReader {
	
	public	long		handle;
	public	long		position;
	public	final int	pageIndex;
	public	final PageChecker pageChecker;

	public	interface	PageChecker {
		/**
		 * 指定されたインデックスの更新ページが使用可能か
		 * @param pageIndex 更新ページのインデックス（１〜）
		 * @return true 使用可能 / false 使用不可
		 */
		boolean	isPageEnabled( int pageIndex );
	}

	public	ContentReader( long handle, int pageIndex, PageChecker pageChecker ) {
		
		this.handle = handle;
		this.position = 0;
		this.pageIndex = pageIndex;
		this.pageChecker = pageChecker;
	}
	
	/**
	 * With a null checker no check is made; otherwise a page the checker no longer reports as
	 * enabled makes every read throw IllegalStateException.
	 */
	public	final	void	checkEnabled() {

		if( pageChecker != null ) {
			if( !pageChecker.isPageEnabled( pageIndex ) ) {
				throw new IllegalStateException("disabled ContentReader");
			}
		}
	}
	
	private	native	long	getContentSizeExceptPadding( long handle );
	public	synchronized	long getUnpaddedContentSize() {
		checkEnabled();
		return getContentSizeExceptPadding(this.handle);
	}
	
	private	native	void createAllKey( long handle );
	
	private	native	long	readFromOffsetIntoArray( long handle, byte[] buf, long pos, long offset, long leng );
	/**
	 * The int pos and offset widen to long for the native call.
	 */
	public	synchronized	long readInto( byte[] buf, int pos, int offset, long leng ) {
		checkEnabled();
		return readFromOffsetIntoArray(this.handle, buf, pos, offset, leng);
	}
	
	private	native	long	getContentSize( long handle );
	private	native	long	readFromOffsetIntoByteBuffer( long handle, ByteBuffer	buf, int sz, int offset, long pos );
}
