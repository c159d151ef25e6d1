/*
 * Stand-in for App Center's ErrorAttachmentLog: a file attached to a crash report.
 */
package com.microsoft.appcenter.crashes.ingestion.models;

import java.nio.charset.StandardCharsets;

public class ErrorAttachmentLog
{
    private byte[] data;
    private String fileName;

    /**
     * Unlike App Center, this stub sets no text/plain content type.
     */
    public static ErrorAttachmentLog attachmentWithText(String text, String fileName)
    {
        ErrorAttachmentLog log = new ErrorAttachmentLog();
        log.data = text.getBytes(StandardCharsets.UTF_8);
        log.fileName = fileName;
        return log;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getFileName()
    {
        return fileName;
    }
}
