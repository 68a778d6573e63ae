package com.ca.apm.acc.model;

/**
 * The raw form of a received message, handed to message handlers beside the decoded message. The
 * HTTP transport decodes mailbox entries itself and passes none.
 */
public class MessageEntity {
}
