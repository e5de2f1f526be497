package com.mivanor.wisepad.sdk.device;

/**
 * Steps of a card transaction on the reader, in the order a sale goes through them: ready, card
 * check, amount, PIN entry and online processing.
 */
public enum WisePadTransactionState {
    /**
     * ordinal() follows this declaration order, so moving a constant changes the ordinal of every
     * constant after it.
     */
    WisePadTransactionState_Ready,
    WisePadTransactionState_CheckCard,
    WisePadTransactionState_CancelCheckCard,
    WisePadTransactionState_WaitingForCard,
    WisePadTransactionState_ICC_SetAmount,
    WisePadTransactionState_ICC_Online_Process,
    WisePadTransactionState_MAG_Online_Process,
    WisePadTransactionState_Pin_Entry_Request,
    WisePadTransactionState_Pin_Entry_Asterisk,
    WisePadTransactionState_Pin_Entry_Results
}
