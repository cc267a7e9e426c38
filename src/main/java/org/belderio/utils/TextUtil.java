/*
 * Builds an input filter that limits a text field to a decimal with at most the given digits
 * before and after the point. Each edit is previewed on a copy of the text, checked against a
 * pattern and then handed to the digit listener.
 */
package org.belderio.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    public static InputFilter[] getDecimalDigitsInputFilters(final TextView editText, final int digitsBeforeDecimal, final int digitsAfterDecimal) {
        return new InputFilter[] {
            new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    StringBuilder sb = new StringBuilder(dest);
                    // Previews the whole text as it would be after this edit.
                    sb.insert(dstart, source, start, end);
                    String string = sb.toString();
                    // When the whole text would be only a point, 0. is inserted instead.
                    if (string.equals("."))
                    {
                        return "0.";
                    }
                    Pattern mPattern = Pattern.compile("[0-9]{0,"+ digitsBeforeDecimal + "}((\\.[0-9]{0,"+ digitsAfterDecimal + "})?)||(\\.)?");
                    Matcher matcher = mPattern.matcher(string);
                    // With limits 3 and 2, 123.45 passes but 1234 fails, and returning an empty
                    // string rejects the edit.
                    if (!matcher.matches()) {
                        return "";
                    }
                    return super.filter(source, start, end, dest, dstart, dend);
                }
            }
        };
    }



}
