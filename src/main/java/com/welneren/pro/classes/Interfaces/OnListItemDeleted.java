/*
 * Single-method callback passing one LanClient to the implementing listener.
 */
package com.welneren.pro.classes.Interfaces;

import com.welneren.pro.classes.Objects.LanClient;

public interface OnListItemDeleted {
    void OnListItemDelete(LanClient lanClient);
}
