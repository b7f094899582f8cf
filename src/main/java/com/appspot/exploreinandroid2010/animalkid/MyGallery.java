/*
 * Subclasses Gallery with only the two-argument constructor that layout inflation calls, and adds
 * no behaviour.
 */
package com.appspot.exploreinandroid2010.animalkid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** The animals' gallery of layout main, inflated under this name. */
public class MyGallery extends Gallery {

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
