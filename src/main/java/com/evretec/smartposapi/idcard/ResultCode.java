package com.evretec.smartposapi.idcard;

/**
 * Outcome of fetching an ID card's photo (ImageFetcher), as told to a ReadCallback.
 */
public enum ResultCode {
    /** The photo came back: the person's data, the tag and the photo follow. */
    SUCCESS,
    /** The photo server did not answer, or its answer could not be read. */
    ERROR_EXCEPTION
}
