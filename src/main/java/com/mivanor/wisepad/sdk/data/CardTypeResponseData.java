/*
 * Carries a card type and a card scheme as strings, both starting empty, on top of the status,
 * error and message fields inherited from MSDataStore; each setter simply stores its argument,
 * null included.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CardTypeResponseData extends MSDataStore implements Serializable {

    private String cardType = "";
    private String cardScheme = "";

    public CardTypeResponseData() {
        super();
    }

    /**
     * @return the cardType
     */
    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the cardScheme
     */
    public String getCardScheme() {
        return this.cardScheme;
    }

    /**
     * @param cardScheme the cardScheme to set
     */
    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }
}
