/*
 * Lists the stages of an update run and flags which of them end the run.
 */
package com.bb.ota.model;

/**
 * 升级状态
 */
public enum EUpdateState
{
    DEFAULT,
    UP_TO_DATE,
    NEED_UPDATE,
    CHECKING,
    CHECK_FAILED,
    DOWNLOADING,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCESS,
    INSTALLING,
    INSTALL_FAILED,
    FINISHED;
    
    /**
     * 是否终止状态
     */
    public boolean isFinalState(){
        // INSTALL_FAILED is not final here, unlike the other two failure states.
        return this == UP_TO_DATE 
            || this == CHECK_FAILED 
            || this == DOWNLOAD_FAILED 
            || this == FINISHED;
    }
}
