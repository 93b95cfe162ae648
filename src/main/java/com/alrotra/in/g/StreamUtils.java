/*
 * Closes a Closeable, ignoring null and logging rather than throwing any IOException under the
 * caller's tag and description.
 */
package com.alrotra.in.g;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils
{
    public static void closeQuietly(String tag, String desc, Closeable closeable)
    {
        if((closeable != null))
        {
            try
            {
                closeable.close();
            }
            catch(IOException e)
            {
                Logger.error(tag, "close " + desc + ":", e);
            }
        }
    }
}
