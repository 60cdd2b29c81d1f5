// Stand-in for the Flyco tab layout: OnTabSelectListener (scrambled name a_2); a_(pos) selected, b(pos) reselected.
package com.flyco.tablayout.a;

public interface a_2 {
    void a_(int position);

    void b(int position);
}
