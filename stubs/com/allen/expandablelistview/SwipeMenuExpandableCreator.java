// Stand-in for the swipe-menu expandable list, com.allen (not served): fills the menu of each group
// row and of each child row as it is bound.
package com.allen.expandablelistview;

import com.baoyz.swipemenulistview.SwipeMenu;

public interface SwipeMenuExpandableCreator {
    void createGroup(SwipeMenu menu);

    void createChild(SwipeMenu menu);
}
