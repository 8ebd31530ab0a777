/*
 * Picture coding types a sample can be classified as, including Unknown.
 */
package com.google.android.exoplayer2.util;

public enum PictureType {
    Unknown,
    P,
    B,
    I,
    SP,
    SI
}
