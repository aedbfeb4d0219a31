/*
 * Concrete widget size that uses the 2x2 layout and shows a single hero column.
 */
package com.elvinex.d2r.widget;

import com.elvinex.d2r.R;

public final class HeroWidget2x2Provider extends HeroWidgetProvider {
    @Override
    protected int layoutResource() {
        return R.layout.widget_2x2;
    }

    @Override
    protected int maxHeroes() {
        return 1;
    }
}
