/*
 * Parsing helpers that return a default instead of throwing on bad input.
 */
package com.alrotra.in.g;

public final class ParseUtils
{
    public static boolean isEmpty(byte[] data)
    {
        return (data == null) || (data.length == 0);
    }

    /**
     * The one-argument forms use 0 as the default.
     */
    public static int parseInt(String value)
    {
        return parseInt(value, 0);
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, "4.2" or a value beyond int range gives def.
     */
    public static int parseInt(String value, int def)
    {
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch(Exception e)
        {
            return def;
        }
    }

    public static long parseLong(String value)
    {
        return parseLong(value, 0);
    }

    public static long parseLong(String value, long def)
    {
        try
        {
            return Long.valueOf(value.trim());
        }
        catch(Exception e)
        {
            return def;
        }
    }
}
