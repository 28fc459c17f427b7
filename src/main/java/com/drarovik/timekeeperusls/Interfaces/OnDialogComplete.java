/*
 * Callback pair telling the caller which of two dialog choices was selected.
 */
package com.drarovik.timekeeperusls.Interfaces;

public interface OnDialogComplete {
    void onPositiveSelect();
    void onNegativeSelect();
}
