/*
 * Stand-in for Parse 1.x ParseFacebookUtils: only the hand-over of the Facebook sign-in result.
 * Facebook sign-in is not to be had here, so no sign-in is ever pending and there is nothing to
 * finish.
 */
package com.parse;

import android.content.Intent;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }
}
