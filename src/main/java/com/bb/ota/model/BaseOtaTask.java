/*
 * requery generates OtaTask from these fields. updateType is the key, so each type has at most one
 * row and an upsert replaces it.
 */
package com.bb.ota.model;

import java.util.Date;

import io.requery.Entity;
import io.requery.Key;

/**
 * The entity behind OtaTask: one OTA task per update type.
 */
@Entity
public abstract class BaseOtaTask {
    @Key
    EUpdateType updateType;
    /**
     * Progress of the current download; it is saved after each chunk and reset to zero when a
     * download starts.
     */
    long receivedBytes;
    int downloadFailedCount;
    int installFailedCount;
    String currentVersion;
    String updateId;
    String latestVersion;
    EUpdateMethod updateMethod;
    String url;
    String md5;
    String localFilePath;
    long totalBytes;
    String updateDesc;
    EUpdateState state;
    Date nextPromptDate;
    String message;
    Date lastUpdate;
}
