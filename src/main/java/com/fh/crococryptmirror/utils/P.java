/*
 * Enum constants whose identifiers are used as the names themselves.
 */
package com.fh.crococryptmirror.utils;

/**
 * Parameter names.
 */
public enum P
{
    path,
    timeout,
    src,
    keyid,
    autosync,
    disable_explorerwarning,
    disable_decryptwarning,
    i,
    s,
    ce,
    cd,
    ke1,
    ke2,
}
