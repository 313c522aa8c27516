/*
 * Normalizes a decimal field in place after every edit. afterTextChanged rebuilds the text from
 * its digits and first dot, strips leading zeros, and cuts both parts to their digit limits. It
 * writes the result back only when it differs from what was typed. beforeTextChanged and
 * onTextChanged do nothing, so all the work runs on the final text of each edit.
 */
package adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a quantity field a decimal number of at most intDigits integer and decDigits decimal
 * digits: "." becomes "0.", "00" becomes "0", "1.2.3" becomes "1.23". Empty text is left alone.
 */
public class DecimalInputTextWatcher implements TextWatcher {
    private EditText editText;
    private int intDigits;
    private int decDigits;

    public DecimalInputTextWatcher(EditText editText, int intDigits, int decDigits) {
        this.editText = editText;
        this.intDigits = intDigits;
        this.decDigits = decDigits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (text.equals("")) {
            return;
        }
        //只留数字和第一个小数点
        StringBuilder intPart = new StringBuilder();
        StringBuilder decPart = new StringBuilder();
        boolean hasDot = false;
        for (char c : text.toCharArray()) {
            // With decDigits 0 every dot is skipped, so "12.5" becomes "125".
            if (c == '.' && !hasDot && decDigits > 0) {
                hasDot = true;
            } else if (c >= '0' && c <= '9') {
                (hasDot ? decPart : intPart).append(c);
            }
        }
        //去掉整数前面多余的0
        while (intPart.length() > 1 && intPart.charAt(0) == '0') {
            intPart.deleteCharAt(0);
        }
        if (intPart.length() == 0 && hasDot) {
            intPart.append('0');
        }
        // Cutting keeps the leading digits: with intDigits 3, "12345" becomes "123".
        if (intPart.length() > intDigits) {
            intPart.setLength(intDigits);
        }
        if (decPart.length() > decDigits) {
            decPart.setLength(decDigits);
        }
        String fixed = hasDot ? intPart + "." + decPart : intPart.toString();
        if (!fixed.equals(text)) {
            //改写后会再次回调，此时文字已合规，不再改动
            s.replace(0, s.length(), fixed);
            // Moves the cursor after the last character of the rewritten text.
            editText.setSelection(editText.getText().length());
        }
    }
}
