/*
 * Two callbacks, one for a finished bonus load and one for a failed one.
 */
package com.elravo.gigameplay.bonuses;

public interface GIBonusListener {
    void OnBonusesLoaded();
    void OnBonusesFailed();
}
