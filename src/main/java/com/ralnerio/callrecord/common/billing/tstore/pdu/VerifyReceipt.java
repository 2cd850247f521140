package com.ralnerio.callrecord.common.billing.tstore.pdu;

/**
 * A receipt-verification reply of the T-store server, as parsed by
 * helper.Converter.fromJson2VerifyReceipt. Nothing in the app reads its contents, so it carries
 * none.
 */
public class VerifyReceipt {
}
