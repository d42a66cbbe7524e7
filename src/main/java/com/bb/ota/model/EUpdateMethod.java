/*
 * Lists the ways an update can be applied, with no behaviour of its own.
 */
package com.bb.ota.model;

/**
 * 升级方式
 */
public enum EUpdateMethod
{
    STANDARD,
    SILENT,
    FORCE,
    CHECKONLY,
    STANDARD2,
}
