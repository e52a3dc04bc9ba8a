/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: the kind of a
 * state change.
 */
package com.iflytek.aikit.core;

public enum ErrType {
    AUTH
}
