package com.google.android.play.core.review;

/** Stand-in for Play Review's ReviewInfo (no Play Store here): the grant to show one review flow. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
