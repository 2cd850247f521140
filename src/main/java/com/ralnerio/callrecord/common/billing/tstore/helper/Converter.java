/*
 * Converts tstore billing command requests to JSON text, and parses JSON replies back into
 * VerifyReceipt or generic Response objects.
 */
package com.ralnerio.callrecord.common.billing.tstore.helper;

import com.ralnerio.callrecord.common.billing.tstore.pdu.CommandRequest;
import com.ralnerio.callrecord.common.billing.tstore.pdu.Response;
import com.ralnerio.callrecord.common.billing.tstore.pdu.VerifyReceipt;

public interface Converter {
	String toJson(CommandRequest commandRequest);
	VerifyReceipt fromJson2VerifyReceipt(String json);
	Response fromJson(String json);
}
