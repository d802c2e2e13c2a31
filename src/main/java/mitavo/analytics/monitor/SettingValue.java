package mitavo.analytics.monitor;

/**
 *  Represents a setting. It keeps the default value, the current value and an optionally committed value.
 * 
 * @param <T>
 */
class SettingValue<T>
{
    private T defaultValue;
    private T current;
    private T committed;
    private boolean hasCommitted;


    SettingValue(T defaultValue)
    {
        this.defaultValue = defaultValue;
        this.current = defaultValue;
        this.committed = null;
    }

    T getValue()
    {
        return this.current;
    }

    /**
     * The value becomes both the current value and the one revert returns to.
     */
    void setValue(T value)
    {
        this.hasCommitted = true;
        this.committed = value;
        this.current = value;
    }

    /**
     * Resets the current value to the committed value, or to the default value if none is committed
     */
    void revert()
    {
        if(this.hasCommitted)
        {
            this.current = this.committed;
        }
        else
        {
            this.current = this.defaultValue;
        }
    }

    /**
     * Clears hasCommitted, so a later revert goes to the default rather than to an earlier
     * committed value.
     */
    void setTemporary(T value)
    {
        this.current = value;
        this.hasCommitted = false;
    }

    /**
     * Is the current value the default value?
     */
    boolean isDefault()
    {
        // Throws NullPointerException if the current value is null.
        return this.current.equals(defaultValue);
    }


    @Override
    public String toString()
    {
        return this.current.toString();
    }

}
