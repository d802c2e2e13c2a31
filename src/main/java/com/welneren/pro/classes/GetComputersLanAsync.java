package com.welneren.pro.classes;

import android.content.Context;

import com.welneren.pro.classes.Interfaces.OnTaskCompleted;

import Classes.JCIFSLan;

/**
 * The LAN scan as StartUpActivity names it: JCIFSLan.ParallelChcek.
 */
public class GetComputersLanAsync extends JCIFSLan.ParallelChcek {

    public GetComputersLanAsync(Context context, OnTaskCompleted listener) {
        super(listener);
    }
}
