/*
 * Reads a whole file into memory as GZIP bytes, so memory use grows with the file size.
 */
package com.ca.apm.acc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses file content with GZIP.
 */
public final class Compression
{
    private Compression()
    {
    }

    public static byte[] compress(final String filePath) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes))
        {
            Files.copy(Paths.get(filePath), out);
        }
        // The array is taken only after try-with-resources closes the GZIP stream, which writes
        // its trailer; taken earlier, the output would be truncated.
        return bytes.toByteArray();
    }
}
