package com.beldario.appid1443.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beldario.appid1443.Host;

/** Waits for a search list filled by background work, and lays out its rows as the screen would. */
final class SearchTestSupport {

    private SearchTestSupport() {
    }

    /** Idles the main looper until the list's adapter holds count rows (at most 10 s). */
    static ListView waitForRows(ListView list, int count) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            Host.idle();
            if (list.getAdapter() != null && list.getAdapter().getCount() == count) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("list rows: " + (list.getAdapter() == null ? "none" : list.getAdapter().getCount()));
    }

    /** The row view at index, built by the list's adapter. */
    static View row(ListView list, int index) {
        return list.getAdapter().getView(index, null, list);
    }

    /** Idles the main looper until the layout holds count child views (at most 10 s). */
    static LinearLayout waitForChildren(LinearLayout layout, int count) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            Host.idle();
            if (layout.getChildCount() == count) {
                return layout;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("children: " + layout.getChildCount());
    }
}
