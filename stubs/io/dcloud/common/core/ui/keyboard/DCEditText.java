/*
 * Stand-in for DCloud's DCEditText: the runtime's text field, a plain EditText here.
 */
package io.dcloud.common.core.ui.keyboard;

import android.content.Context;
import android.widget.EditText;

public class DCEditText extends EditText {

    public DCEditText(Context context) {
        super(context);
    }
}
