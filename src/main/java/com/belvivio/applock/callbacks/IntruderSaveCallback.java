/*
 * Single-method callback that receives an ArrayList of KeyedItem through onSelectionChanged.
 */
package com.belvivio.applock.callbacks;

import com.belvivio.applock.entity.KeyedItem;

import java.util.ArrayList;

public interface IntruderSaveCallback {
    void onSelectionChanged(ArrayList<KeyedItem> intruders);
}
