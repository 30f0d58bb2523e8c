// Stand-in for the maker's SDK (com.obberex.mhcsdk), which no registry serves: an icon drawn as
// its placeholder text.
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Icon extends TextView {

	public Icon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
