/*
 * A plain holder that Gson fills by field name from a check answer. OtaAutoCheck copies each field
 * into the stored OtaTask and downloads from url unless updateMethod is CHECKONLY.
 */
package com.bb.ota.api.model;

import com.bb.ota.model.EUpdateMethod;

import java.util.List;

/**
 * The newest update of one type, as the OTA server answers a check.
 */
public class UpdateInfo {
    private String updateId;
    private String latestVersion;
    private String url;
    /**
     * Compared, ignoring case, with the MD5 of the downloaded file; a mismatch fails the download.
     */
    private String md5;
    /**
     * Stored as the task's totalBytes and not checked against the bytes received.
     */
    private long size;
    private EUpdateMethod updateMethod;
    private List<UpdateDesc> updateDescs;

    public String getUpdateId() {
        return updateId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public EUpdateMethod getUpdateMethod() {
        return updateMethod;
    }

    public List<UpdateDesc> getUpdateDescs() {
        return updateDescs;
    }
}
