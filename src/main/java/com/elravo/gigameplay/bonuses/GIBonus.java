/*
 * Set only by the constructor here and read through getters. Subclasses and classes in the package
 * can still reach the fields directly, since they are protected. Amount and type stay strings,
 * parsed nowhere in this class.
 */
package com.elravo.gigameplay.bonuses;

/**
 * One bonus offered by the server, as GIBonusManager parses it from the bonuses answer.
 */
public class GIBonus {
    protected long id;
    protected long ts;
    protected long state;
    protected String type;
    protected String amount;

    public GIBonus(long id, long ts, long state, String type, String amount)
    {
        this.id = id;
        this.ts = ts;
        this.state = state;
        this.type = type;
        this.amount = amount;
    }

    public long GetID()
    {
        return this.id;
    }

    public long GetTS()
    {
        return this.ts;
    }

    public String GetType()
    {
        return this.type;
    }

    public String GetAmount()
    {
        return this.amount;
    }
}
