/*
 * Carries no data, so whoever handles it fetches what to save.
 */
package com.elravo.gigameplay.bonuses;

/**
 * Told when a confirmed bonus has to reach the game's save data (GIBonusManager.GetBonusDataForSave).
 */
public interface BonusSaveListener {
    void onSaveRequested();
}
