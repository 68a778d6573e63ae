/*
 * Receives mailbox messages and connection interruptions from the server connection.
 */
package com.ca.apm.acc.controller.transport.http;

import com.ca.apm.contract.dto.acc.MailboxMessageDto;

import java.util.Collection;

public interface MailboxMessageCallback {
    void processMail(Collection<MailboxMessageDto> mail);
    void onConnectionInterrupted();
}
