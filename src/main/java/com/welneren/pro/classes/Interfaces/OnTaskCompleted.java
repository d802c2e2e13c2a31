package com.welneren.pro.classes.Interfaces;

import com.welneren.pro.classes.Objects.LanClient;

import java.util.ArrayList;

/**
 * End of a LAN scan, with the hosts that answered.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(ArrayList<LanClient> values);
}
