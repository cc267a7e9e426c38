/*
 * Turns text into spans for display: each backtick-quoted name becomes an inline icon drawn from
 * the drawable resource of that name. It also masks a password so that only its first and last
 * characters stay visible.
 */
package org.cylatro.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeSubStringUtil {

    public static SpannableString getNewSubStringToDrawable(Context context, float iconSize, String originalString) {
        SpannableString spanText = new SpannableString(originalString);

        Pattern pattern = Pattern.compile("`([^`]+)`");
        Matcher matcher = pattern.matcher(originalString);
        // Each match, backticks included, is covered by one span. For "a `x` b" the span runs over
        // indices 2 to 5. The loop stops early when a match ends on the last character.
        for (boolean found = matcher.find(); found; found = matcher.find(matcher.end())) {
            Drawable drawable = context.getResources().getDrawable(ReflectionUtil.getDrawableResIdByName(matcher.group(1)));
            drawable.setBounds(0, 0, (int) iconSize, (int) iconSize);
            CenteredImageSpan imageSpan = new CenteredImageSpan(drawable, 0);
            spanText.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (matcher.end() + 1 > originalString.length()) break;
        }
        return spanText;
    }

    /**
     * For "abcd" the result is "a**d" and for "a" it is "*". For "ab" the middle is empty, so the
     * result is "ab". The empty string gives "". The pwd argument must not be null.
     */
    public static String convertPwd(String pwd) {
        String pwdStr;
        if (pwd.equals("")) {
            pwdStr = "";
        } else {
            String startString = "";
            for (int i = 0; i < pwd.length() - 2; i++) {
                startString += "*";
            }
            pwdStr = pwd.length() == 1 ? "*" : pwd.substring(0, 1) + startString + pwd.substring(pwd.length() - 1);
        }
        return pwdStr;
    }

}
