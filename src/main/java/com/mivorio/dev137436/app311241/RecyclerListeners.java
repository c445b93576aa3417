package com.mivorio.dev137436.app311241;

import android.database.Cursor;

/**
 * What a list row reports: a click on the row, a tap on its share button.
 */
final class RecyclerListeners {
    private RecyclerListeners() {
    }

    interface ItemClickListener {
        void onItemClick(Cursor item, int position);
    }

    interface ShareListener {
        void shareItem(Cursor item, int position);
    }
}
