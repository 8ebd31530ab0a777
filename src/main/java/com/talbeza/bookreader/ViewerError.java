/*
 * Exception that carries one ErrorType, whose numeric code classifies viewer failures; its message
 * is "ErrorType = " plus the enum name. ErrorType also converts failures from two other libraries:
 * another ViewerError is matched by equal code, and CgvError codes go through a fixed table, with
 * OTHER_ERROR as the fallback in both.
 */
package com.talbeza.bookreader;

import jp.welvimex.android.chogazo.core.error.CgvError;

public class ViewerError extends Exception {
  public final ErrorType errorType;
  
  public ViewerError(ErrorType type) {
    this(type, null);
  }
  
  public ViewerError(ErrorType type, Throwable cause) {
    super("ErrorType = " + type.name(), cause);
    errorType = type;
  }
    
  /**
   * Each constant has a distinct code, and OTHER_ERROR's -1 stands for anything unmapped.
   */
  public enum ErrorType {
    OUT_OF_MEMORY                   (1),
    INTERNAL_ERROR                  (999),
    OPEN_FAILED                     (1000),
    FRAME_TERMINATED                (2100),
    EPUB_BROKEN_FILE                (3000),
    EPUB_BROKEN_CONTAINER           (3001),
    EPUB_BROKEN_OPF                 (3002),
    EPUB_BROKEN_NAVIGATION_DOCUMENT (3003),
    JNI_IO_EXCEPTION                (5000),
    INVALID_CFI                     (9000),
    NO_PAGE_EXISTS                  (9001),
    UNKNOWN_FILE_FORMAT             (9999),
    FILE_NOT_FOUND                  (10000),
    IMAGE_DECODING_FAILED           (11000),
    IO_ERROR_WHILE_LOADING_IMAGE    (11001),
    OTHER_ERROR                     (-1);

    public final int code;

    private ErrorType(int code) {this.code = code;}
    
    public static ErrorType[] allValues(){
      return ErrorType.values();
    }
    
    /**
     * Scans the constants linearly for the same code: 9001 gives NO_PAGE_EXISTS, and an unknown
     * code such as 42 gives OTHER_ERROR.
     */
    public static ErrorType fromViewerError(jp.welvimex.android.mars.core.ViewerError error) {
      int code = error.errorType.code;
      for (ErrorType value : allValues()) {
        if (value.code == code)
          return value;
      }
      return OTHER_ERROR;
    }

    // Maps a CgvError code to the matching error type
    public static ErrorType fromCgvError(CgvError error) {
      // Codes are translated, not copied: 3000 gives OPEN_FAILED even though EPUB_BROKEN_FILE has
      // code 3000, and many image codes collapse into IMAGE_DECODING_FAILED.
      switch (error.errorCode) {
        case 1:
          return OUT_OF_MEMORY;
        case 1500:
        case 5004:
          return IMAGE_DECODING_FAILED;
        case 1001:
          return FILE_NOT_FOUND;
        case 1010:
        case 3100:
          return IMAGE_DECODING_FAILED;
        case 1007:
          return NO_PAGE_EXISTS;
        case 1501:
        case 5001:
        case 6199:
          return IO_ERROR_WHILE_LOADING_IMAGE;
        case 5002:
        case 9250:
        case 9251:
          return IMAGE_DECODING_FAILED;
        case 6100:
        case 6101:
        case 6102:
        case 6103:
          return IMAGE_DECODING_FAILED;
        case 3000:
          return OPEN_FAILED;
        case 3001:
          return EPUB_BROKEN_CONTAINER;
        case 3002:
          return EPUB_BROKEN_OPF;
        case 3003:
          return EPUB_BROKEN_NAVIGATION_DOCUMENT;
        default:
          return OTHER_ERROR;
      }
    }
  }
}
