/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: log levels.
 */
package com.iflytek.aikit.core;

public enum LogLvl {
    VERBOSE
}
