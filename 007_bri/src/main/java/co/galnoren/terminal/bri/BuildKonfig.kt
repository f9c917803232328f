package co.galnoren.terminal.bri

/**
 * Library-wide constants; VERSION holds the library version as a string.
 */
public object BuildKonfig {
    /**
     * The default encryption key
     */
    public val default_encryption_key: String = "REPLACE_WITH_KEY"

    /**
     * The version of the library
     */
    public val VERSION: String = "0.7.0"
}
