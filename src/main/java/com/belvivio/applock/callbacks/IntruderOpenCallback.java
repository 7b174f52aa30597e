/*
 * Single-method callback that hands its implementer a Bundle through onOpen.
 */
package com.belvivio.applock.callbacks;

import android.os.Bundle;

public interface IntruderOpenCallback {
    void onOpen(Bundle bundle);
}
