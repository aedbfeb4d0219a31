/*
 * Concrete widget size that uses the 4x2 layout and shows up to three hero columns.
 */
package com.elvinex.d2r.widget;

import com.elvinex.d2r.R;

public final class HeroWidget4x2Provider extends HeroWidgetProvider {
    @Override
    protected int layoutResource() {
        return R.layout.widget_4x2;
    }

    @Override
    protected int maxHeroes() {
        return 3;
    }
}
