package com.evretec.smartposapi.idcard;

import android.graphics.Bitmap;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

/**
 * Listener of an ID-card photo fetch (ImageFetcher).
 */
public interface ReadCallback {

    /**
     * @param code     what happened
     * @param userInfo the person's data the photo belongs to on SUCCESS, else null
     * @param tag      the caller's tag of the fetch on SUCCESS, else null
     * @param photo    the photo on SUCCESS (null when its bytes are no image), else null
     */
    void onReadResult(ResultCode code, UserInfo userInfo, String tag, Bitmap photo);
}
