// Stand-in for SwipeMenuListView, com.baoyz (not served): fills the menu of each row as it is bound.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
