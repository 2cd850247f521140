package com.ralnerio.callrecord.common.billing.tstore.pdu;

/**
 * A reply of the T-store purchase server, as parsed by helper.Converter.fromJson. Nothing in the
 * app reads its contents, so it carries none.
 */
public class Response {
}
