/*
 * Holds the code, internal code and detail text of one reported error, set once by the constructor
 * and readable either from the public final fields or their getters.
 */
package unnamed;

/**
 * One error entry of a monitor report.
 */
public class ArError {
    public final String errorCode;
    public final String errorInternalCode;
    public final String errorDetailInfo;

    public ArError(String errorCode, String errorInternalCode, String errorDetailInfo) {
        this.errorCode = errorCode;
        this.errorInternalCode = errorInternalCode;
        this.errorDetailInfo = errorDetailInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorInternalCode() {
        return errorInternalCode;
    }

    public String getErrorDetailInfo() {
        return errorDetailInfo;
    }
}
