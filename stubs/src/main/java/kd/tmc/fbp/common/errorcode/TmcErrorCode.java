// Replacement of the maker's library: the treasury apps' error codes.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    /** Shows the given message as it is. */
    public static final ErrorCode COMMON = new ErrorCode("%s");
}
