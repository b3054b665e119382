/*
 * Fixed English texts of the rating dialog. RateHelperTest compares the shown title, message and
 * buttons with these.
 */
package com.nortefen.core.prompt;

public final class RatePromptText {
    public static final String title = "Rate this app";
    public static final String message = "Enjoying your paintings? Please take a moment to rate the app.";
    public static final String positiveButton = "Rate now";
    public static final String negativeButton = "Later";
}
