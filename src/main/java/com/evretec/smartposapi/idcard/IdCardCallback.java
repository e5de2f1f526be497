package com.evretec.smartposapi.idcard;

import android.graphics.Bitmap;

import cn.com.keshengxuanyi.mobilereader.UserInfo;

/**
 * Listener of an ID-card read (IdCardReader.readCard).
 */
public interface IdCardCallback {

    /**
     * @param status   what happened
     * @param userInfo the person's data on SUCCESS, else null
     * @param message  the card's UID on SUCCESS, the authorization error code on NOT_ACTIVITED,
     *                 else null
     * @param photo    the person's photo on SUCCESS when it could be decoded, else null
     */
    void onResult(IdCardStatus status, UserInfo userInfo, String message, Bitmap photo);

    /** A progress message from the reader library while it reads the card. */
    void onData(String message);
}
