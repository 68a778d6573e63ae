package com.ca.apm.contract.dto.acc;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file sent for a plugin: its compressed content, or the error that kept it from being read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PluginFileDataMessageDto {
    private String jmsCorrelationID;
    private String pluginType;
    private String filePath;
    private String fileType;
    private String encoding;
    private Long size;
    private Long modified;
    private byte[] content;
    private FileError fileError;

    public enum FileError {
        ENOENT,
        EACCESS,
        EIOERROR
    }
}
