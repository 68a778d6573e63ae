package com.ca.apm.contract.dto.acc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a controller's mailbox on the config server; message is the JSON of the entry's
 * type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MailboxMessageDto {
    private MessageType type;
    private String message;
}
